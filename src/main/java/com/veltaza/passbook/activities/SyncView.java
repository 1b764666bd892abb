/*
 * Lets the user link or unlink the cloud sync account and switch data and backup sync on or off.
 * Each click writes a setting through LogicDropbox and calls configure, which redraws the controls
 * from the stored state and then picks the second description from the checkboxes. While visible
 * the screen is LogicDropbox's listener, so account updates after login also refresh it.
 */
package com.veltaza.passbook.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.sync.DropboxInfoListener;
import com.veltaza.passbook.sync.LogicDropbox;

public class SyncView extends BaseActivity implements View.OnClickListener, DropboxInfoListener {
    public static final int ResultCodeNeedClose = 123;

    Button b_dropbox;
    TextView tv_1, tv_2, tv_data, tv_backups;
    CheckBox cb_data, cb_backups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        finishIfScreenSleep = true;

        super.onCreate(savedInstanceState);

        this.setPortrateOrientationIfNeed();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sync_view);

        b_dropbox = (Button) findViewById(R.id.button_sync_view_dropbox);

        tv_1 = (TextView) findViewById(R.id.tv_sync_view_description_1);
        tv_2 = (TextView) findViewById(R.id.tv_sync_view_description_2);
        tv_data = (TextView) findViewById(R.id.tv_sync_view_data);
        tv_backups = (TextView) findViewById(R.id.tv_sync_view_backups);

        cb_data = (CheckBox) findViewById(R.id.checkBox_sync_view_data);
        cb_backups = (CheckBox) findViewById(R.id.checkBox_sync_view_backups);

        cb_data.setOnClickListener(this);
        cb_backups.setOnClickListener(this);

        b_dropbox.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // One button toggles: unlink when connected, otherwise start login.
        if (v == b_dropbox) {
            if (LogicDropbox.getState(this) == LogicDropbox.STATE_CONNECTED) { //dropbox is linked
                dropboxUnlinkClick();
            } else {
                dropboxLinkClick();
            }
        } else if(v == cb_data){
            // The stored value is written first, then configure reads it back and updates the
            // description.
            LogicDropbox.setSyncDataOn(this, cb_data.isChecked());
            configure();
        } else if (v == cb_backups) {
            LogicDropbox.setSyncBackupsOn(this, cb_backups.isChecked());
            configure();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onUserLeaveHint() {
        // Decrements the counter shared with SyncStatusView; this screen's onStop does not check
        // it.
        Util.LIST_DATA_FINISH_INDICATOR--;
    }

    public void onResume() {
        super.onResume();

        // Registered while visible so dropboxInfoUpdated redraws the screen; cleared in onPause.
        LogicDropbox.dropboxInfoListener = this;

        configure();
    }

    @Override
    public void onPause() {
        super.onPause();

        LogicDropbox.dropboxInfoListener = null;
    }

    private void configure() {
        if (LogicDropbox.getState(this) == LogicDropbox.STATE_CONNECTED) { //dropbox is linked
            b_dropbox.setText(R.string.button_unlink_from_dropbox);

            // When connected, the first description line shows the account's display name, or
            // stays blank if none is known.
            String u = LogicDropbox.getUserDisplayName(this);
            if (u == null || u.length() <= 0) {
                tv_1.setText("");
            } else {
                tv_1.setText(u);
            }


            cb_data.setChecked(LogicDropbox.isSyncDataOn(this));
            cb_backups.setChecked(LogicDropbox.isSyncBackupsOn(this));

            cb_data.setEnabled(true);
            cb_backups.setEnabled(true);
            tv_data.setEnabled(true);
            tv_backups.setEnabled(true);

            // set the alpha value
            cb_data.setAlpha(1f);
            cb_backups.setAlpha(1f);
            tv_data.setTextColor(Color.rgb(0, 0, 0));
            tv_backups.setTextColor(Color.rgb(0, 0, 0));
        } else {
            b_dropbox.setText(R.string.button_link_to_dropbox);

            tv_1.setText(R.string.tv_sync_description_1);

            // While disconnected the boxes only look unchecked, disabled and dimmed; the stored
            // sync settings are not changed.
            cb_data.setChecked(false);
            cb_backups.setChecked(false);

            cb_data.setEnabled(false);
            cb_backups.setEnabled(false);
            tv_data.setEnabled(false);
            tv_backups.setEnabled(false);

            // set the alpha value
            cb_data.setAlpha(.7f);
            cb_backups.setAlpha(.7f);
            tv_data.setTextColor(Color.rgb(45, 45, 45));
            tv_backups.setTextColor(Color.rgb(45, 45, 45));
        }

        // Must run after the checkboxes are set above, since it reads their checked state.
        updateDescription2();
    }

    /**
     * Connected with data sync gives description 3, only backups gives a blank line, neither gives
     * description 2; disconnected always gives a blank line.
     */
    private void updateDescription2(){
        if (LogicDropbox.getState(this) == LogicDropbox.STATE_CONNECTED){
            if(cb_data.isChecked()){
                tv_2.setText(R.string.tv_sync_description_3);
            } else {
                if (cb_backups.isChecked()){
                    tv_2.setText("");
                } else {
                    tv_2.setText(R.string.tv_sync_description_2);
                }

            }

        } else {
            tv_2.setText("");
        }
    }

    private void dropboxLinkClick() {
        // No redraw here; the screen is updated later by onResume or by dropboxInfoUpdated.
        LogicDropbox.login(this);
    }

    private void dropboxUnlinkClick() {
        LogicDropbox.logout(this);

        // Redraws right after logout so the button and checkboxes switch to the unlinked look.
        configure();
    }

    @Override
    public void dropboxInfoUpdated() {
        // Called through LogicDropbox while this screen is the registered listener.
        configure();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
