/*
 * Screen for changing the master password: the user enters the old password (typed or filled in by
 * a fingerprint prompt), the new one twice and an optional hint, then confirms or cancels. The
 * biometric prompt is built once in onCreate. onResume refreshes the fingerprint option and, while
 * the old-password field is still editable, starts authentication through prepareBiometric, which
 * retries obtaining the crypto object. A successful prompt fills and disables the old-password
 * field, and later lifecycle calls check that disabled state to skip prompting. On confirm,
 * onClick validates the input, changes the password, sets the result code for the caller and
 * stores or clears the fingerprint-encoded password.
 */
package com.veltaza.passbook.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.veltaza.passbook.CryptoUtils;
import com.veltaza.passbook.LogUtils;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicSettings;
import com.veltaza.passbook.MasterPasswordLogic;
import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;

import java.util.concurrent.Executor;

public class ChangePassword extends BaseActivity implements View.OnClickListener ,CompoundButton.OnCheckedChangeListener{
	EditText edit_old_password;
	EditText edit_new_password;
	EditText edit_confirm;
	EditText edit_hint;
	CheckBox cb_send_email;
	CheckBox cb_fingerprint;
	RelativeLayout rl_fingerprint;
	ImageView iv_fingerprint;
	Button b_done;
	Button b_revert;

	/**
	 * Menu item ids; both items forward to the matching buttons.
	 */
	final int MenuDone = 1;
	final int MenuRevert = 2;
	
	/**
	 * Result codes returned to the caller; 124 is used when the send-to-email box is checked.
	 */
	final static int ResultCodeOk = 123;
	final static int ResultCodeOkAndSendEmail = 124;

	/**
	 * True between onResume and onPause; the delayed retries in prepareBiometric stop when it is
	 * false.
	 */
	boolean isActivityActive = false;

	private BiometricPrompt biometricPrompt;
	private BiometricPrompt.PromptInfo promptInfo;
	
	public void onCreate(Bundle savedInstanceState) {
	    // finishIfScreenSleep stays false here, so this screen takes no part in the shared
	    // screen-off lock count.
	    super.onCreate(savedInstanceState);
	    
	    setPortrateOrientationIfNeed();
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    setContentView(R.layout.change_password);

		createBiometricPrompt();

	    edit_old_password = (EditText) findViewById(R.id.edit_change_password_old_password);
	    edit_new_password = (EditText) findViewById(R.id.edit_change_password_password);
	    edit_confirm = (EditText) findViewById(R.id.edit_change_password_confirm);
	    edit_hint = (EditText) findViewById(R.id.edit_change_password_hint);
	    b_done = (Button) findViewById(R.id.button_change_password_done);
	    b_revert = (Button) findViewById(R.id.button_change_password_revert);
	    b_done.setOnClickListener(this);
	    b_revert.setOnClickListener(this);
	    
	    cb_send_email = (CheckBox) findViewById(R.id.cb_change_password_send_to_email);
	    cb_fingerprint = (CheckBox) findViewById(R.id.cb_change_password_use_fingerprint);
		rl_fingerprint = (RelativeLayout) findViewById(R.id.rl_change_password_use_fingerprint);
		iv_fingerprint = (ImageView) findViewById(R.id.iv_login_figerprint);
		iv_fingerprint.setVisibility(View.INVISIBLE);

	    // Loads the profile when it is not in memory yet, because the lines below read
	    // data.profile.
	    if (data.profile == null){
			Logic.initialize(this);
			Logic.loadData(this);
	    }
	    
	    if(data.profile.hint==null){
	    	data.profile.hint = "";
	    }
	    
	    edit_hint.setText(data.profile.hint);
	    // 0: sensor available and enrolled
	    if (Util.getBiometricSensorState(this) == BiometricManager.BIOMETRIC_SUCCESS){
	    	cb_fingerprint.setChecked(LogicSettings.isFingerprintUse(this));
		}
	    else{
	    	cb_fingerprint.setChecked(false);
		}
		// The listener is attached after the initial setChecked, so that call cannot trigger the
		// not-configured dialog.
		cb_fingerprint.setOnCheckedChangeListener(this);
	}

	private void createBiometricPrompt(){
		Executor executor = ContextCompat.getMainExecutor(this);
		BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode,
											  @NonNull CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				// Pressing the negative button is a deliberate cancel, so only other errors show
				// the toast.
				if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON){
					Toast.makeText(ChangePassword.this, R.string.dialog_fingerprint_password_required, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAuthenticationSucceeded(
					@NonNull BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);
				// Recovers the stored password with the authenticated crypto object; null means it
				// could not be recovered.
				String decodedPassword = CryptoUtils.onBiometricAuthenticationSucceeded(result, ChangePassword.this);
				if (decodedPassword == null){
					Toast.makeText(ChangePassword.this, R.string.dialog_fingerprint_password_required, Toast.LENGTH_SHORT).show();
					iv_fingerprint.setVisibility(View.INVISIBLE);
				}
				else {
					edit_old_password.setText(decodedPassword);
					// Disabling the field marks the old password as biometric-filled; onResume,
					// onPause and prepareBiometric test isEnabled to avoid prompting again.
					edit_old_password.setEnabled(false);
					iv_fingerprint.setBackgroundResource(R.drawable.done_n);
				}
			}

			@Override
			public void onAuthenticationFailed() {
				super.onAuthenticationFailed();
				Toast.makeText(ChangePassword.this, R.string.dialog_fingerprint_password_required, Toast.LENGTH_SHORT).show();
			}
		};
		biometricPrompt = new BiometricPrompt(this, executor, authenticationCallback);

		// Device credentials are not accepted, and in that case the builder requires negative
		// button text.
		promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setDeviceCredentialAllowed(false)
				.setTitle(getText(R.string.tv_use_fingerprint))
				.setNegativeButtonText(getText(R.string.button_cancel))
				.setConfirmationRequired(false)
				.build();
	}
	/**
	 * Chooses one of three presentations from the sensor state. An enrolled sensor shows the box
	 * at full opacity with the saved setting. Missing or unavailable hardware hides the row. Any
	 * other state, such as no enrolled fingerprints, shows the box dimmed and unchecked, and
	 * onCheckedChanged treats the 0.5 alpha as its signal to refuse checking.
	 */
	private void configureFingerPrintCheckbox(){

		int sensorState = Util.getBiometricSensorState(this);

		// 0: sensor available and enrolled
		if (sensorState == BiometricManager.BIOMETRIC_SUCCESS){
			rl_fingerprint.setVisibility(View.VISIBLE);
			cb_fingerprint.setAlpha(1f);

			cb_fingerprint.setChecked(LogicSettings.isFingerprintUse(this));
		}
		// Any state except 1 and 12 shows the option dimmed
		else if ((sensorState != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE)&&
		(sensorState != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE)){

			rl_fingerprint.setVisibility(View.VISIBLE);
			cb_fingerprint.setChecked(false);
			cb_fingerprint.setAlpha(0.5f);
		}
		else{
			rl_fingerprint.setVisibility(View.GONE);
			cb_fingerprint.setChecked(false);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		if(buttonView == cb_fingerprint){
			// Alpha below 1 means the sensor exists but is not ready, so the check is undone after
			// the dialog is shown; the resulting setChecked(false) re-enters here but fails the
			// isChecked test.
			if((cb_fingerprint.getAlpha()<1f) && (cb_fingerprint.isChecked())){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(R.string.dialog_fingerprint_not_configured);
				alertDialog.show();
				cb_fingerprint.setChecked(false);
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		isActivityActive = true;

		// Runs on every resume, so a fingerprint enrolled in system settings in the meantime is
		// picked up.
		configureFingerPrintCheckbox();

		if (edit_old_password.isEnabled()){
			prepareBiometric();
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		isActivityActive = false;
		// Hides the prompt icon unless the old password was already filled biometrically; in that
		// case the field is disabled and the icon keeps its done state.
		if (edit_old_password.isEnabled()){
			iv_fingerprint.setVisibility(View.INVISIBLE);
		}
	}
	private void prepareBiometric(){
		if (!edit_old_password.isEnabled())return;
		if ((LogicSettings.isFingerprintUse(this))&&
				(Util.getBiometricSensorState(this) == BiometricManager.BIOMETRIC_SUCCESS)){

			// The crypto object may not be available yet; the fallback below tries twice more, 500
			// ms apart.
			BiometricPrompt.CryptoObject cryptoObjectForBiometric = CryptoUtils.getCryptoObjectForBiometric();
			if (cryptoObjectForBiometric != null){
				biometricPrompt.authenticate(promptInfo, cryptoObjectForBiometric);
				iv_fingerprint.setVisibility(View.VISIBLE);
			}
			else{
				// A one-shot 500 ms delay, since the interval equals the duration. Attempts run at
				// about 0, 500 and 1000 ms, and each delayed attempt gives up if the activity was
				// paused in the meantime.
				CountDownTimer t = new CountDownTimer(500, 500) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						if (!isActivityActive)return;
						BiometricPrompt.CryptoObject cryptoObjectForBiometric = CryptoUtils.getCryptoObjectForBiometric();
						if (cryptoObjectForBiometric != null){
							biometricPrompt.authenticate(promptInfo, cryptoObjectForBiometric);
							iv_fingerprint.setVisibility(View.VISIBLE);
						} else {
							CountDownTimer t = new CountDownTimer(500, 500) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									if (!isActivityActive)return;
									BiometricPrompt.CryptoObject cryptoObjectForBiometric = CryptoUtils.getCryptoObjectForBiometric();
									if (cryptoObjectForBiometric != null){
										biometricPrompt.authenticate(promptInfo, cryptoObjectForBiometric);
										iv_fingerprint.setVisibility(View.VISIBLE);
									} else {
										// After the third miss the key is deleted, and a flag
										// records that the encoded password must be written again.
										LogicSettings.setFingerprintNeedRewrite(ChangePassword.this, true);
										CryptoUtils.deleteInvalidKey();

									}
								}
							};
							t.start();
						}
					}
				};
				t.start();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MenuDone, 0, getString(R.string.button_done)).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MenuRevert, 0, getString(R.string.button_revert)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both menu items reuse the button logic by passing the button itself, so the identity
		// checks in onClick match.
		if(item.getItemId()==MenuDone){
			onClick(b_done);
		}
		else
		if(item.getItemId()==MenuRevert){
			onClick(b_revert);
		}
		// Returns true for every item, including unknown ids.
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v == b_done){
			// Checks run in order: the old password, then whether the new password and its
			// confirmation match, then whether the new password is non-empty. The first failure
			// shakes the related fields and leaves the screen open.
			if(!MasterPasswordLogic.isPasswordValid(edit_old_password.getText().toString())){
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.snake);
				edit_old_password.startAnimation(shake);
			}
			// check that confirmation is really the same
			else if(edit_new_password.getText().toString().compareTo(edit_confirm.getText().toString())!=0){
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.snake);
				edit_new_password.startAnimation(shake);
				edit_confirm.startAnimation(shake);
			}
			else if(edit_new_password.getText().toString().length()==0){
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.snake);
				edit_new_password.startAnimation(shake);
				edit_confirm.startAnimation(shake);
			}
			else{
				
				LogUtils.password_change(this, logger, edit_new_password.getText().toString());
				
				Logic.changePassword(this, edit_old_password.getText().toString(), edit_new_password.getText().toString(), edit_hint.getText().toString()); 
				// Keeps the in-memory profile in step with the stored change, re-encrypting the
				// new password for the profile's database version.
				data.profile.password = edit_new_password.getText().toString();
				data.profile.encriptedPassword = MasterPasswordLogic.encryptPassword(this, data.profile.password, data.profile.dbVersion);

				// The result code is set before finish so the caller receives it.
				if(cb_send_email.isChecked()){
					this.setResult(ResultCodeOkAndSendEmail);
				}
				else{
					this.setResult(ResultCodeOk);
				}

				if (cb_fingerprint.isChecked()){
					try {
						// Stores the new password encoded for later fingerprint login; if encoding
						// throws, fingerprint use is turned off and the rewrite flag is cleared.
						LogicSettings.setFingerprintUse(this, true, CryptoUtils.encode(edit_new_password.getText().toString()));
					} catch (Exception e) {
						Log.e("Exception", "ChangePassword: CryptoUtils.encode: " + e.toString());
						LogicSettings.setFingerprintUse(this, false, "");
						LogicSettings.setFingerprintNeedRewrite(this, false);
					}
				}
				else{
					// An unchecked box clears any stored encoded password.
					LogicSettings.setFingerprintUse(this, false, "");
				}
				
				finish();
			}
		}
		else if(v == b_revert){
			// Cancel leaves the password unchanged and reports RESULT_CANCELED.
			this.setResult(RESULT_CANCELED);
			finish();
		}
	}
}
