/*
 * Collects a new master password, its confirmation and a hint, and on Done saves them as a
 * profile, then finishes with a result code that tells the caller whether to send an email. The
 * options menu items and the two buttons share onClick, so both paths run the same checks.
 * onResume closes the screen at once with ResultCodeOk when the shared data.profile is already
 * set. It also refreshes the fingerprint checkbox from the current biometric sensor state, and
 * onCheckedChanged keeps that checkbox unchecked while it is shown as unavailable.
 */
package com.veltaza.passbook.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.biometric.BiometricManager;

import com.veltaza.passbook.CryptoUtils;
import com.veltaza.passbook.LogUtils;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicBackup;
import com.veltaza.passbook.LogicSettings;
import com.veltaza.passbook.MasterPasswordLogic;
import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;
import com.veltaza.passbook.db.DbHelper;
import com.veltaza.passbook.objects.Profile;

public class NewProfile extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	 
	EditText edit_password, edit_confirm, edit_hint; 
	Button b_done, b_recover;	
	CheckBox cb_send_email, cb_fingerprint;
	RelativeLayout rl_fingerprint;
	
	/**
	 * Menu item ids for the two options entries; onOptionsItemSelected maps each one to its
	 * matching button.
	 */
	final int MenuDone = Menu.FIRST;
	final int MenuRecover = Menu.FIRST+1;
	/**
	 * Result codes passed to setResult; 124 differs from 123 only in that the send-to-email box
	 * was checked.
	 */
	static final int ResultCodeOk = 123;
	static final int ResultCodeOkAndSendEmail = 124;
		
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	
    	//set portrait orientation if needed
    	setPortrateOrientationIfNeed();
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
   	
        setContentView(R.layout.new_profile);
       
    	edit_password = (EditText)findViewById(R.id.edit_new_profile_password);
    	edit_confirm = (EditText)findViewById(R.id.edit_new_profile_confirm);
    	edit_hint = (EditText)findViewById(R.id.edit_new_profile_hint);
    	b_done = (Button)findViewById(R.id.button_new_profile_done);
    	b_recover = (Button)findViewById(R.id.button_new_profile_backup_recover);
    	b_done.setOnClickListener(this);
    	b_recover.setOnClickListener(this);
		cb_send_email = (CheckBox)this.findViewById(R.id.cb_new_profile_send_to_email);
        cb_fingerprint= (CheckBox)this.findViewById(R.id.cb_new_profile_use_fingerprint);
    	rl_fingerprint = (RelativeLayout)this.findViewById(R.id.rl_new_profile_use_fingerprint);
		// Without SD card access the recover button is made INVISIBLE rather than GONE, so the
		// space it takes in the layout is kept.
		if(LogicBackup.haveSDCardAccess(this))
    		b_recover.setVisibility(View.VISIBLE);
    	else
    		b_recover.setVisibility(View.INVISIBLE);
		
		// configureFingerPrintCheckbox, run from onResume, calls setChecked, so it also reaches
		// this listener.
		cb_fingerprint.setOnCheckedChangeListener(this);
    }
	

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 
		 menu.add(Menu.NONE, MenuDone, Menu.NONE, getString(R.string.button_done)).setIcon(android.R.drawable.ic_menu_save);
		 menu.add(Menu.NONE, MenuRecover, Menu.NONE, getString(R.string.title_recover_backup)).setIcon(android.R.drawable.ic_menu_recent_history);
		 return super.onCreateOptionsMenu(menu);
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 
		 // Menu entries reuse the button logic by passing the button itself to onClick; any other
		 // item id is ignored but still reported as handled.
		 if(item.getItemId() == MenuDone)
			 onClick(b_done);
		 else if(item.getItemId() == MenuRecover)
			 onClick(b_recover);
		 
		 return true;		 
	 }
	 	 
    /**
     * Chooses one of three checkbox states from the sensor state: usable (shown, full alpha, saved
     * setting), no hardware or hardware unavailable (row hidden, unchecked), or any other state
     * (shown, unchecked, dimmed to 0.5). The alpha is the marker that onCheckedChanged reads.
     */
    private void configureFingerPrintCheckbox()
    {
    	int fingerPrintSensorState = Util.getBiometricSensorState(this); 

    	if(fingerPrintSensorState == BiometricManager.BIOMETRIC_SUCCESS)  //show checkbox with the saved setting
    	{
    		rl_fingerprint.setVisibility(View.VISIBLE);
	        // Alpha is reset to 1 before setChecked so that restoring a checked setting is not
	        // treated by onCheckedChanged as a tick on an unavailable box.
	        cb_fingerprint.setAlpha(1f);
    		cb_fingerprint.setChecked(LogicSettings.isFingerprintUse(this));
    	}	
    	else if(fingerPrintSensorState == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE || fingerPrintSensorState == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) //hide checkbox
    	{
    		rl_fingerprint.setVisibility(View.GONE);
    		cb_fingerprint.setChecked(false);
    	}
    	else //show checkbox as unavailable
    	{
    		rl_fingerprint.setVisibility(View.VISIBLE);
    		cb_fingerprint.setChecked(false);
        	cb_fingerprint.setAlpha(0.5f);
    	}
    }
    
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A dimmed box (alpha below 1) may not stay checked: a dialog says fingerprint is not
		// configured and the tick is undone. The setChecked(false) call fires this listener again,
		// but with the box unchecked the condition is false, so it does not repeat.
		if(buttonView == cb_fingerprint && cb_fingerprint.getAlpha()<1 && cb_fingerprint.isChecked())
		{
    	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setMessage(R.string.dialog_fingerprint_not_configured);
    		alert.show();			
			cb_fingerprint.setChecked(false);
		}
	}
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// When the shared profile is already set there is nothing to create, so the screen returns
    	// ResultCodeOk and closes.
    	if(data.profile != null)    //profile already created
    	{
    		this.setResult(ResultCodeOk);
    		this.finish();
    	}
    	
    	configureFingerPrintCheckbox();
    }
    
	@Override
	public void onClick(View view) {

		if(view == b_done)
		{
			// Mismatch is checked first; two empty fields match and fall through to the empty
			// check below, so an empty password still shakes both fields.
			if(edit_password.getText().toString().compareTo(edit_confirm.getText().toString())!=0)
			{
				Animation an = AnimationUtils.loadAnimation(this, R.anim.snake);
				edit_password.startAnimation(an);
				edit_confirm.startAnimation(an);
			}
			else if(edit_password.getText().toString().length()==0)
			{
				Animation an = AnimationUtils.loadAnimation(this, R.anim.snake);
				edit_password.startAnimation(an);
				edit_confirm.startAnimation(an);
			}
			else
			{			

				LogUtils.password_create(this, logger, edit_password.getText().toString());
				
				// The password is encrypted for the current database version, and that same
				// version is stored in the profile.
				int dbVersion =  DbHelper.getDBVersion(this);
				String encryptedPassword = MasterPasswordLogic.encryptPassword(this, edit_password.getText().toString(), dbVersion); 
				
				// The new profile is kept in the shared data.profile, the same field onResume
				// checks to close this screen.
				data.profile = new Profile(edit_password.getText().toString(), encryptedPassword, edit_hint.getText().toString(), dbVersion);					
				Logic.addProfile(this, data.profile);
				
				if(cb_send_email.isChecked())
					this.setResult(ResultCodeOkAndSendEmail);
				else
					this.setResult(ResultCodeOk);
				
				
				//encrypt password for fingerprint
				if(cb_fingerprint.isChecked())
				{
					// With fingerprint on, the password is stored through CryptoUtils.encode along
					// with the setting; with it off, an empty string is stored instead.
					LogicSettings.setFingerprintUse(this, true, CryptoUtils.encode(edit_password.getText().toString()));
				}
				else
				{					
					LogicSettings.setFingerprintUse(this, false, "");				
				}
				
				this.finish();				
			}

		}
		else if(view == b_recover)
		{
			Intent intent = new Intent(this, BackupList.class);
			intent.putExtra("allowAddBackup", false);
			this.startActivity(intent);
		}

	}
	
}
