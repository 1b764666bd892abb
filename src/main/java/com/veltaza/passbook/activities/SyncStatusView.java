/*
 * Shows when data last synced and which account is linked, and closes with RESULT_OK when the user
 * asks for sync options or RESULT_CANCELED on OK. While in the foreground it is registered as
 * LogicDropbox's listener, so account updates re-run configure. A shared counter, decremented on
 * leave hints, decides in onStop whether to wait for the screen-off notification.
 */
package com.veltaza.passbook.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.sync.DropboxInfoListener;
import com.veltaza.passbook.sync.LogicDropbox;

import java.util.Date;

public class SyncStatusView extends BaseActivity implements View.OnClickListener, DropboxInfoListener {
    TextView tv_user_name, tv_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so any use of it during the base class's creation already
        // sees true.
        finishIfScreenSleep = true;

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sync_status_view);

        Button b = (Button) findViewById(R.id.button_sync_status_ok);
        b.setOnClickListener(this);

        b = (Button) findViewById(R.id.button_sync_status_options);
        b.setOnClickListener(this);

        tv_user_name = (TextView) findViewById(R.id.tv_sync_status_user);

        tv_date = (TextView) findViewById(R.id.tv_sync_status_date);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Trace: counter 1, Home pressed gives 0, then onStop keeps 0 and calls
        // waitScreenOffNotification; counter 2 drops to 1 and nothing happens. Negative values are
        // reset to 0.
        if (Util.LIST_DATA_FINISH_INDICATOR <= 0) {
            Util.LIST_DATA_FINISH_INDICATOR = 0;

            waitScreenOffNotification();
        }
    }

    @Override
    public void onUserLeaveHint() {
        Util.LIST_DATA_FINISH_INDICATOR--;
    }

    public void onResume() {
        super.onResume();

        // LogicDropbox holds one listener slot, so registering here and clearing it in onPause
        // keeps callbacks to the visible screen.
        LogicDropbox.dropboxInfoListener = this;

        configure();
    }

    @Override
    public void onPause() {
        super.onPause();

        LogicDropbox.dropboxInfoListener = null;
    }

    private void configure() {
        Date d = LogicDropbox.lastSyncDate(this);

        if (d == null) {
            tv_date.setText(R.string.tv_last_synchronization_never);
        } else {
            long diff = new Date().getTime() - d.getTime();

            // Example: a sync 12 s ago gives 12000 ms, under 30000, so now is shown; a future date
            // gives a negative diff and the full date.
            if(diff >= 0 && diff < 30 * 1000){
                tv_date.setText(R.string.tv_last_synchronization_now);
            } else {
                tv_date.setText(d.toLocaleString());
            }
        }

        String u = LogicDropbox.getUserDisplayName(this);

        if (u == null || u.length() <= 0) {
            tv_user_name.setText("");
        } else {
            tv_user_name.setText(u);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_sync_status_ok) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.button_sync_status_options) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void dropboxInfoUpdated() {
        configure();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
