/*
 * Activity screen that creates a new stored entry or edits an existing one: its name, encrypted
 * password, category, and up to eight description lines. onCreate binds the views into two
 * parallel lists of description fields and their buttons, reads the "edit" extra, and either fills
 * the form from data.item or starts empty with a preset category. Clicks go through onClick to
 * helpers that show or hide description rows, toggle password visibility, generate a password, or
 * save. doneClick joins the visible description fields with newlines and encrypts the password
 * with the profile password. It then builds a new Item or updates data.item in place, and finishes
 * with RESULT_OK.
 */
package com.veltaza.passbook.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltaza.passbook.CryptoAesMaster;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;
import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;

import java.util.ArrayList;
import java.util.Date;

public class EditItem extends BaseActivity implements OnClickListener{
	Button b_done,b_revert,b_add_description,b_remove_description_2,b_remove_description_3,b_remove_description_4,b_remove_description_5,b_remove_description_6,b_remove_description_7,b_remove_description_8,b_hide_password;
	TextView b_cat,tv_password_hide;
	EditText edit_name,edit_password,edit_description,edit_description_2,edit_description_3,edit_description_4,edit_description_5,edit_description_6,edit_description_7,edit_description_8;
	ImageButton b_new_password;
	Item item;
	/**
	 * Parallel to editDescrArray: the button at index i belongs to the description field at index
	 * i. Index 0 holds the add button, not a remove button.
	 */
	ArrayList<Button> butDescrArray;
	ArrayList<EditText> editDescrArray;
	/**
	 * True only when the launching intent carries "edit"=true; it decides whether doneClick
	 * updates data.item or creates a new Item.
	 */
	boolean flagEdit=false;
	Category category;
	RelativeLayout rl_main;
	ScrollView sv_main;
	int finishIndicator=0;
	/**
	 * Pixel height that setupHeightParameters computes; add and remove never shrink the form below
	 * it.
	 */
	int minFormHeight=250;
	int maxFormHeight=250;
	/**
	 * Display density, used to turn the dp constants 250, 297 and 47 into pixels.
	 */
	float screenKoef=1f;
	
	/** Called when the activity is first created. */
    @Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate runs, so the value is already in place whenever BaseActivity
    	// reads it.
    	finishIfScreenSleep=true;
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_item);
        
        b_done = (Button)findViewById(R.id.button_edit_item_done);
        b_revert = (Button)findViewById(R.id.button_edit_item_revert);
        b_cat = (TextView)findViewById(R.id.button_edit_item_select_category);
        edit_name = (EditText) findViewById(R.id.edit_edit_item_name);
        edit_password = (EditText) findViewById(R.id.edit_edit_item_password);
        edit_description = (EditText) findViewById(R.id.edit_edit_item_description);
        b_new_password = (ImageButton) findViewById(R.id.button_generate_password);
        tv_password_hide = (TextView) findViewById(R.id.tv_password_hide);
        rl_main = (RelativeLayout) findViewById(R.id.rl_edit_item_main);
        sv_main = (ScrollView) findViewById(R.id.sv_edit_item_main);

        
        b_add_description = (Button) findViewById(R.id.button_edit_item_add_description);
        b_remove_description_2 = (Button) findViewById(R.id.button_edit_item_remove_description_2);
        b_remove_description_3 = (Button) findViewById(R.id.button_edit_item_remove_description_3);
        b_remove_description_4 = (Button) findViewById(R.id.button_edit_item_remove_description_4);
        b_remove_description_5 = (Button) findViewById(R.id.button_edit_item_remove_description_5);
        b_remove_description_6 = (Button) findViewById(R.id.button_edit_item_remove_description_6);
        b_remove_description_7 = (Button) findViewById(R.id.button_edit_item_remove_description_7);
        b_remove_description_8 = (Button) findViewById(R.id.button_edit_item_remove_description_8);

        edit_description_2 = (EditText) findViewById(R.id.edit_edit_item_description_2);
        edit_description_3 = (EditText) findViewById(R.id.edit_edit_item_description_3);
        edit_description_4 = (EditText) findViewById(R.id.edit_edit_item_description_4);
        edit_description_5 = (EditText) findViewById(R.id.edit_edit_item_description_5);
        edit_description_6 = (EditText) findViewById(R.id.edit_edit_item_description_6);
        edit_description_7 = (EditText) findViewById(R.id.edit_edit_item_description_7);
        edit_description_8 = (EditText) findViewById(R.id.edit_edit_item_description_8);
        
        // Insertion order must match butDescrArray, because add, remove and save all use the same
        // index for a field and its button.
        editDescrArray = new ArrayList<EditText>();
        editDescrArray.add(edit_description);
        editDescrArray.add(edit_description_2);
        editDescrArray.add(edit_description_3);
        editDescrArray.add(edit_description_4);
        editDescrArray.add(edit_description_5);
        editDescrArray.add(edit_description_6);
        editDescrArray.add(edit_description_7);
        editDescrArray.add(edit_description_8);
        
        butDescrArray = new ArrayList<Button>();
        butDescrArray.add(b_add_description);
        butDescrArray.add(b_remove_description_2);
        butDescrArray.add(b_remove_description_3);
        butDescrArray.add(b_remove_description_4);
        butDescrArray.add(b_remove_description_5);
        butDescrArray.add(b_remove_description_6);
        butDescrArray.add(b_remove_description_7);
        butDescrArray.add(b_remove_description_8);

        
        
        b_done.setOnClickListener(this);
        b_revert.setOnClickListener(this);
        b_cat.setOnClickListener(this);
        b_new_password.setOnClickListener(this);
        // All eight description buttons, including the add button, share this listener; onClick
        // tells them apart by identity.
        for(Button but:butDescrArray){
        	but.setOnClickListener(this);
        }


        b_hide_password = (Button) findViewById(R.id.button_password_hide);
        // The button label doubles as the visibility state: "*" means the password is shown in
        // plain text, "A" means it is masked. setHidePassword and generateNewPassword read the
        // label to decide what to do.
        if (data.showPassword(this)) {
			b_hide_password.setText("*");
			// The NO_SUGGESTIONS flag is only applied from API 5 on; older devices get plain text
			// input.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
	            edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else{
				edit_password.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			tv_password_hide.setText(R.string.button_hide_password);
		}
		else{
			b_hide_password.setText("A");
			edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			tv_password_hide.setText(R.string.button_show_password);
		}
        b_hide_password.setOnClickListener(this);
               
        setupHeightParameters();
        
        
        
        
        // Without extras, getExtras returns null and the exception is swallowed, so flagEdit stays
        // false and the screen opens in create mode.
        try{
        	flagEdit = this.getIntent().getExtras().getBoolean("edit");
        }catch (Exception e) {
		}
        
        
        
        if(flagEdit){
			item= data.item;
			
			edit_name.setText(item.name);
			// The stored password is ciphertext; it is decrypted with the current profile password
			// for editing and re-encrypted on save.
			edit_password.setText(CryptoAesMaster.decrypt(this, item.password, data.profile.password));
			
			// Example: "a\nb\nc" splits into 3 lines, so the first loop calls addDescription twice
			// to reveal rows 1 and 2, and the second loop fills fields 0 to 2. Lines beyond the
			// eighth are dropped.
			String[] descriptions = item.description.split("\n");
			for(int i=1;i<Math.min(editDescrArray.size(), descriptions.length);i++){
				addDescription();
			}	
			for(int i=0;i<Math.min(editDescrArray.size(), descriptions.length);i++){
				setTextIntoEditText(descriptions[i], editDescrArray.get(i));
			}
			category = item.category;
			b_cat.setText(category.name);
			}
        else{
        	item=null;
        	// In create mode the currently selected category is preferred, with
        	// data.categoryForAdding as the fallback.
        	category = (data.category!=null)?data.category:data.categoryForAdding;
        	b_cat.setText(category.name);
        }
        // Registration is needed so that openContextMenu on b_cat can show the category menu.
        registerForContextMenu(b_cat);
        

    }
    
    /**
     * Picks the base form height from the screen height in pixels: above 525 px it is 297 dp,
     * otherwise 250 dp. At density 2 that gives 594 px or 500 px. The ScrollView keeps this fixed
     * height, while later add and remove calls change only rl_main, so the content scrolls inside
     * it.
     */
    private void setupHeightParameters() {
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display.getSize exists from API 13; older devices use the deprecated width and height
        // getters.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        ViewGroup.LayoutParams params = rl_main.getLayoutParams();
		screenKoef = getResources().getDisplayMetrics().density;
        if(size.y>525){
			minFormHeight = (int) (297*screenKoef);
		}
		else {
			minFormHeight = (int) (250*screenKoef);
		}
		params.height = minFormHeight;
		rl_main.setLayoutParams(params);
		params = sv_main.getLayoutParams();
		params.height = minFormHeight;
		sv_main.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
	
		if (v == b_done) {
			doneClick();
		}
		else if(v == b_revert){
			// Revert saves nothing and reports RESULT_CANCELED to the caller.
			closeKeyboard();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else if(v == b_cat){
			this.openContextMenu(b_cat);
		}
		else if(v==b_hide_password){
			setHidePassword();
		}
		else if(v == b_new_password){
			generateNewPassword();
		}
		else if(v == b_add_description){
			addDescription();
		}
		else if(v == b_remove_description_2){
			removeDescription2();
		}
		else if(v == b_remove_description_3){
			removeDescription3();
		}
		else if(v == b_remove_description_4){
			removeDescription4();
		}
		else if(v == b_remove_description_5){
			removeDescription5();
		}
		else if(v == b_remove_description_6){
			removeDescription6();
		}
		else if(v == b_remove_description_7){
			removeDescription7();
		}
		else if(v == b_remove_description_8){
			removeDescription8();
		}

		
	}
	


    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    // Menu item ids carry the category index, offset by 200; onContextItemSelected reverses that
    // offset.
    if(v == b_cat){
    		menu.setQwertyMode(true);
		menu.setHeaderTitle(getString(R.string.tv_category));
		// menu item ids are 200 + category index
		for(int i=0;i<data.categories.size();i++){
			menu.add(0, 200+i, 0, data.categories.get(i).name);
		}
        }
    	}

    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Example: id 203 selects data.categories index 3. Ids below 200 are ignored, but every
		// selection still returns true, which marks it as consumed.
		if(item.getItemId()>=200){
			category=data.categories.get(item.getItemId()-200);
			b_cat.setText(data.categories.get(item.getItemId()-200).name);
			} return true;
		}
   

	@Override
	public void onStop() {
		super.onStop();

		// Util.LIST_DATA_FINISH_INDICATOR is a shared static counter that onUserLeaveHint
		// decrements. If it is at or below zero when the screen stops, the counter is reset to 0
		// and the editor closes instead of staying in the back stack.
		if (Util.LIST_DATA_FINISH_INDICATOR<=0) {
			Util.LIST_DATA_FINISH_INDICATOR=0;
			finish();
		}
	}

	@Override
    public void onUserLeaveHint()
    {
        Util.LIST_DATA_FINISH_INDICATOR--;
    }

    private void closeKeyboard(){
    	InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE); 
    	inputManager.hideSoftInputFromWindow(edit_name.getWindowToken(),0);
    	inputManager.hideSoftInputFromWindow(edit_password.getWindowToken(),0);
    	inputManager.hideSoftInputFromWindow(edit_description.getWindowToken(),0);
    	inputManager.hideSoftInputFromWindow(edit_description_2.getWindowToken(),0);
    	inputManager.hideSoftInputFromWindow(edit_description_3.getWindowToken(),0);
    }
    
    private void doneClick(){
    	// An empty name only plays the shake animation; nothing is saved and the screen stays
    	// open.
    	if(edit_name.getText().length()==0){
    		Animation myAnimation = AnimationUtils.loadAnimation(this, R.anim.snake);
    		edit_name.startAnimation(myAnimation);
    		}
		else{
    		closeKeyboard();
    		String description;
    		// Row 2 being hidden means only the first field is in use, and its text is taken as
    		// is. Otherwise every visible row contributes, empty ones as " ". Example: "x", "",
    		// "z" becomes "x\n \nz". This keeps empty rows from vanishing when onCreate splits the
    		// text, and trim turns the " " back into an empty field.
    		if(edit_description_2.getVisibility()==View.VISIBLE){
    			description = notEmptyDescription(edit_description);
        		for(int i=1;i<editDescrArray.size();i++){
        			EditText et = editDescrArray.get(i);
        			if(et.getVisibility()==View.VISIBLE){
        				description = description + "\n" + notEmptyDescription(et);
        			}
        			else {
						break;
					}
        		}
        	}
        	else{
        		description = edit_description.getText().toString();
        		}
    		// A new item gets the encrypted password, the category's syncId, a date string, a
    		// fresh UUID and the current time in milliseconds, and is handed to Logic.addItem.
    		if(!flagEdit){
	        	Date date = new Date(); 
	        	
	    		item = new Item(0,
	    				edit_name.getText().toString(), "",
	    				description,
	    				CryptoAesMaster.encrypt(this, edit_password.getText().toString(), data.profile.password),
	    				category.syncId,
	    				date.toString(),
	    				Util.generateUUID(),
	    				new Date().getTime(),
	    				false,
	    				category,
	    				this);
				Logic.addItem(this, item);
    			}	
        	else{
        		// On a category change, the item is moved between the categories' item collections
        		// before its fields are updated.
        		if(item.category!=category){
        			item.category.items.remove(item);
        			category.addItem(item,this);
        		}
        		item.name=edit_name.getText().toString();
        		item.password=CryptoAesMaster.encrypt(this, edit_password.getText().toString(), data.profile.password);
        		item.description=description;
        		item.category=category;
        		item.syncIdCat = category.syncId;
        		item.date = (new Date()).toString();
        		// Keeps modifyDate strictly increasing even if the clock is behind: with a stored
        		// 1000 and a current time of 900, it becomes 1001.
        		item.modifyDate = Math.max(new Date().getTime(),item.modifyDate+1);
        		category.afterEditItem(item,this);
        		Logic.editItem(this, item);
        	}
    		setResult(Activity.RESULT_OK);
        	finish();	
    		}

        }	
    
    /**
     * Returns " " for an empty field so that it still occupies a line in the joined description.
     */
    private String notEmptyDescription(EditText et){
    	return (et.getText().length()>0)?et.getText().toString():" ";
    }
    
    private void setTextIntoEditText(String line,EditText edit){
    	edit.setText(line.trim());
    }
    
    @SuppressLint("InlinedApi")
	private void setHidePassword(){
    	
		// "*" means the password is currently visible, so this branch masks it and saves the
		// preference as false; the other branch unmasks it and saves true.
		if(b_hide_password.getText().toString().equals("*")){
			data.setShowPassword(this, false);
			edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			b_hide_password.setText("A");
			tv_password_hide.setText(R.string.button_show_password);
		}
		else{
			data.setShowPassword(this, true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else{
				edit_password.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			b_hide_password.setText("*");
			tv_password_hide.setText(R.string.button_hide_password);
		}
	}
    
    /**
     * Clears the field and forces the password to be visible, then fills in the generated password
     * after a single 500 ms interval. onTick is left empty because only onFinish matters.
     */
    private void generateNewPassword(){
    	edit_password.setText("");
    	if(!b_hide_password.getText().toString().equals("*")){
			setHidePassword();
		}
    	new CountDownTimer(500,500){
    		@Override
			public void onTick(long millisUntilFinished) {
        		}
    		@Override
			public void onFinish() {
    			edit_password.setText(Logic.generateNewPassword(EditItem.this));
        		}
        	}.start();
    	}
    
    /**
     * Finds the first hidden row, starting at index 1, and reveals it together with its remove
     * button. If all seven extra rows are already visible, nothing changes. Height is
     * max(minFormHeight, 250 dp + i*47 dp); at density 1 with i=2 that is 344 px. Revealing the
     * last row hides the add button.
     */
    private void addDescription(){
    	int i=1;
    	while(i<editDescrArray.size() && editDescrArray.get(i).getVisibility()==View.VISIBLE){
    		i++;
    	}
    	if(i<editDescrArray.size()){
    		ViewGroup.LayoutParams params = rl_main.getLayoutParams();
        	params.height = Math.max(minFormHeight,(int) (250*screenKoef+i*47*screenKoef));
        	
        	rl_main.setLayoutParams(params);
        	editDescrArray.get(i).setVisibility(View.VISIBLE);
        	butDescrArray.get(i).setVisibility(View.VISIBLE);
        	
        	if(i==editDescrArray.size()-1){
        		b_add_description.setVisibility(View.INVISIBLE);
        	}
    	}
	}
    
    /**
     * Example: rows 1 to 4 are visible and index 2 is removed. Row 3's text moves to 2 and row 4's
     * to 3, then row 4 is cleared and hidden, which keeps the visible rows contiguous. The height
     * is recomputed for i-1 extra rows, and the add button is shown again because a slot is now
     * free.
     */
    private void removeDescription(int index){
    	// shift the following visible descriptions up by one and hide the last one
    	int i=index;
    	while(i+1<editDescrArray.size() && editDescrArray.get(i+1).getVisibility()==View.VISIBLE){
    		editDescrArray.get(i).setText(editDescrArray.get(i+1).getText().toString());
    		i++;
    	}
    	editDescrArray.get(i).setText("");
    	editDescrArray.get(i).setVisibility(View.GONE);
    	butDescrArray.get(i).setVisibility(View.GONE);

    	ViewGroup.LayoutParams params = rl_main.getLayoutParams();
    	params.height = Math.max((int) (250*screenKoef+(i-1)*47*screenKoef),minFormHeight);
    	
    	rl_main.setLayoutParams(params);
    	
    	butDescrArray.get(0).setVisibility(View.VISIBLE);
    }
    
    /**
     * Each wrapper maps remove button n to list index n-1; the list has no remove button for index
     * 0.
     */
    private void removeDescription2(){
    	removeDescription(1);
    }
    
    private void removeDescription3(){
    	removeDescription(2);
    }
    
    private void removeDescription4(){
    	removeDescription(3);
    }
    
    private void removeDescription5(){
    	removeDescription(4);
    }
    
    private void removeDescription6(){
    	removeDescription(5);
    }
    
    private void removeDescription7(){
    	removeDescription(6);
    }
    
    private void removeDescription8(){
    	removeDescription(7);
    }
}
