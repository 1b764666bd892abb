/*
 * Screen for adding a category or editing the one held in data.category: the user types a name and
 * picks an icon from a gallery. IconAdapter maps each gallery position both to a drawable and to
 * the image name stored in the category, so on save the selected position is turned back into a
 * name. The edit flag comes from the intent extras and decides both the initial contents and
 * whether Done adds or updates.
 */
package com.veltaza.passbook.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaza.passbook.Logic;
import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;
import com.veltaza.passbook.objects.Category;

import java.util.Date;

public class EditCategory extends BaseActivity implements View.OnClickListener{

	
	Button b_done;
	Button b_revert;
	EditText edit;
	TextView tv_title;
	Gallery gallery;

	Category category;
	
	IconAdapter iadapter;
	
	boolean flagEdit = false;

	int finishIndicator = 0;
	
	/**
	 * Holds two parallel 19-entry tables at matching indexes: array holds drawable ids for
	 * display, and sarray holds the names saved in Category.image.
	 */
	private class IconAdapter extends BaseAdapter{
		public IconAdapter(){
			array[0] = R.drawable.i_none;
			array[1] = R.drawable.i_dop1;
			array[2] = R.drawable.i_dop2;
			array[3] = R.drawable.i_dop3;
			array[4] = R.drawable.i_dop4;
			array[5] = R.drawable.i_comp;
			array[6] = R.drawable.i_forums;
			array[7] = R.drawable.i_mail;
			array[8] = R.drawable.i_nets;
			array[9] = R.drawable.i_others;
			array[10] = R.drawable.i_progs;
			array[11] = R.drawable.i_sim;
			array[12] = R.drawable.i_socnet;
			array[13] = R.drawable.i_fly;
			array[14] = R.drawable.i_comp2;
			array[15] = R.drawable.i_pig;
			array[16] = R.drawable.i_shop;
			array[17] = R.drawable.i_bank;
			array[18] = R.drawable.i_job;
			// Index 0 is the no-icon entry, saved as an empty name.
			sarray[0] = "";
			sarray[1] = "i_dop1";
			sarray[2] = "i_dop2";
			sarray[3] = "i_dop3";
			sarray[4] = "i_dop4";
			sarray[5] = "i_comp";
			sarray[6] = "i_forums";
			sarray[7] = "i_mail";
			sarray[8] = "i_nets";
			sarray[9] = "i_others";
			sarray[10] = "i_progs";
			sarray[11] = "i_sim";
			sarray[12] = "i_socnet";
			sarray[13] = "i_fly";
			sarray[14] = "i_comp2";
			sarray[15] = "i_pig";
			sarray[16] = "i_shop";
			sarray[17] = "i_bank";
			sarray[18] = "i_job";
		}
		
		LayoutInflater inflater = LayoutInflater.from(EditCategory.this);
		private int[] array = new int[19];
		private String[] sarray = new String[19];
		@Override
		public int getCount() {
			return array.length;
		}

		public int getIndexByResourceId(int resId){
			// The search starts at 1, so an id that matches nothing, or the no-icon entry, maps to
			// position 0.
			for (int i = 1; i < array.length; i++){
				if (array[i] == resId){
					return i;
				}
			}
			return 0;
		}
		
		public String getStringByIndex(int index){
			return sarray[index];
		}
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = null;
			
			// Reuses recycled rows, with the ImageView cached in the view's tag so findViewById
			// runs only once per new row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_icon_gallery, null);
				iv = (ImageView) convertView
						.findViewById(R.id.imageview_row_icon_gallery);
				convertView.setTag(iv);
			}else
			{
				iv = (ImageView)convertView.getTag();
			}
			iv.setImageResource(array[position]);
			return convertView;
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate, which reads the flag to register the screen listener; this
		// screen finishes when the screen sleeps.
		finishIfScreenSleep = true;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_category);
		setFinishOnTouchOutside(false);
		b_done = (Button) this.findViewById(R.id.button_edit_category_done);
		b_revert = (Button) this.findViewById(R.id.button_edit_category_revert);
		gallery = (Gallery) findViewById(R.id.gallery_edit_category_icons);
		edit = (EditText) findViewById(R.id.edit_edit_category_name);
		tv_title = (TextView) findViewById(R.id.tv_edit_category_title);
		b_done.setOnClickListener(this);
		b_revert.setOnClickListener(this);
		
		iadapter = new IconAdapter();
		gallery.setAdapter(iadapter);
		
		// Without extras, getExtras returns null and the call throws, which is treated as add
		// mode.
		try{
			Bundle extras = getIntent().getExtras();
			flagEdit = extras.getBoolean("edit");
		}catch(Exception ex){
			flagEdit = false;
		}
		
		if(flagEdit){
			// Edits the shared category object in place, so changes are visible through
			// data.category.
			category = data.category;
			edit.setText(category.name);
			gallery.setSelection(iadapter.getIndexByResourceId(category.getImageResource(this)));
			tv_title.setText(getString(R.string.title_edit_category));
		}else{
			category = null;
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if(v==b_done){
			// An empty name shows an alert and returns without setting a result, so the screen
			// stays open.
			if( edit.getText().length()==0 ){
				AlertDialog alt = new AlertDialog.Builder(this).create();
				alt.setMessage(getString(R.string.dialog_name_empty));
				alt.setButton(getString(R.string.button_ok),	new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				});
				alt.show();
				return;
			}else{
				if(flagEdit==false){
					// Adding new one
					category = new Category(0, edit.getText().toString(), iadapter.getStringByIndex(gallery.getSelectedItemPosition()), Util.generateUUID(), new Date().getTime(), false);
					Logic.addCategry(this, category);
				}else{
					// Edit category
					category.name = edit.getText().toString();
					category.image = iadapter.getStringByIndex(gallery.getSelectedItemPosition());
					category.changeImage();
					// Keeps modifyDate strictly increasing even if the clock is behind: with
					// modifyDate 5000 and now 4000, the new value is 5001.
					category.modifyDate = Math.max(new Date().getTime(), category.modifyDate+1);
					
					Logic.editCategory(this, category);
				}
			}
			// The result is set before finish so the caller sees RESULT_OK after either an add or
			// an edit.
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}else if(v==b_revert){
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
	}

}
