/*
 * Settings screen that opens sub-screens, dialogs and share intents from rows of a list and keeps
 * two checkbox preferences. onCreate routes the rows to one onClick dispatcher and, when ads are
 * allowed here, loads a sticky banner whose height becomes the list's bottom margin. onResume
 * turns purchase, biometric and consent state into labels and visibility, and onPause writes the
 * checkboxes back. A flag set when the sync row is tapped is checked in onStart, so a first data
 * sync runs on return once sync has been switched on. A password change result can trigger a share
 * of the backup password string.
 */
package com.veltaza.passbook.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.core.content.FileProvider;

import com.google.android.ump.UserMessagingPlatform;
import com.veltaza.passbook.LogUtils;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicBackup;
import com.veltaza.passbook.LogicSettings;
import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;
import com.veltaza.passbook.inapp.Purchaser;
import com.veltaza.passbook.sync.LogicDropbox;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.io.File;

/**
 * Acts as its own click listener, so every row registered in onCreate reaches onClick, which tells
 * them apart by view id.
 */
public class SettingsList extends BaseActivity implements View.OnClickListener {

    /**
     * All rows except rl_cat get this screen as click listener; rl_cat is only shown or hidden in
     * onResume.
     */
    RelativeLayout rl_reset_data, rl_donate, rl_dropbox, rl_change_password, rl_contact_us, rl_cat, rl_diagnostic_data, rl_privacy_policy, rl_personal_data_consent;
    /**
     * The checkboxes have no listener: their states are loaded in onResume and saved in onPause,
     * so a change is stored only when the screen pauses.
     */
    CheckBox cb_login_1, cb_cat_1;
    TextView tv_change_password, tv_donate;
    /**
     * Set in onResume from the category purchase state; onPause saves the category checkbox only
     * while this is true, so the stored setting is left alone while the row is hidden.
     */
    boolean showSettingsCat;
    ScrollView sv;

    /**
     * Banner below the scroll view, kept hidden with a zero margin until an ad loads.
     */
    BannerAdView yandexAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setPortrateOrientationIfNeed();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_list);

        cb_login_1 = (CheckBox) findViewById(R.id.settings_login_1_checkBox);
        cb_cat_1 = (CheckBox) findViewById(R.id.settings_cat_1_checkBox);
        rl_reset_data = (RelativeLayout) findViewById(R.id.settings_reset_data_rl);
        rl_cat = (RelativeLayout) findViewById(R.id.settings_cat_rl);
        rl_donate = (RelativeLayout) findViewById(R.id.settings_donate_rl);
        tv_donate = (TextView) findViewById(R.id.settings_donate_tv);
        rl_dropbox = (RelativeLayout) findViewById(R.id.settings_dropbox_1_rl);
        rl_change_password = (RelativeLayout) findViewById(R.id.settings_change_password_rl);
        tv_change_password = (TextView) findViewById(R.id.tv_settings_change_password);
        rl_contact_us = (RelativeLayout) findViewById(R.id.settings_contact_us_rl);
        rl_diagnostic_data = (RelativeLayout) findViewById(R.id.settings_diagnostic_data_rl);
        rl_privacy_policy = (RelativeLayout) findViewById(R.id.settings_privacy_policy_rl);
        rl_personal_data_consent = (RelativeLayout) findViewById(R.id.settings_personal_data_consent_rl);

        sv = (ScrollView) findViewById(R.id.sv_settings);

        yandexAdView = (BannerAdView) findViewById(R.id.yandexAdView2);

        rl_reset_data.setOnClickListener(this);
        rl_donate.setOnClickListener(this);
        rl_dropbox.setOnClickListener(this);
        rl_change_password.setOnClickListener(this);
        rl_contact_us.setOnClickListener(this);
        rl_diagnostic_data.setOnClickListener(this);
        rl_privacy_policy.setOnClickListener(this);
        rl_personal_data_consent.setOnClickListener(this);


        // Starts hidden with no bottom margin, so the list fills the screen whether or not an ad
        // is requested or ever arrives.
        configureAds(0);

        if (data.allowShowAdsOnSettings(this)) {
            // The size is fixed here, before layout, so getYandexAdSize falls back to the screen
            // width; onAdLoaded reuses this same size to set the margin.
            final BannerAdSize adSize = getYandexAdSize();
            yandexAdView.setAdSize(adSize);
            yandexAdView.setAdUnitId("YOUR_YANDEX_AD_UNIT_ID");
            yandexAdView.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    if (yandexAdView != null) {
                        // If this callback occurred after the activity was destroyed, you
                        // necessarily should destroy it to prevent memory leaks.
                        // Otherwise you should maintain its state
                        if (isDestroyed()) {
                            yandexAdView.destroy();
                        } else {
                            // The scroll view's bottom margin becomes the banner height, so the
                            // banner gets its own space below the list. The height comes from the
                            // ad size, as the still hidden view measures 0.
                            configureAds(adSize.getHeightInPixels(SettingsList.this));
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    Log.i("Yads", "onAdFailedLoad (settings)");

                    // On failure the banner is hidden again and the list gets back its full
                    // height.
                    configureAds(0);
                }

                @Override
                public void onAdClicked() {
                    // Called when the user clicks the ad.
                }

                @Override
                public void onLeftApplication() {
                    // Called when user has left the application.
                }

                @Override
                public void onReturnedToApplication() {
                    // Called when user is returned to the application from the ad screen.
                }

                @Override
                public void onImpression(ImpressionData impressionData) {
                    // Called when an impression is recorded for an ad.
                }
            });

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad.
            yandexAdView.loadAd(adRequest);
        }

    }

    /**
     * Shows the banner only for a positive height and sets the scroll view's bottom margin to that
     * height; 0 hides it and removes the margin. The layout params are cast to RelativeLayout
     * params, so the scroll view must sit in a RelativeLayout.
     */
    private void configureAds(int bannerHeight) {
        if (bannerHeight > 0) {
            yandexAdView.setVisibility(View.VISIBLE);
        } else {
            yandexAdView.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sv.getLayoutParams();
        params.bottomMargin = bannerHeight;
        sv.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so a purchase made in PurchaseView shows the category row when
        // the user comes back.
        showSettingsCat = Purchaser.isAnyCatPurchaseBought(this);

        cb_login_1.setChecked(LogicSettings.getLogin1(this));

        if (showSettingsCat) {
            cb_cat_1.setChecked(LogicSettings.getShowCat(this));
        }

        // Without any purchase the row offers ad removal; after one it becomes a donate entry.
        // Both labels open PurchaseView.
        if (Purchaser.isAnyPurchaseBought(this)) {
            tv_donate.setText(R.string.menu_donate);
        } else {
            tv_donate.setText(R.string.button_remove_ads);
        }

        if (showSettingsCat) {
            rl_cat.setVisibility(View.VISIBLE);
        } else {
            rl_cat.setVisibility(View.GONE);
        }

        // The label mentions fingerprint only when the biometric check reports success; every
        // other sensor state keeps the plain password label.
        if (Util.getBiometricSensorState(this) == BiometricManager.BIOMETRIC_SUCCESS) {
            tv_change_password.setText(R.string.menu_password_and_fingerprint);
        } else {
            tv_change_password.setText(R.string.menu_change_password);
        }

        // The consent row appears only when the shared flag says a personal data consent choice is
        // required.
        if (data.showPersonalDataConsentRequired) {
            rl_personal_data_consent.setVisibility(View.VISIBLE);
        } else {
            rl_personal_data_consent.setVisibility(View.GONE);
        }
    }

    private BannerAdSize getYandexAdSize() {
        // Ad width in dp, taken from the scroll view width or, if not laid out yet, the screen width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int adWidthPixels = sv.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = displayMetrics.widthPixels;
        }
        // Converts pixels to dp and rounds, e.g. 1080 px at density 2.625 gives 411.43, so a 411
        // dp sticky banner is requested.
        int adWidth = Math.round(adWidthPixels / displayMetrics.density);
        return BannerAdSize.stickySize(this, adWidth);
    }

    @Override
    public void onDestroy() {
        // The banner's listener refers to this screen.
        yandexAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including when another screen is opened from this list, so the
        // login setting is stored before that screen reads it.
        LogicSettings.setLogin1(this, cb_login_1.isChecked());

        if (showSettingsCat) {
            LogicSettings.setShowCat(this, cb_cat_1.isChecked());
        }
    }

    /**
     * Set when the sync row is tapped: true if sync was disconnected or data sync was off at that
     * moment, so onStart can tell a fresh enable from an unchanged setup.
     */
    boolean needSyncDataWhenResumeIfSyncOn = false;

    public void onStart() {
        super.onStart();

        // Syncs only when the user is back with a connected account and data sync on; the flag is
        // cleared first so this runs once. If the check fails the flag stays set and is checked
        // again on later starts until the sync row is tapped anew.
        if(needSyncDataWhenResumeIfSyncOn && LogicDropbox.getState(this) == LogicDropbox.STATE_CONNECTED && LogicDropbox.isSyncDataOn(this)){
            needSyncDataWhenResumeIfSyncOn = false;
            LogicDropbox.checkSendData(getApplicationContext());
            LogicDropbox.syncData(getApplicationContext(), logger);
        }
    }

    /**
     * Request code for ChangePassword; onActivityResult matches results against it.
     */
    final int RequestChangePassword = 1;

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 124: password changed but not saved
        if(requestCode == RequestChangePassword && resultCode == ChangePassword.ResultCodeOkAndSendEmail){
            // The parameter named data hides the data class here, so the class is reached by its
            // full name to read the profile password.
            sendPasswordToEmail(com.veltaza.passbook.data.profile.password);
        }
    }

    @Override
    public void onClick(View view) {
        // Reset needs confirmation: Yes logs the event, wipes all data through the backup logic
        // and closes settings; No only dismisses the dialog.
        if (view.getId() == R.id.settings_reset_data_rl) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tv_settings_reset_data)
                    .setMessage(R.string.dialog_reset_data)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtils.data_clean(logger);
                            LogicBackup.resetAllData(getApplicationContext());

                            dialog.dismiss();

                            // Closing settings after the wipe returns the user to the previous
                            // screen.
                            SettingsList.this.finish();
                        }

                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else if (view.getId() == R.id.settings_donate_rl) {
            Intent i = new Intent(this, PurchaseView.class);
            startActivity(i);
        } else if (view.getId() == R.id.settings_dropbox_1_rl) {
            // Recorded before SyncView opens, so onStart compares the state on return with the
            // state at this moment.
            needSyncDataWhenResumeIfSyncOn = (LogicDropbox.getState(this) == LogicDropbox.STATE_DISCONNECTED || !LogicDropbox.isSyncDataOn(this));

            Intent i = new Intent(this, SyncView.class);
            startActivity(i);
        } else if (view.getId() == R.id.settings_change_password_rl) {
            Intent i = new Intent(this, ChangePassword.class);
            // Started for a result so onActivityResult can react to the send-email result code.
            startActivityForResult(i, RequestChangePassword);
        } else if (view.getId() == R.id.settings_privacy_policy_rl) {
            // Opens the privacy policy link from resources in whatever app handles ACTION_VIEW for
            // it.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_privacy_policy)));

            startActivity(myIntent);
        } else if (view.getId() == R.id.settings_personal_data_consent_rl) {
            // Shows the consent privacy options form; a non-null formError is written both to
            // logcat and to the app log, and success needs no action.
            UserMessagingPlatform.showPrivacyOptionsForm(
                    SettingsList.this,
                    formError -> {
                        if (formError != null) {
                            Log.w("SettingsList", formError.getMessage());

                            LogUtils.customText(SettingsList.this, "PrivacyOptionsForm error: " + formError.getMessage());
                        }
                    });
        } else if (view.getId() == R.id.settings_contact_us_rl) {
            String[] TO = {"support@mail.example"};
            // ACTION_SEND with the message/rfc822 type narrows the chooser to email-style apps;
            // any failure to start it is ignored.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("message/rfc822");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Password Saver");

            try {
                startActivity(Intent.createChooser(emailIntent, "Select email application."));
            } catch (Exception e) {
                //cannot send email
            }
        } else if (view.getId() == R.id.settings_diagnostic_data_rl) {
            try {
                // The event is logged before the email is built, so it is recorded even if no
                // email app opens.
                LogUtils.diagnostic_data_sent(logger);

                String[] TO = {"support@mail.example"};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Password Saver - " + getString(R.string.tv_diagnostic_data));

                String body = Util.technicalDeviceInfo(this);

                boolean allowed = false;

                // Full path of the app log file; it is attached only if it exists and is readable.
                String p = Util.logsFileDirectory(this) + File.separator + Util.logsFileName();

                File f = new File(p);

                if (f.exists() && f.canRead()) {
                    // The authority must match the FileProvider declared for the app, and the read
                    // grant lets the chosen email app open the content URI.
                    Uri contentUri = FileProvider.getUriForFile(this, "com.veltaza.passbook.provider", f);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    allowed = true;
                }

                if (!allowed) {
                    // Appended straight after the device info, so the recipient learns the log is
                    // missing.
                    body += "Can't attach logs\n";
                }

                emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(Intent.createChooser(emailIntent, "Select email application."));
            } catch (Exception e) {
                // Any failure, such as a file outside the provider's paths or no app for the
                // intent, is only logged.
                Log.i("SettingsList", "Send Diagnostic Data Error: " + e.getMessage());
            }
        }
    }

    /**
     * Shares the password as plain text after Logic.backupPasswordString converts it; a null
     * password sends nothing.
     */
    private void sendPasswordToEmail(String password) {
        if (password == null) {
            return;
        }

        password = Logic.backupPasswordString(this, password);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, password);
        intent.setType("text/plain");

        startActivity(Intent.createChooser(intent, "Email sending..."));
    }

}
