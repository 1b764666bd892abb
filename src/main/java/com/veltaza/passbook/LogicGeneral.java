/*
 * Stores the installed versionName in the "generalLogic" preferences. When it differs from the
 * stored value, the method logs the new version and saves it. Only when the new version is 2.14.2
 * does it also set the flag that asks for a Dropbox send.
 */
package com.veltaza.passbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.veltaza.passbook.sync.LogicSyncData;

public class LogicGeneral {
    public static void checkAppVersion(Context context)
    {
        SharedPreferences checkVersionPrefs = context.getSharedPreferences("generalLogic", Context.MODE_PRIVATE);
        String lastSeenVersion = checkVersionPrefs.getString("appVersion", "");
        if( lastSeenVersion == null ) {
            lastSeenVersion = "";
        }

        // If the package lookup fails, the version stays "unknown", and that value is stored and
        // compared like any other.
        String currentVersion = "unknown";
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        if( !lastSeenVersion.equals(currentVersion) ) {
            LogUtils.customText(context, "App version: " + currentVersion);
            SharedPreferences.Editor checkVersionEditor = checkVersionPrefs.edit();
            checkVersionEditor.putString("appVersion", currentVersion);
            checkVersionEditor.apply();

            // Runs only on the first check after the stored version changes, so the flag is set
            // once per change to this version.
            if( currentVersion.equals("2.14.2") ) {
                LogicSyncData.setNeedSendToDropbox(context, true);
            }
        }
    }
}
