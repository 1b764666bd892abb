package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.core.DbxException;
import com.dropbox.core.StandInServer;

/**
 * Stand-in for the Dropbox SDK's sign-in activity (not the vendor's code; sign-in is not rebuilt):
 * grants a new token for the StandInServer's account, keeps it for Auth and finishes, so the
 * calling screen resumes.
 */
public class AuthActivity extends Activity {
    static volatile String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            result = StandInServer.grantToken();
        } catch (DbxException e) {
            result = null;
        }
        finish();
    }
}
