package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.StandInServer;

/**
 * Stand-in for the Dropbox SDK's Android sign-in (not the vendor's code; sign-in is not rebuilt).
 * startOAuth2Authentication opens AuthActivity, which grants a token for the folder-backed
 * StandInServer's account as a finished sign-in would.
 */
public class Auth {
    public static void startOAuth2Authentication(Context context, String appKey) {
        Intent intent = new Intent(context, AuthActivity.class);
        // Callers may pass the application context from a background thread.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The token of the last sign-in, or null when there was none or the server no longer accepts it.
     */
    public static String getOAuth2Token() {
        String token = AuthActivity.result;
        return StandInServer.accepts(token) ? token : null;
    }
}
