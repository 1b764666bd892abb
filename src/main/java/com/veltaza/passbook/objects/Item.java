package com.veltaza.passbook.objects;

import android.content.Context;

public class Item {
	public int pk;
	public String name;
	public String login;
	/** Lines joined by "\n". */
	public String description;
	/** Kept encrypted; decrypted only where it is shown or copied. */
	public String password;
	public String syncIdCat;
	public String date;
	public String syncId;
	public long modifyDate;
	public boolean isDeleted;
	public Category category;

	public Item(int pk, String name, String login, String description, String password, String syncIdCat, String date, String syncId, long modifyDate, boolean isDeleted) {
		this.pk = pk;
		this.name = name;
		this.login = login;
		this.description = description;
		this.password = password;
		this.syncIdCat = syncIdCat;
		this.date = date;
		this.syncId = syncId;
		this.modifyDate = modifyDate;
		this.isDeleted = isDeleted;
	}

	/**
	 * A new item: it belongs to category and joins its items at once.
	 */
	public Item(int pk, String name, String login, String description, String password, String syncIdCat, String date, String syncId, long modifyDate, boolean isDeleted, Category category, Context context) {
		this(pk, name, login, description, password, syncIdCat, date, syncId, modifyDate, isDeleted);
		this.category = category;
		category.addItem(this, context);
	}

	/**
	 * The description's non-empty lines in one line, separated by spaces.
	 */
	public String descriptionOneString() {
		String res = "";
		for (String line : description.split("\n")) {
			line = line.trim();
			if (line.length() > 0)
				res += (res.length() > 0 ? " " : "") + line;
		}
		return res;
	}

	/**
	 * Login and description in one line; empty when both are empty.
	 */
	public String loginAndDescriptionOneString() {
		String l = login == null ? "" : login.trim();
		String d = descriptionOneString();
		if (l.length() == 0)
			return d;
		if (d.length() == 0)
			return l;
		return l + " " + d;
	}
}
