package com.veltaza.passbook.objects;

import android.content.Context;

import com.veltaza.passbook.Logic;

import java.util.ArrayList;

public class Category {
	public int pk;
	public String name;
	/** Drawable name such as "i_mail"; "" for no icon. */
	public String image;
	public String syncId;
	public long modifyDate;
	public boolean isDeleted;
	public ArrayList<Item> items = new ArrayList<Item>();

	// -1 until the drawable id is looked up for the current image name
	private int imageResource = -1;

	public Category(int pk, String name, String image, String syncId, long modifyDate, boolean isDeleted) {
		this.pk = pk;
		this.name = name;
		this.image = image;
		this.syncId = syncId;
		this.modifyDate = modifyDate;
		this.isDeleted = isDeleted;
	}

	/**
	 * The drawable id named by image, or 0 when there is none.
	 */
	public int getImageResource(Context context) {
		if (imageResource == -1) {
			if (image == null || image.length() == 0)
				imageResource = 0;
			else
				imageResource = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
		}
		return imageResource;
	}

	/**
	 * Called after image was changed, so the next getImageResource looks the new name up.
	 */
	public void changeImage() {
		imageResource = -1;
	}

	public void addItem(Item item, Context context) {
		items.add(item);
		Logic.sortItems(context, this);
	}

	public void afterEditItem(Item item, Context context) {
		Logic.sortItems(context, this);
	}
}
