/*
 * Uploads this device's database as a zip to a shared Dropbox folder and merges the other devices'
 * uploads into the local database. Each device's file is named by a random UUID kept in the
 * private "sync_data" preferences. The same preferences hold the sync on/off flag, the
 * pending-upload flag, the last restore time, and per-device content hashes: the latest downloaded
 * one and the one last merged. The static flags are shared between callers and the background
 * workers; sendToDropbox and sync start a worker only when none of that kind is running, and later
 * requests make the running worker do another pass. A sync pass downloads every other device's
 * file, records a hash of its content, then merges only files whose hash changed since their last
 * successful merge, reporting progress to a SyncStatusListener.
 */
package com.veltaza.passbook.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.veltaza.passbook.LogUtils;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicBackup;
import com.veltaza.passbook.MasterPasswordLogic;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;
import com.veltaza.passbook.db.DbHelper;
import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LogicSyncData {

    /**
     * Remote folder that holds one uploaded file per device.
     */
    private static String SYNC_DROPBOX_FOLDER_NAME = "Sync";
    /**
     * Local folder under the app's files directory where the other devices' files are downloaded.
     */
    private static String SYNC_FOLDER_NAME = "Sync";

    /**
     * Used both as the local zip file name in the files directory and as the single entry name
     * inside the zip.
     */
    private static String ZIP_FILE_NAME = "tmp.db";
    /**
     * Resolved in the database directory, so it does not collide with the zip of the same name in
     * the files directory.
     */
    private static String UNZIP_FILE_NAME = "tmp.db";
    
    /**
     * Set by setNeedStopSync during a sync and read once in syncInner, after downloading and
     * before merging; cleared when the sync worker ends.
     */
    private static boolean needStopSync = false;
    /**
     * False only while syncInner is merging files into the local database.
     */
    private static boolean canStopSync = true;
    
    /**
     * True while a sync worker runs. needSync asks that worker for one more pass, and
     * lastSyncCalledTime throttles such requests.
     */
    private static boolean syncNow = false;
    private static boolean needSync = false;
    private static long lastSyncCalledTime = 0;

	/**
	 * Same pair as syncNow and needSync, for the upload worker.
	 */
	private static boolean sendNow = false;
	private static boolean needSend = false;

	/**
	 * Last percent reported, replayed to a listener that registers mid-sync; reset to 0 when a
	 * sync finishes.
	 */
	private static int rememberCompletionPercent = 0;

    /**
     * Runs once, guarded by "checkedFirstRunAfterUpdate", and only for profiles below dbVersion 3
     * that have no recorded restore. It marks the data for upload and, if Dropbox is connected,
     * turns sync off.
     */
    public static void checkFirstRunAfterUpdate(Context context) {

        if (data.profile == null) {
            return;
        }

        if (data.profile.dbVersion < 3) {

            SharedPreferences sharedPrefs = getPreferences(context);
            // maybe user use restoring of backup, in that case no need to check this flag
            if (getLastRestoredBackupTime(sharedPrefs) != 0) {
                return;
            }

            // inform other devices about the new db version only once
            boolean firstRunAfterUpdate = sharedPrefs.getBoolean("checkedFirstRunAfterUpdate", false);
            if (!firstRunAfterUpdate) {

                setNeedSendToDropbox(context, true);

                if (LogicDropbox.getState(context) == LogicDropbox.STATE_CONNECTED) {
                    if (isSyncOn(context)) {
                        // need turn off Sync, 'cause maybe it's enabled
                        setSyncON(context, false);
                    }
                }

                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putBoolean("checkedFirstRunAfterUpdate", true);
                ed.commit();
            }
        }
    }

    /**
     * Takes the presence of either temporary file, the upload zip or the unzipped copy, as a sign
     * that sync ran on this device.
     */
    public static boolean checkDropboxWasUsing(Context context) {
        String zipPath = getZipPath(context);
        File f = new File(zipPath);

        if (f.exists()) {
            return true;
        }

        zipPath = getUnZipPath(context);
        f = new File(zipPath);

        if (f.exists()) {
            return true;
        }

        return false;
    }

    public static boolean wasSyncFlagSet(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);
        String SYNC_SETTING = "syncON";
        // Tells an unset flag apart from a stored one, which isSyncOn cannot do because it
        // defaults to true.
        return sharedPrefs.contains(SYNC_SETTING);

    }

    public static boolean isSyncOn(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);
        String SYNC_SETTING = "syncON";
        // Sync counts as on until a value is stored.
        return sharedPrefs.getBoolean(SYNC_SETTING, true);
    }

    public static void setSyncON(Context context, boolean ON) {
        SharedPreferences sharedPrefs = getPreferences(context);

        SharedPreferences.Editor ed = sharedPrefs.edit();
        String SYNC_SETTING = "syncON";
        ed.putBoolean(SYNC_SETTING, ON);
        ed.commit();

        LogUtils.sync_data_turn_on_off(data.sharedLogger, ON);
    }

    // if we want to send db content to dropbox
    public static void setNeedSendToDropbox(Context context, boolean needSend) {
        SharedPreferences sharedPrefs = getPreferences(context);

        SharedPreferences.Editor ed = sharedPrefs.edit();
        String KEY = "needSend";
        ed.putBoolean(KEY, needSend);
        ed.commit();
    }

    public static boolean getNeedSendToDropbox(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);
        String KEY = "needSend";

        // Defaults to false when no upload was ever requested.
        return sharedPrefs.getBoolean(KEY, false);
    }

    public static Date getLastSyncDate(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);
        String KEY = "lastSyncDate";

        long dateLong = sharedPrefs.getLong(KEY, 0);
        // A stored 0, or a missing key, means no sync has completed, and null is returned.
        if (dateLong > 0) {
            return new Date(dateLong);
        }

        return null;
    }
    
    private static void saveLastSyncDate(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);

        SharedPreferences.Editor ed = sharedPrefs.edit();
        String KEY = "lastSyncDate";
        // Stored only after a sync pass that returned true, including the pass that found no
        // files.
        ed.putLong(KEY, (new Date()).getTime());
        ed.commit();
    }
    
    /**
     * A fresh device name makes the restored database upload as a new file. The new restore time
     * invalidates every merged hash (see getSyncedModifyTimeForDevice), so all remote files are
     * merged again. The upload is then flagged and triggered.
     */
    public static void backupWasRestored(Context context) {

        SharedPreferences sharedPrefs = getPreferences(context);

        resetCurrentDeviceName(sharedPrefs);
        setLastRestoredBackupTimeNow(context);

        setNeedSendToDropbox(context, true);
        LogicDropbox.checkSendData(context);
    }

    /**
     * Same resets as after a restore, without triggering an upload.
     */
    public static void dataWereReset(Context context) {

        SharedPreferences sharedPrefs = getPreferences(context);

        resetCurrentDeviceName(sharedPrefs);
        setLastRestoredBackupTimeNow(context);
    }

    public static void passwordWasChanged(Context context) {
        // Changing the restore time forces every remote file to be merged again on the next sync.
        setLastRestoredBackupTimeNow(context);
    }

    public static void afterPasswordWasChanged(Context context){
        LogicDropbox.checkSendData(context);
    }

    /**
     * Profiles below dbVersion 8 never upload. The method is synchronized on the class, like the
     * worker's final check, so a call made while a worker runs only sets needSend, and that worker
     * then runs one more upload.
     */
    public static synchronized void sendToDropbox(final Context context, final DbxClientV2 dbxClient){

		if (data.profile != null) {
			if (data.profile.dbVersion < 8) {
				return;
			}
		}
    	
    	if(sendNow){
    		needSend = true;
    		return;
    	}    
    	
    	sendNow = true;    	

    	new Thread(new Runnable() {
    		   public void run() {
    		      do{
    		    	  // Cleared before the pass, so a request made during the upload is seen by
    		    	  // the check below.
    		    	  needSend = false;
    		    	  sendToDropboxInner(context, dbxClient);
    		    	  // Checked and cleared under the lock that sendToDropbox holds, so a new
    		    	  // request either runs one more pass here or starts a new worker.
    		    	  synchronized (LogicSyncData.class) {
    		    		  if(!needSend){
    		    			  // there were no request to send to dropbox during sending
    		    			  // just return
    		    			  sendNow = false;
    		    			  break;
    		    		  }
    		    	  }
    		      }while(true);

    		   }
    		}).start();        
    }

    /**
     * Zips the live database file, then uploads it to /Sync/<device name>. The persisted upload
     * flag is cleared only after a successful upload. On any failure the method logs and returns,
     * leaving the flag set.
     */
    private static void sendToDropboxInner(Context context, DbxClientV2 dbxClient){
        InputStream inputStream;
        try {
            // delete old zip before creating new one
            String zipPath = getZipPath(context);
            File f = new File(zipPath);
            // Removes the previous zip so the existence check below reflects only this pass.
            if(f.exists()){
                f.delete();
            }
            boolean zipped = zipFile(LogicBackup.getDatabasePath(context), zipPath);
            if (!zipped) {
                LogUtils.syncDataEvent(context, "Can't zip db");
                return;
            }

            f = new File(zipPath);

            if (!f.exists()) {
                LogUtils.syncDataEvent(context, "Can't zip db - file doesn't exist");
                return;
            }

			inputStream = new FileInputStream(f);
			// getCurrentDeviceName creates and stores a UUID on first use, so this device always
			// uploads under the same name until a restore or reset.
			String fileName = "/" + SYNC_DROPBOX_FOLDER_NAME + "/" + getCurrentDeviceName(getPreferences(context));
			
            try {
                // OVERWRITE replaces this device's previous upload instead of creating a renamed
                // copy.
                dbxClient.files().uploadBuilder(fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            } finally {
                inputStream.close();
            }
			
			setNeedSendToDropbox(context, false);


            LogUtils.sync_data_send_finish(context);

		} catch (IOException e) {
			Log.e("dropboxSent_io", e.getLocalizedMessage());
			Log.e("dropboxSent_io", e.getMessage());
			Log.e("dropboxSent_io", e.toString());

            LogUtils.syncDataEvent(context, "Can't send data - IOException - " + e.getMessage());
		} catch (DbxException e) {
			Log.e("dropboxSent", e.getLocalizedMessage());
			Log.e("dropboxSent", e.getMessage());
			Log.e("dropboxSent", e.toString());

            LogUtils.syncDataEvent(context, "Can't send data - DbxException - " + e.getMessage());
		}
    }    
    
    public static boolean canStopSync(){
    	// False only while files are being merged, the phase that setNeedStopSync cannot
    	// interrupt.
    	return canStopSync;
    }
    
    public static void setNeedStopSync(){
    	// Only takes effect while a sync runs. The flag is read before merging starts, so a
    	// request arriving during merging does not stop it.
    	if(syncNow){
    		needStopSync = true;
    	}
    }

    /**
     * A single listener, which syncDataListenerFinish detaches after notifying it, so it must
     * register again for each sync.
     */
    public static SyncStatusListener syncDataListener;

    public static void setSyncStatusListener(SyncStatusListener listener) {
        syncDataListener = listener;

        if(listener != null) {
            // Replays the remembered percent so a screen opened mid-sync shows current progress;
            // it is 0 when no sync is running.
            listener.onSyncDataCompletionPercent(rememberCompletionPercent);
        }
    }

    /**
     * While a worker runs, a new call schedules another pass only if more than 35 seconds passed
     * since the last accepted call. For example, with calls at 0 s, 10 s and 40 s, the 10 s call
     * is dropped and the 40 s call sets needSync and moves lastSyncCalledTime to 40 s.
     */
    public static synchronized void sync(final Context context, final DbxClientV2 dbxClient){
    	
    	long now = (new Date()).getTime();
    	
    	if(syncNow){
    		long diff = now - lastSyncCalledTime;    		
    		
    		if(diff > 35 * 1000){
    			needSync = true;
    			lastSyncCalledTime = now;
    		}
    		
    		return;
    	}
    	
    	syncNow = true;
    	lastSyncCalledTime = now;

    	new Thread(new Runnable() {
    		   public void run() {
    		      do{
    		    	  // Checked on every pass, so turning sync off ends the worker before the next
    		    	  // pass.
    		    	  if(!isSyncOn(context)){


                          syncDataListenerFinish();

    		    		  syncNow = false;
    		    		  needStopSync = false;
    		    	      
    		    		  return;
    		    	  }
    		    	  
    		    	  // Cleared before the pass so a request made during syncInner triggers
    		    	  // another loop below.
    		    	  needSync = false;

    		    	  boolean synced = syncInner(context, dbxClient);

    		    	  if(synced){
    		    		  saveLastSyncDate(context);
    		    	  }

    		    	  // Checked and cleared under the lock that sync holds, as for sending.
    		    	  synchronized (LogicSyncData.class) {
    		    		  if(!needSync){
    		    			  // there were no request to sync during syncInner method
    		    			  // just return
    		    			  syncNow = false;
    		    			  needStopSync = false;
    		    			  break;
    		    		  }
    		    	  }
    		      }while(true);
    		   }    		   
    		}).start();        
    	
    	
    }
    
    /**
     * Phase one downloads every remote file except this device's own and stores a hash of its
     * content under "mt_file_<name>". Phase two compares each local file's hash with the hash at
     * its last successful merge ("smt_file_<name>") and merges the changed ones. Returns false
     * when listing fails, a new sync is pending, a stop is requested, or the profile is missing or
     * too old.
     */
    private static boolean syncInner(final Context context, final DbxClientV2 dbxClient){
		final SharedPreferences sharedPrefs = getPreferences(context);
		final String currentDevice = getCurrentDeviceName(sharedPrefs);

    	File dir = new File(getSyncPath(context));    		

    	boolean dirExists = dir.exists();
    	if (!dirExists) {
    		// Creates the local sync folder when it is missing; the sync gives up if it cannot.
    		if (!dir.mkdir()) {

				LogUtils.syncDataEvent(context, "Can't sync data - syncFolder doesn't exist");

    			return false; 
    		}    			
    	}


		try {
			ListFolderResult result = dbxClient.files().listFolder("/" + SYNC_DROPBOX_FOLDER_NAME + "/");
			// listFolder returns pages; the loop follows the cursor until getHasMore is false.
			while (true) {
				for (Metadata metadata : result.getEntries()) {

					String fileName = metadata.getName();
					String dropboxItemName = fileName;

					// Skips this device's own upload, which carries its UUID as its name.
					if(fileName.compareTo(currentDevice) == 0){
						continue;
					}

					OutputStream outputStream;

					try {
						fileName = getSyncPath(context) + fileName;

						File f = new File(fileName);
						if (f.exists()) {
							f.delete();
						}

						// The download replaces any earlier copy, because the old file was deleted
						// just above.
						outputStream = new FileOutputStream(fileName);
						try {
							dbxClient.files().downloadBuilder("/" + SYNC_DROPBOX_FOLDER_NAME + "/" + dropboxItemName).download(outputStream);
							outputStream.flush();
						} finally {
							outputStream.close();
						}

						String originalFileContent = getStringFromFile(fileName);
						// The String hash of the downloaded zip, read as text, serves as a content
						// fingerprint in the "modify time" slot. Unchanged bytes give the same
						// hash, so an unchanged file is not merged again. The int hash is widened
						// to long.
						long copiedFileHash = originalFileContent.hashCode();

						long fileModifyTime = getModifyTimeForDevice(sharedPrefs, dropboxItemName);

						if (Util.isDEBUG()) {
							Log.i("Check_COPY_File", dropboxItemName + " " + copiedFileHash + " " + fileModifyTime);
						}

						// Written only when the fingerprint changed, to avoid needless commits.
						if (copiedFileHash != fileModifyTime) {
							setModifyTimeForDevice(sharedPrefs, dropboxItemName, copiedFileHash);
						}

					} catch (Exception e) {
						// A failure on one file is logged and the remaining files are still
						// downloaded.
						Log.e("CopyDrpboxFile", e.toString());
						e.printStackTrace();

						LogUtils.syncDataEvent(context, "Can't sync data - Exception - " + e.getMessage());
					}

				}

				if (!result.getHasMore()) {
					break;
				}

				result = dbxClient.files().listFolderContinue(result.getCursor());
			}
		} catch (Exception e1) {
			// A listing failure aborts the whole pass before any merging.
			e1.printStackTrace();

			LogUtils.syncDataEvent(context, "Can't sync data - Exception (2) - " + e1.getMessage());

			syncDataListenerFinish();

			return false;
		}

		// Returning false skips saving the sync date. needSync is still set, so the worker's loop
		// starts a fresh pass.
		if(needSync){
			// a new sync was requested meanwhile
			return false;
		}
		
		// Lists every file ever downloaded into the folder, not only the ones fetched in this
		// pass.
		String[] filesInDir = dir.list();
		if(filesInDir == null || filesInDir.length == 0){

			LogUtils.syncDataEvent(context, "No files in dropbox to sync");

            syncDataListenerFinish();

			// Returns true, so the sync date is still saved.
			return true;
		}
		
		ArrayList<String> filesToSync  = new ArrayList<String>(Arrays.asList(filesInDir));
		
    	if(needStopSync){
    		// received signal from activity to stop sync

			LogUtils.syncDataEvent(context, "Stop sync");

            syncDataListenerFinish();

    		return false;
    	}

		if (data.profile == null) {

			LogUtils.syncDataEvent(context, "Cancel sync - profile is not loaded");

			syncDataListenerFinish();

			return false;
		}

		// Databases below version 8 are never merged.
		if (data.profile.dbVersion < 8) {
			syncDataListenerFinish();
			return false;
		}
		
	    // From here on, stop requests are not honoured until merging ends.
	    canStopSync = false;
	    
    	ArrayList<String> needSyncFiles = new ArrayList<String>(filesToSync.size());
    	
    	// For example, if mt_file_X and smt_file_X are both 12345, X is skipped. After X uploads
    	// new content whose hash is 67890, it differs and X is merged.
    	for (String deviceName : filesToSync) {    		
    		long dropboxLastModifyDate = getModifyTimeForDevice(sharedPrefs, deviceName);
    		long lastSyncedFileModifyDate = getSyncedModifyTimeForDevice(sharedPrefs, deviceName);

    		if (dropboxLastModifyDate != lastSyncedFileModifyDate) {
    			needSyncFiles.add(deviceName);
    		}
    	}

		if (needSyncFiles.size() > 0) {
			syncDataListenerPercent(0, needSyncFiles.size());
		}

    	for (String deviceName : needSyncFiles) {
    		try{
				boolean syncedSucceed = syncFile(context, deviceName, null, null);
				// Success records the current hash as merged. syncFile also returns true when the
				// remote profile is unreadable or its password differs, so such a file is not
				// retried until its content changes.
				if (syncedSucceed) {
					long fileModifyTime = getModifyTimeForDevice(sharedPrefs, deviceName);
					setSyncedModifyTimeForDevice(sharedPrefs, deviceName, fileModifyTime);
				}

    		} catch (Exception e) {
    			try {
    			    Log.e("SyncDropboxFile", e.toString());
    			    e.printStackTrace();
    			}catch (Exception e2) {
				}
    		}

			// Progress for 3 files goes 0% before the first, then 33% and 66%. No percent is sent
			// after the last file; finishing resets it to 0.
			int count = needSyncFiles.indexOf(deviceName);
			count++;
			if (count < needSyncFiles.size()) {
                syncDataListenerPercent(count, needSyncFiles.size());
            }
		}

	    canStopSync = true;

        syncDataListenerFinish();

    	return true;
    }

	private static void syncDataListenerPercent(int numberSynced, int numberTotal) {
		// Integer division. numberTotal is never 0 here, because callers pass the non-empty list
		// size.
		int percent = (numberSynced * 100) / numberTotal;
		rememberCompletionPercent = percent;
		SyncStatusListener listener = syncDataListener;
		if (listener != null) {
			listener.onSyncDataCompletionPercent(percent);
		}
	}

    /**
     * Resets the remembered percent, notifies the listener once, then detaches it.
     */
    private static void syncDataListenerFinish() {
        LogUtils.sync_data_finish(null);
		rememberCompletionPercent = 0;

        SyncStatusListener listener = syncDataListener;
        if(listener != null) {
            listener.onSyncDataFinish();
            syncDataListener = null;
        }
    }


    /**
     * Unzips a downloaded file into the database directory and opens it. It checks the remote
     * dbVersion and password against the local profile, then merges categories and then items.
     * Returns false on unzip failure, a newer remote dbVersion or an exception; otherwise returns
     * true.
     */
    private static boolean syncFile(Context context, String deviceName, ArrayList<Category> categories, ArrayList<Item> items) {
        String fromFile = getSyncPath(context) + deviceName;
        String toFile = getUnZipPath(context);

        File f = new File(toFile);
        // Deleting first makes the existence check below reflect this unzip, since unzipFile's
        // result is ignored.
        if(f.exists()){
            f.delete();
        }

        unzipFile(fromFile, toFile);

        f = new File(toFile);
        if(!f.exists()){

            LogUtils.syncDataEvent(context, "Can't sync with file " + deviceName + " - can't unzip it");

            return false;
        }

        // getUnZipPath places the file where Context.getDatabasePath resolves this name, so the
        // helper opens the copy just unzipped.
        DbHelper dbHelper = new DbHelper(UNZIP_FILE_NAME, context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {

            if(db == null){

                LogUtils.syncDataEvent(context, "Can't sync with file " + deviceName + " - db is null");

                return true;
            }

            Cursor cursor;

            String where = null;
            String[] whereArgs = null;
            String order = null;

            ArrayList<Item> encriptedItemsArray;
            ArrayList<Item> localEncriptedItemsArray;
            ArrayList<Category> encriptedCategoryArray;
            ArrayList<Category> localEncriptedCategoryArray;

            int dbVersion;

            // Reads the stored password and the db version from the first row of the remote "prof"
            // table.
            cursor = db.query("prof", new String[] { "pass", "dbver",}, where, whereArgs, null, null, order);
            if (cursor.getCount() == 0) {
                cursor.close();
                db.close();

                LogUtils.syncDataEvent(context, "Can't sync with file " + deviceName + " - can't read profile");

                return true;
            }

            cursor.moveToFirst();
            String passwordOtherDevice = cursor.getString(0);
            dbVersion = cursor.getInt(1);

            cursor.close();

            // data.profile is non-null here, because syncInner returns earlier when it is missing.
            if(dbVersion > data.profile.dbVersion){
                // can't sync with a dbVersion higher than the current one:
                // a higher dbVersion must not be replaced by a lower one

                db.close();

                LogUtils.syncDataEvent(context, "Can't sync with file " + deviceName + " - dbVersion is to new");

                return false;
            }

            // The passwords may come from different db versions, so both versions are passed to
            // the comparison.
            if(!MasterPasswordLogic.arePasswordsEquals(passwordOtherDevice, dbVersion, data.profile.encriptedPassword, data.profile.dbVersion)){
                db.close();

                LogUtils.syncDataEvent(context, "Can't sync with file " + deviceName + " - password is not match");

                return true;
            }

            // get categories from other device
            encriptedCategoryArray = Logic.getEncriptedCategoryArray(db);
            // get ALL local categories
            localEncriptedCategoryArray = Logic.getEncriptedCategoryArray(null);

            // categories are ordered by syncId
            int start = 0;

            // This is a forward-only two-pointer walk over both syncId-sorted lists. For example,
            // with local [A, C] and remote [B, C]: B advances start past A and stops at C, does
            // not match it, and is inserted. C then matches local C, and only its modifyDate
            // decides.
            for (Category category : encriptedCategoryArray) {

                // move to category which must be inserted
                while (start < localEncriptedCategoryArray.size()
                        && category.syncId.compareTo(localEncriptedCategoryArray.get(start).syncId) > 0) {
                    start++;
                }

                // did not find category in local database which is same as synced one by ID
                // either we reach the end of local categories
                // or category is lower by id
                if(start >= localEncriptedCategoryArray.size() || category.syncId.compareTo(localEncriptedCategoryArray.get(start).syncId) != 0 ){
                    // insert category from other device - adding to local db
                    Logic.addEncriptedCategry(category);
                    continue;
                }

                // category from other device with specific id exists in local database as well
                if(category.modifyDate > localEncriptedCategoryArray.get(start).modifyDate){
                    // category from other device was changed
                    // replace current (local) category
                    Logic.editEncriptedCategory(category);
                }
            }

            // get items from other device
            encriptedItemsArray = Logic.getEncriptedItemsArray(db, dbVersion);

            // get ALL local items
            localEncriptedItemsArray = Logic.getEncriptedItemsArray(null, data.profile.dbVersion);

            start = 0;
            // Same ordered walk as for categories, so local items must also be sorted by syncId.
            for(Item item:encriptedItemsArray){

                // move to item which must be inserted
                while (start < localEncriptedItemsArray.size()
                        && item.syncId.compareTo(localEncriptedItemsArray.get(start).syncId) > 0) {
                    start++;
                }

                // did not find item in local database which is same as synced one by ID
                // either we reach the end of local items
                // or item is lower by id
                if(start >= localEncriptedItemsArray.size() || item.syncId.compareTo(localEncriptedItemsArray.get(start).syncId) != 0 ){
                    // insert item from other device - adding to local db
                    Logic.addEncriptedItem(item);
                    continue;
                }

                // item from other device with specific id exists in local database as well
                if(item.modifyDate > localEncriptedItemsArray.get(start).modifyDate){
                    // item from other device was changed
                    // replace current (local) item
                    Logic.editEncriptedItem(item);
                }
            }

            Logic.closeDB();

        }catch (Exception e) {
            try {
                LogUtils.syncDataEvent(context, "Can't sync with file " + deviceName + " - Exception - " + e.getMessage());

                Log.e("SyncDropboxFileInner", e.toString());
                e.printStackTrace();
            }catch (Exception e2) {
            }

            // Not marked as merged, so the file is merged again on the next sync.
            if (db != null) {
                db.close();
            }
            return false;
        }

        if (db != null) {
            db.close();
        }

        return true;
    }
    
    /**
     * Writes one zip entry named ZIP_FILE_NAME holding the source bytes. try-with-resources closes
     * the zip stream first, which writes the archive's directory. Any exception returns false and
     * may leave a partial dest file.
     */
    static private boolean zipFile(String source, String dest) {
        try {
            int BUFFER = 1024;

            byte buffer[] = new byte[BUFFER];
            int count;

            try (FileInputStream fi = new FileInputStream(source);
                 FileOutputStream destStream = new FileOutputStream(dest);
                 ZipOutputStream out = new ZipOutputStream(destStream)) {

                ZipEntry entry = new ZipEntry(ZIP_FILE_NAME);
                out.putNextEntry(entry);

                // read returns -1 at end of file, which ends the loop.
                while ((count = fi.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }

                out.closeEntry();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Extracts only the first entry, whatever its name, and overwrites the destination. An archive
     * with no entries returns true without creating a file, which syncFile detects by checking
     * existence.
     */
    private static boolean unzipFile(String zipFileAtPath, String destFilePath) {
        try {
            ZipInputStream inputStream = new ZipInputStream(new FileInputStream(zipFileAtPath));
            try {

                ZipEntry zs = inputStream.getNextEntry();

                if (zs == null) {
                    return true;
                }

                boolean append = false;

                FileOutputStream outStream = new FileOutputStream(destFilePath, append);
                try {
                    int c;
                    // Copies one byte at a time through the entry stream until the entry ends.
                    while ((c = inputStream.read()) != -1) {
                        outStream.write(c);
                    }
                    inputStream.closeEntry();
                } finally {
                    outStream.close();
                }

            } finally {
                inputStream.close();
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Joins lines with "\n", so the original line endings and any trailing newline are dropped.
     * Decoding uses the default charset.
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        Boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if(firstLine){
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads the whole file as text for the content fingerprint in syncInner.
     */
    public static String getStringFromFile (String filePath) throws IOException {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }    
    

	private static long getLastRestoredBackupTime(SharedPreferences sharedPrefs) {
    	String KEY = "last_rest_bckp";
    	
		// 0 until a restore, reset or password change records a time.
		return sharedPrefs.getLong(KEY, 0);
	}
	
	/**
	 * The stored time is compared by getSyncedModifyTimeForDevice to invalidate merged hashes.
	 */
	private static void setLastRestoredBackupTimeNow(Context context){
        SharedPreferences sharedPrefs = getPreferences(context);

        SharedPreferences.Editor ed = sharedPrefs.edit();
        String KEY = "last_rest_bckp";
        ed.putLong(KEY, (new Date()).getTime());
        ed.commit();
	}	
	
    private static long getModifyTimeForDevice(SharedPreferences sharedPrefs, String deviceName){
    	String KEY = "mt_file_" + deviceName;
    	
		// Holds a content hash, not a time; 0 for a device never downloaded.
		return sharedPrefs.getLong(KEY, 0);
    }
	
    private static void setModifyTimeForDevice(SharedPreferences sharedPrefs, String deviceName, long modifyTime){

        SharedPreferences.Editor ed = sharedPrefs.edit();
        String KEY = "mt_file_" + deviceName;    	
		ed.putLong(KEY, modifyTime);
		
		ed.commit();
    }
    
    private static long getSyncedModifyTimeForDevice(SharedPreferences sharedPrefs, String deviceName){
    	
    	// сохраняем дату рестора бекапа
    	// если бекап будет рестороться - нам нужно обнулить значение
    	
    	String KEY_LAST_RESTORE_BACKUP = "smt_file_lrb_" + deviceName;
    	// For example, X is merged while no restore is recorded, so 0 is stored beside its hash. A
    	// later restore stores time T. Now 0 differs from T, 0 is returned, and X is merged again.
    	long lastRestoredBackupTime = sharedPrefs.getLong(KEY_LAST_RESTORE_BACKUP, 0);
    	long currentRestoredBackupTime = getLastRestoredBackupTime(sharedPrefs);
    	
    	if(lastRestoredBackupTime != currentRestoredBackupTime){
    		return 0;
    	}
    	
    	String KEY = "smt_file_" + deviceName;
    	
		return sharedPrefs.getLong(KEY, 0);
    }	
	
    private static void setSyncedModifyTimeForDevice(SharedPreferences sharedPrefs, String deviceName, long modifyTime){

        SharedPreferences.Editor ed = sharedPrefs.edit();
        String KEY = "smt_file_" + deviceName;    	
		// The hash and the current restore time are written in one commit, so they stay paired.
		ed.putLong(KEY, modifyTime);

    	
    	String KEY_LAST_RESTORE_BACKUP = "smt_file_lrb_" + deviceName;
    	long currentRestoredBackupTime = getLastRestoredBackupTime(sharedPrefs);
    	ed.putLong(KEY_LAST_RESTORE_BACKUP, currentRestoredBackupTime);
		
		ed.commit();
    }
    
	private static String getCurrentDeviceName(SharedPreferences sharedPrefs) {
		String KEY = "current_device_name";
		String deviceName = sharedPrefs.getString(KEY, "");

		// An empty or missing name gets a new random UUID, which is stored and used as the upload
		// file name and the skip key.
		if(deviceName.length() == 0) {
			deviceName = UUID.randomUUID().toString();

	        SharedPreferences.Editor ed = sharedPrefs.edit();
	        ed.putString(KEY, deviceName);
	        ed.commit();
		}

		return deviceName;
	}

	private static void resetCurrentDeviceName(SharedPreferences sharedPrefs) {
        SharedPreferences.Editor ed = sharedPrefs.edit();
        String KEY = "current_device_name";
        // An empty name makes the next getCurrentDeviceName call generate a new UUID.
        ed.putString(KEY, "");
        ed.commit();
	}

    private static String getZipPath(Context c) {
        return c.getFilesDir().getAbsolutePath() + "/" + ZIP_FILE_NAME;
    }

    private static String getUnZipPath(Context c) {
        return c.getDatabasePath(UNZIP_FILE_NAME).getAbsolutePath();
    }
    
    private static String getSyncPath(Context c) {
        return c.getFilesDir().getAbsolutePath() + "/" + SYNC_FOLDER_NAME + "/";
    }    

    private static SharedPreferences getPreferences(Context context) {
        // Every piece of persisted sync state lives in this one private preferences file.
        return context.getSharedPreferences("sync_data", Context.MODE_PRIVATE);
    }
    
}
