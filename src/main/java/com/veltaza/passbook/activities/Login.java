/*
 * Runs the unlock screen of the password book. It loads the profile and checks a master password
 * that is typed, delivered by the biometric prompt, or empty when none is set. On a match it loads
 * the data and opens ListData for result. In the masked login1 mode the field shows only secret
 * symbols while edit_password_content keeps the real text; the text watcher rebuilds that content
 * after each edit and calls tryLogin, so a valid password logs in without a button press. Settings
 * and password change first wait for a running sync, then resume through afterSyncGoTo in
 * onSyncDataFinish.
 */
package com.veltaza.passbook.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.veltaza.passbook.CryptoUtils;
import com.veltaza.passbook.LogUtils;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicGeneral;
import com.veltaza.passbook.LogicSettings;
import com.veltaza.passbook.MasterPasswordLogic;
import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.UtilString;
import com.veltaza.passbook.data;
import com.veltaza.passbook.inapp.Purchaser;
import com.veltaza.passbook.sync.LogicDropbox;
import com.veltaza.passbook.sync.SyncStatusListener;

import java.util.concurrent.Executor;

/**
 * Implements the click listener for its own buttons, and SyncStatusListener so LogicDropbox can
 * report sync progress and completion back to this screen.
 */
public class Login extends BaseActivity implements View.OnClickListener, SyncStatusListener {

	/**
	 * Item ids for the options menu built in onCreateOptionsMenu and dispatched in
	 * onOptionsItemSelected.
	 */
	final int MenuInfo = 1;
	final int MenuProfile = 2;
	final int MenuMail = 3;
	final int MenuPassword = 4;
	final int MenuExport = 5;
	final int MenuBackup = 6;
	final int MenuSettings = 7;
	final int MenuPurchase = 8;

	Button b_login, b_menu, b_catch;
	ImageButton b_hint;
	EditText edit_password;

	/**
	 * Set by onActivityResult when the new profile flow does not end with an ok code or ListData
	 * returns RESULT_OK; the next onResume then finishes this activity.
	 */
	boolean flag_exit;
	/**
	 * True from a login or export attempt until ListData has been started; onDestroy closes the
	 * database through Logic only while it is true.
	 */
	boolean needCloseDatabase;

	RelativeLayout rl_password_and_catch, rl_edit_and_signin;

	private BiometricPrompt biometricPrompt;
	private BiometricPrompt.PromptInfo promptInfo;

	ImageButton b_fingerprint;

	private ConsentInformation consentInformation;

	private Handler mHandler = new Handler();
	/**
	 * Set in onResume and cleared in onPause; the delayed biometric retries check it so no prompt
	 * is started once the screen has left the foreground.
	 */
	boolean isActivityActive = false;
	// Real password typed in the masked (login1) mode; the field itself only shows secret symbols
	String edit_password_content = "";
	/**
	 * Lets onResume start the biometric prompt on its own only on the first resume after creation;
	 * later prompts come from the fingerprint button.
	 */
	boolean is_first_on_resume = true;

	/**
	 * Starts the Mobile Ads SDK and records it in data.admobAdWasInitialized. Nothing happens when
	 * data.allowUseAdmob is false. It can be reached both from the consent form callback and
	 * directly from onCreate.
	 */
	private void initializeMobileAdsSdk() {
		if(!data.allowUseAdmob(this)) {
			return;
		}
		MobileAds.initialize(Login.this, initializationStatus -> {});
		data.admobAdWasInitialized = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogicGeneral.checkAppVersion(this);
		super.onCreate(savedInstanceState);
		setPortrateOrientationIfNeed();
		// requestWindowFeature must be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		// One receiver is registered for both screen on and screen off; the single
		// unregisterReceiver in onDestroy removes both registrations.
		registerReceiver(mybroadcast, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(mybroadcast, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		// The prompt and its callback must exist before prepareBiometric can be reached from
		// onResume or the fingerprint button.
		createBiometricPrompt();

		needCloseDatabase = false;
		edit_password = findViewById(R.id.edit_login_password);
		// Any editor action, such as the keyboard's done key, runs clickLogin; returning false
		// keeps the default handling of the action.
		edit_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				clickLogin();
				return false;
			}
		});
		b_login = findViewById(R.id.button_login_sign_in);
		b_login.setOnClickListener(this);
		b_menu = findViewById(R.id.b_login_more);
		b_menu.setOnClickListener(this);
		b_hint = findViewById(R.id.b_login_hint);
		b_hint.setOnClickListener(this);
		b_catch = findViewById(R.id.button_catch);
		b_catch.setOnClickListener(this);

		b_fingerprint = findViewById(R.id.button_login_fingerprint);
		b_fingerprint.setOnClickListener(this);

		rl_password_and_catch = findViewById(R.id.rl_login_password);
		rl_edit_and_signin = findViewById(R.id.rl_login_edit_and_signin);

		// Must run after both layouts are looked up, since it edits their layout params; onResume
		// runs it again.
		configureCenterViews();

		flag_exit = false;
		Logic.initialize(this);
		// onResume depends on data.profile being loaded here: a null profile sends the user to
		// NewProfile.
		Logic.loadProfile(this);

		// In login1 mode the field holds one secret symbol per character while
		// edit_password_content holds the real characters. Each edit is classified by comparing
		// the new field length with the content length. The content is patched to match and the
		// field is masked again, then tryLogin is attempted. An edit that cannot be mapped clears
		// both. A setText inside this method fires the watcher again on the new text.
		edit_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				if(LogicSettings.getLogin1(Login.this)) {
					String nowString = edit_password.getText().toString();
					// Two or more characters fewer than the content, as after deleting a selection
					// of several symbols: the field is rebuilt from the unchanged content, so the
					// deletion is undone.
					if (nowString.length() < edit_password_content.length() - 1) {
						edit_password.setText(UtilString.replaceAllSymbolsToSecrets(edit_password_content));
						edit_password.setSelection(edit_password.getText().length());
						tryLogin();
						return;
					}
					if (nowString.length() == edit_password_content.length() - 1) { // Removed last symbol
						// A field that still holds a non-secret character cannot be matched to the
						// content. If it has no secret symbols at all, as after replacing
						// everything with text one character shorter, that text becomes the new
						// content; a mixed field clears both.
						if (UtilString.countSecretSymbols(nowString) != nowString.length()) {
							if (UtilString.countSecretSymbols(nowString) == 0) {
								edit_password_content = nowString;
								edit_password.setText(UtilString.replaceAllSymbolsToSecrets(nowString));
							} else {
								edit_password_content = "";
								edit_password.setText("");
							}
							tryLogin();
							return;
						}
						// With the cursor at the end, the last character is taken as deleted:
						// content "abc" with a two-symbol field becomes "ab". A deletion elsewhere
						// cannot be located, so the field is restored to the full content instead.
						if (edit_password.getSelectionStart() == nowString.length()) { // Can remove something by shift cursor
							edit_password_content = edit_password_content.substring(0, edit_password_content.length() - 1);
						} else {
							edit_password.setText(UtilString.replaceAllSymbolsToSecrets(edit_password_content)); //Array struct is changed
							edit_password.setSelection(edit_password.getText().length());
						}
						tryLogin();
						return;
					}
					// Same length with exactly one visible character means one symbol was
					// overwritten. For example, select the second symbol and type x:
					// indexOfNotSecretSymbol gives 1 and content "abc" becomes "axc". More than
					// one visible character clears both.
					if (nowString.length() == edit_password_content.length()) { // Changed the only symbol
						if (UtilString.countSecretSymbols(nowString) == nowString.length() - 1) {
							int iSymbol = UtilString.indexOfNotSecretSymbol(edit_password.getText().toString());
							if (iSymbol == -1) {
								edit_password.setText("");
								edit_password_content = "";
							} else {
								edit_password_content = edit_password_content.substring(0, iSymbol) + nowString.charAt(iSymbol) +
										edit_password_content.substring(iSymbol + 1, edit_password_content.length());
								edit_password.setText(UtilString.replaceAllSymbolsToSecrets(nowString));
								edit_password.setSelection(edit_password.getText().length());
							}
						}else if(UtilString.countSecretSymbols(nowString) < nowString.length() - 1){
							edit_password_content = "";
							edit_password.setText("");
						}
						tryLogin();
						return;
					}
					// One character longer is accepted only with exactly one visible character. At
					// the end it is appended. Otherwise it was typed in the middle and is inserted
					// at its index: content "ac" with field symbol, x, symbol gives iSymbol 1 and
					// content "axc".
					if (nowString.length() == edit_password_content.length() + 1) { // Add last symbol
						if(UtilString.countSecretSymbols(nowString)!=nowString.length()-1){
							edit_password_content = "";
							edit_password.setText("");
						}else {
							if(UtilString.isSymbolSecret(nowString.charAt(nowString.length()-1))) { //Array struct is changed
								int iSymbol = UtilString.indexOfNotSecretSymbol(edit_password.getText().toString());
								if(iSymbol==-1) {
									edit_password.setText("");
									edit_password_content = "";
								} else {
									edit_password_content = edit_password_content.substring(0, iSymbol) + nowString.charAt(iSymbol)
											+ edit_password_content.substring(iSymbol  , edit_password_content.length());
									edit_password.setText(UtilString.replaceAllSymbolsToSecrets(nowString));
									edit_password.setSelection(edit_password.getText().length());
								}
							} else {
								edit_password_content += nowString.charAt(nowString.length()-1);
								edit_password.setText(UtilString.replaceAllSymbolsToSecrets(nowString));
								edit_password.setSelection(edit_password.getText().length());
							}
						}
						tryLogin();
						return;
					}
					// Several characters longer, as after a paste, is accepted only when the
					// secret symbols left equal the old content length. Each visible character is
					// then inserted at its field index from left to right, so earlier insertions
					// shift later positions into place. For example, content "ab" with field
					// symbol, X, symbol, Y gives "aXb" and then "aXbY".
					if (nowString.length() > edit_password_content.length() + 1) { // Add many symbols
						if (UtilString.countSecretSymbols(nowString) == edit_password_content.length()) {
							for (int i = 0; i < nowString.length(); i++) {
								char symbol = nowString.charAt(i);
								if (!UtilString.isSymbolSecret(symbol))
									edit_password_content = edit_password_content.substring(0, i) + symbol +
											edit_password_content.substring(i, edit_password_content.length());
							}
							edit_password.setText(UtilString.replaceAllSymbolsToSecrets(nowString));
							edit_password.setSelection(nowString.length());
						} else {
							edit_password_content = "";
							edit_password.setText("");
						}
						tryLogin();
						return;
					}
					edit_password.setText("");
					edit_password_content = "";
				}else {
					// In the plain mode the field holds the real text, so any non-empty change is
					// tried as a password.
					if(edit_password.getText().toString().length()>0) {
						tryLogin();
					}
				}
			}
		});

		edit_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the cursor at the end after each tap, which the masked deletion case needs
				// in order to map a backspace to the last character.
				edit_password.setSelection(edit_password.getText().length());
			}
		});

		// Consent is gathered only for users with no purchase and no shown video, and only when
		// data.allowUseAdmob permits ads.
		if(!Purchaser.isAnyPurchaseBought(getApplicationContext()) && !Purchaser.isVideoShowed(this)) {
			if(data.allowUseAdmob(this)) {
				ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
				consentInformation = UserMessagingPlatform.getConsentInformation(this);
				// The update is asynchronous. On success the form is shown if required, and the
				// SDK is started once ads may be requested. Load or request errors are only logged
				// through Log and LogUtils.
				consentInformation.requestConsentInfoUpdate(this, params,
						() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
								formError -> {
									if (formError != null) {
										String message = String.format(
												"ConsentForm loading error. %s: %s",
												formError.getErrorCode(),
												formError.getMessage());
										Log.w("Login", message);
										LogUtils.customText(this, message);
									}
									// Consent has been gathered.
									if (consentInformation.canRequestAds()) {
										initializeMobileAdsSdk();
									}
								}
						),
						requestConsentError -> {
							String message = String.format(
									"Error loading consent information. %s: %s",
									requestConsentError.getErrorCode(),
									requestConsentError.getMessage());
							Log.w("Login", message);
							LogUtils.customText(this, message);
						});
				// Check if you can initialize the Google Mobile Ads SDK in parallel
				// while checking for new consent information. Consent obtained in
				// the previous session can be used to request ads.
				if (consentInformation.canRequestAds()) {
					initializeMobileAdsSdk();
				}
				// Read right away, without waiting for the update callback above.
				data.showPersonalDataConsentRequired =
						(consentInformation.getPrivacyOptionsRequirementStatus() ==
								ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);

			}
		}
	}

	/**
	 * Builds the prompt and its callback once; prepareBiometric later calls authenticate with a
	 * crypto object from CryptoUtils. Callbacks run on the main executor, so they can touch views
	 * directly. Device credentials are not offered, only the cancel button, and no extra
	 * confirmation is asked after a passive biometric match.
	 */
	private void createBiometricPrompt(){
		Executor executor = ContextCompat.getMainExecutor(this);
		BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, final CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				// Cancelling with the negative button shows nothing; any other error shows the
				// password-required toast. Every error is logged.
				if(errorCode!=BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
					Toast.makeText(Login.this,R.string.dialog_fingerprint_password_required,Toast.LENGTH_SHORT).show();
				}
				LogUtils.biometric_failed(logger, errString.toString(), errorCode);
			}
			@Override
			public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);
				// CryptoUtils turns the authenticated result into the stored master password; null
				// means it could not be recovered.
				String password_new = CryptoUtils.onBiometricAuthenticationSucceeded(result, Login.this);
				if (password_new == null) {
					Toast.makeText(Login.this, R.string.dialog_fingerprint_password_required, Toast.LENGTH_SHORT).show();
					LogUtils.biometric_failed(logger, "Decrypted password is null");
					return;
				} else {
					if(MasterPasswordLogic.isPasswordValid(password_new)) {
						MasterPasswordLogic.reencryptPasswordIfNeed(Login.this, password_new);
						// An empty decrypted password means the field is hidden, so clickLogin is
						// called directly. Otherwise the field and its masked content are cleared
						// and refilled, and the text watcher performs the login, also in masked mode.
						if(password_new.equals(""))
							clickLogin();
						else {
							edit_password_content = "";
							edit_password.setText("");
							edit_password.setText(password_new);
						}
					}else {
						// The stored cipher no longer decrypts to a valid password. The key is
						// deleted and the rewrite flag set, so the next typed login in clickLogin
						// or tryLogin stores a fresh cipher.
						LogicSettings.setFingerprintNeedRewrite(Login.this, true);
						CryptoUtils.deleteInvalidKey();
						Toast.makeText(Login.this, R.string.dialog_fingerprint_password_required, Toast.LENGTH_SHORT).show();
						LogUtils.biometric_failed(logger, "Decrypted password is wrong or deprecated");
					}
				}
			}
			@Override
			public void onAuthenticationFailed() {
				super.onAuthenticationFailed();
				// Reported for a non-matching biometric while the prompt stays open; this only
				// informs and logs.
				Toast.makeText(Login.this, R.string.dialog_fingerprint_password_required, Toast.LENGTH_SHORT).show();
				LogUtils.biometric_failed(logger, "onAuthenticationFailed");
			}
		};
		biometricPrompt = new BiometricPrompt(this, executor, callback);
		BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
				.setDeviceCredentialAllowed(false)
				.setTitle(getText(R.string.tv_use_fingerprint))
				.setNegativeButtonText(getText(R.string.button_cancel))
				.setConfirmationRequired(false);
		promptInfo = builder.build();
	}

	/**
	 * Positions the password block from the screen height in pixels. The bottom margin centres a
	 * 204 dp block, (heightPixels - 204*density)/2, but is never below 262 dp. At density 2 and
	 * 1920 px this gives (1920-408)/2 = 756 against 524, so 756 is used. Screens of 500 px or less
	 * get a fixed 140 dp top margin on the edit row and a 245 dp bottom margin.
	 */
	private void configureCenterViews() {
		int padding940 = 262;
		int padding560 = 204;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int padding940new = (dm.heightPixels-(int)(padding560* getResources().getDisplayMetrics().density))/2;
		int bottomPadding =  Math.max(padding940new,(int)(padding940* getResources().getDisplayMetrics().density));
		if(dm.heightPixels<=500) { //Small screen
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl_edit_and_signin.getLayoutParams();
			lp.topMargin = (int)(140*getResources().getDisplayMetrics().density);
			rl_edit_and_signin.setLayoutParams(lp);
			bottomPadding=(int)(245*getResources().getDisplayMetrics().density);
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl_password_and_catch.getLayoutParams();
		lp.bottomMargin = bottomPadding;
		rl_password_and_catch.setLayoutParams(lp);
	}

	private void showFingerprintButton() {
		float pixelDeviation = getResources().getDisplayMetrics().density;
		b_fingerprint.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) edit_password.getLayoutParams();
		// The 48 dp right margin keeps the field from running under the now visible fingerprint
		// button; hideFingerprintButton sets it back to 0.
		lp.rightMargin = (int)(48*pixelDeviation);
		edit_password.setLayoutParams(lp);
	}

	private void hideFingerprintButton() {
		b_fingerprint.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) edit_password.getLayoutParams();
		lp.rightMargin = 0;
		edit_password.setLayoutParams(lp);
	}

	/**
	 * Asks for the soft keyboard on the password field; nothing happens when no input method
	 * service is returned.
	 */
	protected void showInputMethod() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		imm.showSoftInput(edit_password, 0);
	}

	/**
	 * Posted through mHandler from onWindowFocusChanged, so the keyboard request runs after the
	 * focus change has been handled.
	 */
	private Runnable mShowInputMethodTask = new Runnable() {
		@Override
		public void run() {
			showInputMethod();
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			return;
		}
		// Input type 145 is text with the visible-password variation, so the system does not mask
		// the field and the watcher's own masking is what hides the characters. Type 129, the
		// password variation, is used in the plain mode.
		if(LogicSettings.getLogin1(this)) {
			edit_password.setInputType(145);
			edit_password.setTypeface(Typeface.MONOSPACE);
		}else {
			edit_password.setInputType(129);
		}
		// The keyboard is raised only when fingerprint use is off.
		if(!LogicSettings.isFingerprintUse(this)) {
			mHandler.postDelayed(mShowInputMethodTask, 0);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// The field and the real content are both cleared each time the screen leaves the
		// foreground.
		isActivityActive = false;
		edit_password_content = "";
		edit_password.setText("");
	}
	@Override
	public void onStop(){
		super.onStop();
		edit_password_content = "";
		edit_password.setText("");
		// Reset here so that a return to this screen after ListData covered it accepts a new
		// login.
		stopTryingLogin =false;
	}
	@Override
	public void onStart() {
		super.onStart();
		// A sync through LogicDropbox starts each time the screen becomes visible; clickSettings
		// and clickChangePassword wait for it to stop.
		LogicDropbox.syncData(getApplicationContext(), logger);
	}


	@Override
	public void onResume(){
		super.onResume();
		isActivityActive = true;
		// onActivityResult runs before onResume, so an exit requested there closes the screen
		// here.
		if(flag_exit) {
			this.finish();
			return;
		}else {
			if(data.profile==null){
				clickNewProfile();
			}else {
				if(data.profile.hint.length()>0)
					b_hint.setVisibility(View.VISIBLE);
				else
					b_hint.setVisibility(View.INVISIBLE);
				// When the empty string is the valid password there is nothing to type. The
				// sign-in button replaces the field, and clickLogin then passes "" because the
				// field is not visible.
				if(MasterPasswordLogic.isPasswordValid("")){
					b_login.setVisibility(View.VISIBLE);
					edit_password.setVisibility(View.INVISIBLE);
				}else {
					b_login.setVisibility(View.INVISIBLE);
					edit_password.setVisibility(View.VISIBLE);
				}
				configureCenterViews();
				if(is_first_on_resume)
					prepareBiometric();
			}
		}
		// The cat image needs both a cat purchase and the show-cat setting, checked again on each
		// resume.
		useCatButtonImage = Purchaser.isAnyCatPurchaseBought(this) && LogicSettings.getShowCat(this);
		configureCatchImage(false);
		is_first_on_resume = false;
	}


	boolean useCatButtonImage;
	/**
	 * Picks the catch button background from three image sets: cat when useCatButtonImage is true,
	 * otherwise fingerprint or plain. opened selects the unlocked picture and is true only right
	 * after a successful login. The fingerprint button is shown only when fingerprint use is on
	 * and the sensor reports BIOMETRIC_SUCCESS.
	 */
	private void configureCatchImage(boolean opened) {
		if(useCatButtonImage) {
			if(LogicSettings.isFingerprintUse(this) && Util.getBiometricSensorState(this)==BiometricManager.BIOMETRIC_SUCCESS) {
				showFingerprintButton();
			} else {
				hideFingerprintButton();
			}
			if(opened) {
				b_catch.setBackgroundResource(R.drawable.cat_opened_n);
			} else {
				b_catch.setBackgroundResource(R.drawable.cat_login);
			}
		} else {

			if(LogicSettings.isFingerprintUse(this) && Util.getBiometricSensorState(this)==BiometricManager.BIOMETRIC_SUCCESS) {
				showFingerprintButton();
				if (opened) {
					b_catch.setBackgroundResource(R.drawable.catch_fingerprint_opened_n);
				} else {
					b_catch.setBackgroundResource(R.drawable.catch_fingerprint_login);
				}
			} else {
				hideFingerprintButton();
				if (opened) {
					b_catch.setBackgroundResource(R.drawable.catch_opened_n);
				} else {
					b_catch.setBackgroundResource(R.drawable.catch_login);
				}
			}
		}
	}

	/**
	 * Stops a second prompt or retry chain from starting while one is pending, such as when
	 * onResume and a button tap come close together.
	 */
	boolean is_biometric_preparing_now = false;
	private void prepareBiometric() {
		if(!LogicSettings.isFingerprintUse(this) || Util.getBiometricSensorState(this) != BiometricManager.BIOMETRIC_SUCCESS) {
			return;
		}
		if(is_biometric_preparing_now) return;
		is_biometric_preparing_now = true;

		// The crypto object may not be ready yet, so retry twice with a short delay
		BiometricPrompt.CryptoObject crypto = CryptoUtils.getCryptoObjectForBiometric();
		if(crypto != null){
			biometricPrompt.authenticate(promptInfo, crypto);
			is_biometric_preparing_now = false;
		} else {
			// First retry after 500 ms. It gives up if the screen went inactive meanwhile,
			// otherwise it authenticates or hands over to the second timer.
			new CountDownTimer(500, 500) {
				public void onTick(long millisUntilFinished) { }
				public void onFinish() {
					if(!isActivityActive) {
						is_biometric_preparing_now = false;
						return;
					}
					BiometricPrompt.CryptoObject crypto = CryptoUtils.getCryptoObjectForBiometric();
					if(crypto != null){
						biometricPrompt.authenticate(promptInfo, crypto);
						is_biometric_preparing_now = false;
					} else {
						// Second and last retry. Failing again deletes the key and sets the
						// rewrite flag, so the user must type the password, after which a new
						// cipher is stored.
						new CountDownTimer(500, 500) {
							public void onTick(long millisUntilFinished) { }
							public void onFinish() {
								is_biometric_preparing_now = false;
								if(!isActivityActive) {
									return;
								}
								BiometricPrompt.CryptoObject crypto = CryptoUtils.getCryptoObjectForBiometric();
								if(crypto != null){
									biometricPrompt.authenticate(promptInfo, crypto);
								} else {
									LogicSettings.setFingerprintNeedRewrite(Login.this, true);
									CryptoUtils.deleteInvalidKey();
									Toast.makeText(Login.this, R.string.dialog_fingerprint_password_required, Toast.LENGTH_SHORT).show();
									LogUtils.biometric_failed(logger, "Can not get crypto-object");
								}
							}
						}.start();
					}
				}
			}.start();
		}
	}

	/**
	 * Request codes for startActivityForResult; the ResultCode values are matched in
	 * onActivityResult when ListData returns.
	 */
	final int RequestNewProfile=2, RequestChangePassword=3, RequestListData=59;
	public static final int ResultCodeBackup = 489;
	public static final int ResultCodeChangePassword = 490;
	public static final int ResultCodeSettings = 491;
	public static final int ResultCodeDonate = 492;
	/**
	 * Non-cancelable dialog shown while a running sync is awaited; it is created in clickSettings
	 * or clickChangePassword and dismissed and nulled in onSyncDataFinish.
	 */
	ProgressDialog syncWait;
	public static final int AfterSyncGoToSettings =1, AfterSyncGoToChangePassword =2;
	/**
	 * Action pending until the sync ends: 0 for none, or one of the AfterSyncGoTo constants. It is
	 * reset to 0 after being handled.
	 */
	int afterSyncGoTo = 0;



	@Override
	public void onSyncDataFinish() {
		// The dialog and the follow-up action are moved onto the UI thread, whichever thread
		// delivers this callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtils.sync_data_finish(Login.this);
				syncWait.dismiss();
				syncWait = null;
				if(afterSyncGoTo== AfterSyncGoToSettings) {
					clickSettings();
				}else if(afterSyncGoTo== AfterSyncGoToChangePassword) {
					clickChangePassword();
				}
				afterSyncGoTo = 0;
			}
		});
	}

	@Override
	public void onSyncDataCompletionPercent(final int percent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Progress can arrive after the dialog was dismissed and set to null, so it is
				// checked first.
				if(syncWait!=null){
					String message = getString(R.string.menu_synchronization)+" "+percent+"%";
					syncWait.setMessage(message);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The catch image and the more button open the same menu. The hint button shows the hint,
		// and the fingerprint button starts the biometric prompt again.
		if(v==b_login) {
			clickLogin();
		} else if(v==b_catch) {
			showContextMenu();
		} else if(v==b_menu) {
			showContextMenu();
		} else if(v==b_hint) {
			clickRecoverPassword();
		} else if(v==b_fingerprint) {
			prepareBiometric();
		}
	}

	boolean isDonateContextMenuNow = false;
	/**
	 * Builds a five-item list whose positions, not texts, drive the handler. Slot 2 reads as
	 * password and fingerprint when a sensor is ready. Slot 3 is export for buyers and remove ads
	 * otherwise. isDonateContextMenuNow remembers which meaning slot 3 had when the dialog was
	 * built.
	 */
	private void showContextMenu(){
		int size = 5;
		String items[] = new String[size];
		items[0] = getString(R.string.menu_settings);
		items[1] = getString(R.string.menu_backup);
		if(Util.getBiometricSensorState(this)==BiometricManager.BIOMETRIC_SUCCESS)
			items[2]=getString(R.string.menu_password_and_fingerprint);
		else
			items[2]=getString(R.string.menu_change_password);
		items[4]=getString(R.string.menu_info);
		if(Purchaser.isAnyPurchaseBought(this)){
			items[3] = getString(R.string.menu_export);
			isDonateContextMenuNow = false;
		}else {
			items[3] = getString(R.string.button_remove_ads);
			isDonateContextMenuNow = true;
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.app_name);
		adb.setItems(items,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item==0)clickSettings();
				else if(item==1)clickBackup();
				else if(item==2)clickChangePassword();
				else if(item==3){
					if(isDonateContextMenuNow){
						clickPurchase();
					}else{
						clickExport(MenuExportTypeMail);
					}
				} else if(item==4)clickInfo();
			}
		});
		AlertDialog alertDialog = adb.create();
		alertDialog.show();
	}

	boolean isDonateOptionsMenuNow = false;
	/**
	 * Mirrors the context menu with fixed item ids; exactly one of MenuExport and MenuPurchase is
	 * added, depending on whether any purchase was bought.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,MenuInfo,0, getString(R.string.menu_info)).setIcon(android.R.drawable.ic_menu_info_details);
		if(Util.getBiometricSensorState(this)==BiometricManager.BIOMETRIC_SUCCESS)
			menu.add(0, MenuProfile, 0, getString(R.string.menu_password_and_fingerprint)).setIcon(android.R.drawable.ic_menu_edit);
		else
			menu.add(0,MenuProfile,0, getString(R.string.menu_change_password)).setIcon(android.R.drawable.ic_menu_edit);
		if(Purchaser.isAnyPurchaseBought(this)){
			menu.add(0,MenuExport,0, getString(R.string.menu_export)).setIcon(android.R.drawable.ic_menu_set_as);
			isDonateOptionsMenuNow = false;
		}else {
			menu.add(0, MenuPurchase, 0, getString(R.string.menu_donate)).setIcon(android.R.drawable.ic_menu_manage);
			isDonateOptionsMenuNow = true;
		}
		menu.add(0,MenuBackup,0, getString(R.string.menu_backup)).setIcon(android.R.drawable.ic_menu_recent_history);
		menu.add(0,MenuSettings,0, getString(R.string.menu_settings)).setIcon(android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==MenuInfo){
			clickInfo();
		}else if(item.getItemId()==MenuProfile){
			clickChangePassword();
		} else if(item.getItemId()==MenuExport){
			clickExport(MenuExportTypeMail);
		} else if(item.getItemId()==MenuBackup){
			clickBackup();
		} else if(item.getItemId()==MenuSettings){
			clickSettings();
		} else if(item.getItemId()==MenuPurchase){
			clickPurchase();
		}
		return true;
	}

	/**
	 * For NewProfile, any result other than the two ok codes marks the screen to exit on resume.
	 * For ListData, RESULT_OK exits, and the ResultCode values are turned into the matching action
	 * here. Either ok-and-send-email code mails the current profile password through
	 * sendPasswordToEmail.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==RequestNewProfile){
			flag_exit = !(resultCode==NewProfile.ResultCodeOk || resultCode==NewProfile.ResultCodeOkAndSendEmail);
			if(resultCode==NewProfile.ResultCodeOkAndSendEmail){
				sendPasswordToEmail(data.profile.password);
			}
		}else if(requestCode==RequestChangePassword){
			if(resultCode==ChangePassword.ResultCodeOkAndSendEmail){
				sendPasswordToEmail(data.profile.password);
			}
		}else if(requestCode==RequestListData){
			flag_exit = (resultCode==RESULT_OK);
			if(flag_exit==false) {
				if(resultCode==ResultCodeChangePassword){
					clickChangePassword();
				} else if(resultCode==ResultCodeBackup){
					clickBackup();
				} else if(resultCode==ResultCodeSettings){
					clickSettings();
				} else if(resultCode==ResultCodeDonate){
					clickPurchase();
				}
			}
		}
	}

	private void clickBackup(){
		Intent intent = new Intent(this, BackupList.class);
		startActivity(intent);
	}

	boolean stopTryingLogin=false;
	/**
	 * Takes the password from edit_password_content in masked mode, from the field text in plain
	 * mode, or "" when the field is hidden, and checks it with MasterPasswordLogic. On success it
	 * re-encrypts if needed, rewrites a flagged biometric cipher, blocks further attempts, shows
	 * the opened picture and, after a short delay, loads the data and opens ListData. A wrong
	 * password shakes the field.
	 */
	private void clickLogin(){
		// Set after a success and cleared in onStop, so repeated editor or watcher events cannot
		// start ListData twice.
		if(stopTryingLogin) return;
		needCloseDatabase=true;
		String password = "";
		if(edit_password.getVisibility()==View.VISIBLE)
			if(LogicSettings.getLogin1(this))
				password = edit_password_content;
			else
				password = edit_password.getText().toString();
		if(MasterPasswordLogic.isPasswordValid(password)) {
			MasterPasswordLogic.reencryptPasswordIfNeed(this, password);

			// A pending rewrite uses the password just entered. If encoding throws, fingerprint
			// use is switched off and the flag cleared, so it is not attempted again.
			if (LogicSettings.isFingerprintUse(Login.this) && Util.getBiometricSensorState(this) == BiometricManager.BIOMETRIC_SUCCESS && LogicSettings.isFingerprintNeedRewrite(this)) {
				String old_cypher = null;
				try {
					old_cypher = CryptoUtils.encode(password);
					LogicSettings.setFingerprintUse(this,true,old_cypher);
				} catch (Exception e) {
					Log.e("Exception", "Login(1): CryptoUtils.encode: " + e.toString());
					LogicSettings.setFingerprintUse(this,false,"");
					LogicSettings.setFingerprintNeedRewrite(this, false);
				}
			}

			LogUtils.login_success(Login.this, logger, password);
			stopTryingLogin =true;
			configureCatchImage(true);
			data.profile.password = password;
			int opening_timer_1_ms;
			// 0 is the value of BIOMETRIC_SUCCESS. With the cat image and usable fingerprint the
			// delay is 300 ms, otherwise 150 ms.
			if(Purchaser.isAnyCatPurchaseBought(this) && LogicSettings.getShowCat(this) && LogicSettings.isFingerprintUse(this) && Util.getBiometricSensorState(this)==0){
				opening_timer_1_ms = 300;
			}else{
				opening_timer_1_ms = 150;
			}
			// The opened picture stays on screen for this delay before the data is loaded and
			// ListData starts. needCloseDatabase is cleared only after ListData is launched, so
			// onDestroy then leaves the database open.
			new CountDownTimer(opening_timer_1_ms, opening_timer_1_ms){
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					Logic.loadData(Login.this);
					userJustLoggedIn();
					Intent intent = new Intent(Login.this, ListData.class);
					startActivityForResult(intent, RequestListData);
					needCloseDatabase=false;
				}
			}.start();
		}else {
			LogUtils.login_not_success(Login.this, logger, password);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.snake);
			edit_password.startAnimation(anim);
		}
	}

	/**
	 * Quiet counterpart of clickLogin called by the text watcher after every edit. It follows the
	 * same success path but also returns when no profile is loaded, and does nothing on a
	 * mismatch, so partial input is neither shaken nor logged as a failure.
	 */
	private void tryLogin(){
		if(stopTryingLogin || data.profile==null) return;
		needCloseDatabase=true;
		String password = "";
		if(edit_password.getVisibility()==View.VISIBLE)
			if(LogicSettings.getLogin1(this))
				password = edit_password_content;
			else
				password = edit_password.getText().toString();
		if(MasterPasswordLogic.isPasswordValid(password)) {
			MasterPasswordLogic.reencryptPasswordIfNeed(this, password);

			if (LogicSettings.isFingerprintUse(Login.this) && Util.getBiometricSensorState(this) == BiometricManager.BIOMETRIC_SUCCESS && LogicSettings.isFingerprintNeedRewrite(this)) {
				String old_cypher = null;
				try {
					old_cypher = CryptoUtils.encode(password);
					LogicSettings.setFingerprintUse(this,true,old_cypher);
				} catch (Exception e) {
					Log.e("Exception", "Login(2): CryptoUtils.encode: " + e.toString());
					LogicSettings.setFingerprintUse(this,false,"");
					LogicSettings.setFingerprintNeedRewrite(this, false);
				}
			}

			LogUtils.login_success(Login.this, logger, password);
			stopTryingLogin =true;
			configureCatchImage(true);
			data.profile.password = password;
			int opening_timer_1_ms;
			if(Purchaser.isAnyCatPurchaseBought(this) && LogicSettings.getShowCat(this) && LogicSettings.isFingerprintUse(this) && Util.getBiometricSensorState(this)==0){
				opening_timer_1_ms = 300;
			}else{
				opening_timer_1_ms = 150;
			}
			new CountDownTimer(opening_timer_1_ms, opening_timer_1_ms){
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					Logic.loadData(Login.this);
					userJustLoggedIn();
					Intent intent = new Intent(Login.this, ListData.class);
					startActivityForResult(intent, RequestListData);
					needCloseDatabase=false;
				}
			}.start();
		}
	}

	private void clickNewProfile(){
		Intent intent = new Intent(this,NewProfile.class);
		startActivityForResult(intent,RequestNewProfile);
	}

	final int MenuExportTypeFile = 100;
	final int MenuExportTypeMail = 101;

	/**
	 * stopSyncData returning false means a sync is still running. A progress dialog is shown, and
	 * onSyncDataFinish calls this method again through afterSyncGoTo. Otherwise the keyboard is
	 * hidden and ChangePassword opens for result.
	 */
	private void clickChangePassword(){
		if(LogicDropbox.stopSyncData(this, this)==false){
			syncWait = ProgressDialog.show(this, getString(R.string.tv_loading),
					"", true, false);
			syncWait.setMessage(getString(R.string.menu_synchronization));
			syncWait.setCancelable(false);
			LogicDropbox.setSyncDataListener(this);
			afterSyncGoTo = AfterSyncGoToChangePassword;
		}else {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(edit_password.getWindowToken(), 0);
			}
			Intent intent = new Intent(this, ChangePassword.class);
			startActivityForResult(intent, RequestChangePassword);
		}
	}

	private void clickInfo(){
		Intent intent = new Intent(this,About.class);
		startActivity(intent);
	}

	/**
	 * Shows the profile hint; onResume shows the hint button only when the hint is non-empty.
	 */
	private void clickRecoverPassword() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(data.profile.hint);
		alt_bld.setTitle(getString(R.string.hint_hint));
		alt_bld.show();
	}

	/**
	 * Asks for the master password again in a hidden-password field before exporting. A wrong
	 * password shows exportPasswordError; a right one is re-encrypted if needed and passed to
	 * exportToMail.
	 */
	private void clickExport(int typeExport){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.menu_export));
		alert.setMessage(getString(R.string.dialog_enter_password));
		alert.setIcon(android.R.drawable.ic_dialog_email);
		final EditText editText = new EditText(this);
		editText.setInputType(129);
		alert.setView(editText);

		alert.setPositiveButton(getString(R.string.button_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				needCloseDatabase = true;
				final String password = editText.getText().toString();
				if(MasterPasswordLogic.isPasswordValid(password) == false) {
					exportPasswordError();
				}else {
					MasterPasswordLogic.reencryptPasswordIfNeed(Login.this, password);
					exportToMail(editText.getText().toString());
				}
			}
		});

		alert.setNegativeButton(getString(R.string.button_revert), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	private void exportPasswordError(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.dialog_error));
		alert.setMessage(getString(R.string.dialog_error_password));
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Logic.exportString builds the text from the password, and a chooser offers it to any app
	 * accepting text/plain.
	 */
	private void exportToMail(String password){
		String answer = Logic.exportString(this,password);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		send.putExtra(Intent.EXTRA_TEXT, answer);
		send.setType("text/plain");
		String title = "Email sending...";
		Intent chooser = Intent.createChooser(send, title);
		startActivity(chooser);
	}

	/**
	 * Skipped for a null password; otherwise Logic.backupPasswordString builds the message, which
	 * is shared the same way as an export.
	 */
	private void sendPasswordToEmail(String password){
		if(password==null) return;
		String answer = Logic.backupPasswordString(this, password);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		send.putExtra(Intent.EXTRA_TEXT, answer);
		send.setType("text/plain");
		String title = "Email sending...";
		Intent chooser = Intent.createChooser(send, title);
		startActivity(chooser);
	}

	/**
	 * Waits for a running sync the same way as clickChangePassword, resuming through
	 * afterSyncGoTo, then opens SettingsList.
	 */
	private void clickSettings(){
		if(!LogicDropbox.stopSyncData(this, this)){
			syncWait = ProgressDialog.show(this, getString(R.string.tv_loading),
					"", true, false);
			syncWait.setMessage(getString(R.string.menu_synchronization));
			syncWait.setCancelable(false);
			LogicDropbox.setSyncDataListener(this);
			afterSyncGoTo = AfterSyncGoToSettings;
			return;
		}
		Intent intent = new Intent(Login.this, SettingsList.class);
		startActivity(intent);
	}

	private void clickPurchase() {
		Intent intent = new Intent(Login.this, PurchaseView.class);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		// The database is closed only when a login or export attempt started and ListData has not
		// been launched since.
		if(needCloseDatabase)Logic.closeDB();
		unregisterReceiver(mybroadcast);
		super.onDestroy();
	}

	/**
	 * Screen off logs a lock event and calls Util.screenOffNotification; screen on is received but
	 * changes nothing.
	 */
	BroadcastReceiver mybroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				LogUtils.lock_application(Login.this,"ACTION_SCREEN_OFF received");
				Util.screenOffNotification();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			}
		}
	};

	@Override
	public Activity getActivity() {
		return Login.this;
	}
}
