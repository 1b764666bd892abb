/*
 * Keeps one process-wide Dropbox client and account, and routes data sync to LogicSyncData and
 * backup-file sync to LogicSyncBackups. The access token comes from the private "dbx" preferences
 * or from the finished OAuth flow, and is saved there. getDbxClient builds the client from that
 * token and starts a background account fetch. That fetch saves the email and then calls
 * dropboxInfoListener on its activity's UI thread. getState goes through getDbxClient, so any
 * connected-state check may load the token and create the client. logout clears the preferences
 * and the cached static fields.
 */
package com.veltaza.passbook.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.veltaza.passbook.LogUtils;

import java.util.Date;

import org.apache.log4j.Logger;

public class LogicDropbox {
    /**
     * Values returned by getState; connected means only that a client could be built from a token,
     * not that the token was verified.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    private static final String appKey = "YOUR_DROPBOX_APP_KEY";
    /**
     * Token, client and account are static and are written from background threads as well as the
     * caller's thread; all stay null until a token is found.
     */
    private static String accessToken;
    private static DbxClientV2 dbxClient;
    /**
     * Set by screens; each listener is read again just before its callback runs on the UI thread,
     * so clearing it in between suppresses the call.
     */
    public static DropboxInfoListener dropboxInfoListener;
    public static SyncStatusListener backupSyncStatusListener;
    /**
     * Filled asynchronously by updateDropboxClientFullAccount and left unchanged if that fetch
     * fails.
     */
    private static FullAccount dbxClientFullAccount;

    /**
     * Checks on a new thread and starts OAuth with the app key whenever, at that moment, there is
     * no client or the account fetch has not finished; getDbxClient later picks up the resulting
     * token through Auth.getOAuth2Token.
     */
    public static void login(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getDbxClient(context);
                if (dbxClient == null || dbxClientFullAccount == null) {
                    Auth.startOAuth2Authentication(context.getApplicationContext(), appKey);
                }
            }
        }).start();
    }

    /**
     * Clears the whole "dbx" preference file, so the saved email and the API v2 reminder flag are
     * removed along with the token.
     */
    public static void logout(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dbx", Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
        // try to revoke
        try {
            dbxClient.auth().tokenRevoke();
        } catch (Exception e) {

        }
        accessToken = null;
        dbxClient = null;
        dbxClientFullAccount = null;
        // When the Auth helper still holds a token, the service's logout page is opened with
        // ACTION_VIEW, so context must be able to start an activity.
        String oAuth2TokenTemp = Auth.getOAuth2Token();
        if (oAuth2TokenTemp != null) {
            Uri uri = Uri.parse("https://www.dropbox.com/logout");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);
        }
    }

    /**
     * Returns the cached client or builds one: the stored token wins, otherwise the token left by
     * the OAuth flow is used and persisted. Returns null when neither exists, and every such call
     * repeats both lookups.
     */
    public static DbxClientV2 getDbxClient(Context context) {
        if (dbxClient == null) {
            SharedPreferences preferences = context.getSharedPreferences("dbx", Context.MODE_PRIVATE);

            accessToken = preferences.getString("access_token", null);

            // Covers the first call after the browser OAuth flow returns, before anything was
            // saved.
            if (accessToken == null) {
                accessToken = Auth.getOAuth2Token();
            }

            if (accessToken != null) {
                preferences.edit().putString("access_token", accessToken).apply();
            }

            if (accessToken != null) {
                // Create Dropbox client
                DbxRequestConfig config = DbxRequestConfig.newBuilder("PS").build();
                dbxClient = new DbxClientV2(config, accessToken);
                // Runs in the background, so the client is returned before the account is known.
                updateDropboxClientFullAccount(context);
            }
        }
        return dbxClient;
    }

    /**
     * Fetches the current account on a new thread and saves its email when it differs from the
     * stored one. It then posts dropboxInfoUpdated to the listener activity's UI thread. Any
     * exception is swallowed and leaves the cached account as it was.
     */
    public static void updateDropboxClientFullAccount(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dbxClient != null && dbxClient.users() != null) {
                        dbxClientFullAccount = dbxClient.users().getCurrentAccount();
                        String accountEmail = dbxClientFullAccount.getEmail();
                        if (accountEmail != null && !accountEmail.equals(getSavedDropboxEmail(context))) {
                            saveDropboxEmail(context, accountEmail);
                        }

                        if (dbxClientFullAccount != null) {
                            if (dropboxInfoListener != null) {
                                Activity activity = dropboxInfoListener.getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dropboxInfoListener != null) {
                                                dropboxInfoListener.dropboxInfoUpdated();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Returns the display name, or an empty string when disconnected, when the name is missing, or
     * when the account is not loaded yet; in the last case it starts a fetch whose completion
     * calls dropboxInfoUpdated, after which the caller can ask again.
     */
    public static String getUserDisplayName(Context context) {
        String displayName = "";
        if (getState(context) == STATE_CONNECTED) {
            if (dbxClientFullAccount != null) {
                Name accountName = dbxClientFullAccount.getName();
                if (accountName != null) {
                    String accountNameDisplay = accountName.getDisplayName();
                    if (accountNameDisplay != null) {
                        return accountNameDisplay;
                    }
                }
            } else {
                updateDropboxClientFullAccount(context);
            }
        }
        return displayName;
    }

    public static int getState(Context context) {
        if (getDbxClient(context) == null) {
            return STATE_DISCONNECTED;
        } else {
            return STATE_CONNECTED;
        }
    }

    public static boolean isSyncBackupsOn(Context context) {
        return LogicSyncBackups.isSyncOn(context);
    }

    public static void setSyncBackupsOn(Context context, boolean isOn) {
        LogicSyncBackups.setSyncON(context, isOn);
    }

    public static boolean isSyncDataOn(Context context) {
        return LogicSyncData.isSyncOn(context);
    }

    public static void setSyncDataOn(Context context, boolean isOn) {
        LogicSyncData.setSyncON(context, isOn);
    }

    public static Date lastSyncDate(Context context) {
        return LogicSyncData.getLastSyncDate(context);
    }

    public static void dataHasBeenChanged(Context context) {
        LogicSyncData.setNeedSendToDropbox(context, true);
    }

    /**
     * Sends only when a change was flagged, a client exists and data sync is on; this method never
     * clears the flag, and the client passed on is the one getState just ensured.
     */
    public static void checkSendData(Context context) {
        if (LogicSyncData.getNeedSendToDropbox(context) == true) {
            if (getState(context) == STATE_CONNECTED) {
                if (isSyncDataOn(context)) {
                    LogUtils.sync_data_send(context);
                    LogicSyncData.sendToDropbox(context, dbxClient);
                }
            }
        }
    }

    /**
     * Without a client, data sync that is flagged and on is switched off and an error is logged;
     * with a client, a sync starts only if data sync is on.
     */
    public static void syncData(Context context, Logger logger) {
        if (getState(context) != STATE_CONNECTED) {
            if (LogicSyncData.wasSyncFlagSet(context) && LogicSyncData.isSyncOn(context)) {
                LogUtils.sync_data_error_state_disconnected(logger);
                LogicSyncData.setSyncON(context, false);
            }
            return;
        }
        if (isSyncDataOn(context)) {
            LogUtils.sync_data_start(logger);
            LogicSyncData.sync(context, dbxClient);
        }
    }

    /**
     * Returns true when LogicSyncData accepts a stop request. Otherwise the sync keeps running,
     * the given listener is registered for its status, and false is returned; the true path
     * registers no listener.
     */
    public static boolean stopSyncData(Context context, SyncStatusListener syncDataStatusListener) {
        if (LogicSyncData.canStopSync()) {
            LogUtils.sync_data_stop(context);
            LogicSyncData.setNeedStopSync();
            Log.d("stopsyncdata", "Dbx - stopped");
            return true;
        } else {
            Log.d("stopsyncdata", "Dbx - not stopped");
            LogUtils.sync_data_continue(context);
        }
        LogicSyncData.setSyncStatusListener(syncDataStatusListener);
        return false;
    }

    public static void setSyncDataListener(SyncStatusListener syncDataStatusListener) {
        LogicSyncData.setSyncStatusListener(syncDataStatusListener);
    }

    public static void removeSyncDataListener() {
        LogicSyncData.setSyncStatusListener(null);
    }

    // BACKUPS

    public static void backupWasDeleted(final Context context, final String fileName) {
        LogicSyncBackups.backupWasDeleted(context, fileName);
    }

    public static void backupWasRestored(Context context) {
        LogicSyncData.backupWasRestored(context);
    }

    public static void dataWereReset(Context context) {
        LogicSyncData.dataWereReset(context);
    }

    public static void passwordWasChanged(Context context) {
        LogicSyncData.passwordWasChanged(context);
    }

    public static void afterPasswordWasChanged(Context context) {
        LogicSyncData.afterPasswordWasChanged(context);
    }

    /**
     * Does nothing without a client; LogicSyncBackups folds repeated calls into one worker thread.
     */
    public static void syncBackups(final Context context) {
        if (getState(context) != STATE_CONNECTED) {
            return;
        }
        LogicSyncBackups.sync(context, dbxClient);
    }

    public static void checkFirstRunAfterUpdate(final Context context) {
        LogicSyncData.checkFirstRunAfterUpdate(context);
    }

    /**
     * Returns true only when the reminder was not dismissed, no client exists, data or backup sync
     * is on, and LogicSyncData or LogicSyncBackups finds records of earlier use. Being connected,
     * or having both syncs off, dismisses the reminder until the "dbx" preferences are cleared.
     */
    public static boolean checkDropboxWasTurnedOnBeforeUpdateToApiV2(Context context) {
        boolean checkDropboxWasTurnedOnBeforeUpdateToApiV2 = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("dbx", Context.MODE_PRIVATE);
        boolean notRemindAgain = sharedPreferences.getBoolean("checkDropboxWasTurnedOnBeforeUpdateToApiV2", false);
        if (!notRemindAgain) {
            if (getState(context) == STATE_CONNECTED) {
                notRemindDropboxTurnOnAfterUpdateToApiV2(context);
            } else {
                if (!isSyncDataOn(context) && !isSyncBackupsOn(context)) {
                    notRemindDropboxTurnOnAfterUpdateToApiV2(context);
                } else {
                    checkDropboxWasTurnedOnBeforeUpdateToApiV2 = LogicSyncData.checkDropboxWasUsing(context);
                    if (!checkDropboxWasTurnedOnBeforeUpdateToApiV2) {
                        checkDropboxWasTurnedOnBeforeUpdateToApiV2 = LogicSyncBackups.checkDropboxWasUsing(context);
                    }
                }
            }
        }
        return checkDropboxWasTurnedOnBeforeUpdateToApiV2;
    }

    /**
     * commit writes synchronously, so the flag is stored before this returns.
     */
    public static void notRemindDropboxTurnOnAfterUpdateToApiV2(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dbx", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("checkDropboxWasTurnedOnBeforeUpdateToApiV2", true);
        editor.commit();
    }

    private static void saveDropboxEmail(Context context, String accountEmail) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dbx", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UserAccountEmail", accountEmail);
        editor.commit();
    }

    /**
     * Returns null until an account fetch has saved an email.
     */
    public static String getSavedDropboxEmail(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dbx", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("UserAccountEmail", null);
        return email;
    }
}
