/*
 * Keeps the local backups folder's .db files in step with the root of the Dropbox app folder. It
 * uses three name lists stored colon-joined in the private "backup_lists" preferences: names
 * downloaded, names uploaded and names deleted locally. A pass downloads remote files that are not
 * local and on neither the downloaded nor the deleted list, and removes non-local remote files on
 * the deleted list. It then uploads local files found on neither the downloaded nor the uploaded
 * list. sync runs passes on one worker thread, folds calls made meanwhile into extra passes, and
 * notifies LogicDropbox.backupSyncStatusListener when any pass downloaded something.
 */
package com.veltaza.passbook.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.veltaza.passbook.LogicBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogicSyncBackups {
    /**
     * syncNow marks a running worker; needSync, set by sync while one runs, asks that worker for
     * another pass. Both are checked under the class lock.
     */
    private static boolean syncNow;
    private static boolean needSync;

    /**
     * Appends the name to the deleted list; the next pass removes the remote copy unless a local
     * file of that name exists again. Nothing in this class removes names from this list, so old
     * names and duplicates accumulate.
     */
    public static void backupWasDeleted(final Context context, final String backupFileName) {
        SharedPreferences preferences = getPreferences(context);
        ArrayList<String> deletedFileNames = getDeletedFileNames(preferences);
        deletedFileNames.add(backupFileName);
        setDeletedFileNames(preferences, deletedFileNames);
    }

    /**
     * Backup sync counts as on until it is explicitly turned off.
     */
    public static boolean isSyncOn(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("syncON", true);
    }

    public static void setSyncON(Context context, boolean isON) {
        SharedPreferences preferences = getPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("syncON", isON);
        editor.commit();
    }

    /**
     * Reports earlier use when the first stored entry of the received, sent or deleted list is
     * non-empty, checked in that order; an unset list reads back as one empty string and so never
     * counts.
     */
    public static boolean checkDropboxWasUsing(Context context) {
        boolean checkDropboxWasUsing = false;
        SharedPreferences preferences = getPreferences(context);
        ArrayList<String> receivedFileNames = getReceivedFileNames(preferences);
        if (receivedFileNames != null) {
            if (receivedFileNames.size() > 0) {
                if (receivedFileNames.get(0).compareTo("") != 0) {
                    checkDropboxWasUsing = true;
                }
            }
        }

        if (checkDropboxWasUsing == false) {
            ArrayList<String> sendedFileNames = getSendedFileNames(preferences);
            if (sendedFileNames != null) {
                if (sendedFileNames.size() > 0) {
                    if (sendedFileNames.get(0).compareTo("") != 0) {
                        checkDropboxWasUsing = true;
                    }
                }
            }
        }

        if (checkDropboxWasUsing == false) {
            ArrayList<String> deletedFileNames = getDeletedFileNames(preferences);
            if (deletedFileNames != null) {
                if (deletedFileNames.size() > 0) {
                    if (deletedFileNames.get(0).compareTo("") != 0) {
                        checkDropboxWasUsing = true;
                    }
                }
            }
        }

        return checkDropboxWasUsing;
    }

    /**
     * If a worker is already running, this only records that another pass is needed; otherwise it
     * marks one running and starts it. The client given to a folded call is dropped, and later
     * passes reuse the first call's client.
     */
    public static synchronized void sync(final Context context, final DbxClientV2 dbxClient) {
        if (syncNow) {
            needSync = true;
            return;
        }
        syncNow = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Becomes true once any pass downloaded a file and stays true through later
                // passes, so one finish callback covers them all.
                boolean wasDirtyChanged = false;
                do {
                    // Cleared before the pass so that a request arriving during it is seen by the
                    // check below.
                    needSync = false;
                    if (syncInner(context, dbxClient) == true || wasDirtyChanged == true) {
                        wasDirtyChanged = true;
                    } else {
                        wasDirtyChanged = false;
                    }
                    // Checked and cleared under the lock that sync holds, so a new request either
                    // runs one more pass here or starts a new thread.
                    synchronized (LogicSyncBackups.class) {
                        if (!needSync) {
                            syncNow = false;
                            break;
                        }
                    }
                } while (true);

                // Only downloads trigger the callback; a run that only uploaded leaves the
                // listener silent.
                if (wasDirtyChanged == true) {
                    if (LogicDropbox.backupSyncStatusListener != null) {
                        Activity activity = LogicDropbox.backupSyncStatusListener.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the listener may be cleared between
                                    // posting and running.
                                    if (LogicDropbox.backupSyncStatusListener != null) {
                                        LogicDropbox.backupSyncStatusListener.onSyncDataFinish();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs one pass and returns true only when at least one file was downloaded. Lists are loaded
     * once, extended in memory, and written back only if they grew. If the backups folder is
     * missing and cannot be created, nothing happens and false is returned.
     */
    private static boolean syncInner(final Context context, final DbxClientV2 dbxClient) {
        boolean dirty = false;
        SharedPreferences preferences = getPreferences(context);

        ArrayList<String> receivedFileNames = getReceivedFileNames(preferences);
        ArrayList<String> sendedFileNames = getSendedFileNames(preferences);
        ArrayList<String> deletedFileNames = getDeletedFileNames(preferences);

        File curUserBackupsDirectory = new File(LogicBackup.getBackupsPath(context));
        if (curUserBackupsDirectory.exists() == true || curUserBackupsDirectory.mkdir() == true) {
            // Only names ending in .db count as local backups; the snapshot is taken before
            // downloads, so files received in this pass are not considered for upload, and they
            // are on the received list anyway.
            String[] files = curUserBackupsDirectory.list(new FilenameFilter() {
                @Override
                public boolean accept(File directory, String fileName) {
                    return fileName.endsWith(".db");
                }
            });

            List<String> localFiles = new ArrayList<String>(Arrays.asList(files));

            // receive
            try {
                // Lists only the app folder root, following the cursor until getHasMore is false;
                // a listing failure ends the receive step but the upload step still runs.
                ListFolderResult result = dbxClient.files().listFolder("");
                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        String metadataName = metadata.getName();
                        if (localFiles.contains(metadataName) == false) {
                            // A name that was received before is not downloaded again even when no
                            // local copy exists; a name on the deleted list is also removed from
                            // the server.
                            if (deletedFileNames.contains(metadataName) == true || receivedFileNames.contains(metadataName) == true) {
                                if (deletedFileNames.contains(metadataName) == true) {
                                    try {
                                        // A failed delete is ignored; the name stays on the
                                        // deleted list, so the next pass tries again.
                                        dbxClient.files().delete("/" + metadataName);
                                    } catch (Exception e) {
                                        // Can't delete file
                                    }
                                }
                            } else {
                                try {
                                    OutputStream outputStream = new FileOutputStream(LogicBackup.getBackupsPath(context) + metadataName);
                                    try {
                                        dbxClient.files().downloadBuilder("/" + metadataName).download(outputStream);
                                        outputStream.flush();
                                    } finally {
                                        outputStream.close();
                                    }

                                    dirty = true;
                                    // Recorded only after the download and close succeed.
                                    receivedFileNames.add(metadataName);
                                } catch (Exception e) {
                                    // Can't download file
                                }
                            }
                        }
                    }

                    if (!result.getHasMore()) {
                        break;
                    }
                    result = dbxClient.files().listFolderContinue(result.getCursor());
                }
            } catch (Exception e) {
                // Can't receive backup file list
            }

            // send
            boolean dirtySender = false;
            // Uploads each local backup on neither list, overwriting any remote file of that name;
            // a successful upload puts the name on the sent list, so later changes to that local
            // file are not uploaded again.
            for (String localFile : localFiles) {
                if (receivedFileNames.contains(localFile) == false && sendedFileNames.contains(localFile) == false) {
                    try {
                        File backupLocalFile = new File(LogicBackup.getBackupsPath(context) + localFile);
                        InputStream inputStream = new FileInputStream(backupLocalFile);
                        try {
                            dbxClient.files().uploadBuilder("/" + localFile).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        dirtySender = true;
                        sendedFileNames.add(localFile);
                    } catch (Exception e) {
                        // Can't upload new version file
                    }
                }
            }

            // Each list is written only when it gained names during this pass.
            if (dirty == true) {
                setReceivedFileNames(preferences, receivedFileNames);
            }
            if (dirtySender == true) {
                setSendedFileNames(preferences, sendedFileNames);
            }

        }
        return dirty;
    }

    /**
     * All three lists live in this file, separate from the "dbx" file that logout clears.
     */
    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("backup_lists", Context.MODE_PRIVATE);
        return preferences;
    }

    private static ArrayList<String> getReceivedFileNames(SharedPreferences preferences) {
        return getArrayFleNames(preferences, "recFN");
    }

    private static ArrayList<String> getSendedFileNames(SharedPreferences preferences) {
        return getArrayFleNames(preferences, "senFN");
    }

    private static ArrayList<String> getDeletedFileNames(SharedPreferences preferences) {
        return getArrayFleNames(preferences, "delFN");
    }

    private static void setReceivedFileNames(SharedPreferences preferences, ArrayList<String> fileNames) {
        setArrayFileNames(preferences, "recFN", fileNames);
    }

    private static void setSendedFileNames(SharedPreferences preferences, ArrayList<String> fileNames) {
        setArrayFileNames(preferences, "senFN", fileNames);
    }

    private static void setDeletedFileNames(SharedPreferences preferences, ArrayList<String> fileNames) {
        setArrayFileNames(preferences, "delFN", fileNames);
    }

    /**
     * Splits the stored string on colons: "a.db:b.db:" gives [a.db, b.db] because split drops
     * trailing empty strings, while an unset key gives a list holding one empty string, not an
     * empty list.
     */
    private static ArrayList<String> getArrayFleNames(SharedPreferences preferences, String listName) {
        String fileNamesInLine = preferences.getString(listName, "");
        String[] fileNamesOnLine = fileNamesInLine.split(":");

        ArrayList<String> outputFileNamesList = new ArrayList<String>(fileNamesOnLine.length);

        for (String fileName : fileNamesOnLine) {
            outputFileNamesList.add(fileName);
        }
        return outputFileNamesList;
    }

    /**
     * Writes each name followed by a colon, so [a.db, b.db] is stored as "a.db:b.db:"; commit
     * writes synchronously.
     */
    private static void setArrayFileNames(SharedPreferences preferences, String listName, ArrayList<String> fileNames) {
        String outputFileNameInProper = "";
        for (String curFileName : fileNames) {
            outputFileNameInProper += curFileName + ":";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(listName, outputFileNameInProper);
        editor.commit();
    }
}
