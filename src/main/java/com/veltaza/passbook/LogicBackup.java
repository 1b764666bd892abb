/*
 * Manages copies of the app's SQLite database file. createBackup copies the live database into a
 * backups folder under a timestamped name, recoverBackup copies a chosen backup over the live
 * file, and resetAllData deletes the live file. Every operation finds that folder through
 * getBackupsPath, which, below Android Q, first moves files from the old external-storage folder
 * into app-private storage and remembers this in a static flag and in shared preferences. The
 * export and import methods copy .db files between that folder and a user-chosen DocumentFile
 * directory through the content resolver, and sendBackupToEmail shares one backup through a
 * FileProvider URI.
 */
package com.veltaza.passbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.veltaza.passbook.db.DbHelper;
import com.veltaza.passbook.sync.LogicDropbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class LogicBackup {

    /**
     * True from Android 10 (API 29) on, and then transferFromSDCardIfNeed returns at once without
     * migrating anything.
     */
    public static boolean canStoreBackupsOnlyOnInternalStorage()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    /**
     * Returns a constant false, so getBackupsPath always takes the internal-storage branch.
     */
    public static boolean canStoreBackupsOnlyOnSDCard()
    {
        return false;
    }

    /**
     * The result ends with a separator, so callers append a bare file name. Every call runs the
     * migration check, but after the first call the static flag makes that check cheap.
     */
    public static String getBackupsPath(Context context)
    {
        if (canStoreBackupsOnlyOnSDCard()) {
            return Environment.getExternalStorageDirectory() + "/PasswordSaver/";
        }
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "Backups" + File.separator;
        transferFromSDCardIfNeed(context, path);
        return path;
    }

    public static String getDatabasePath(Context context)
    {
        return context.getDatabasePath(DbHelper.DATABASE_NAME).getAbsolutePath();
    }

    /**
     * Cuts the database file name off the end of its absolute path and keeps the trailing
     * separator. For example, "/x/databases/n.db" minus "n.db" (4 chars) gives "/x/databases/".
     */
    public static String getDatabaseFolderPath(Context context)
    {
        String db = context.getDatabasePath(DbHelper.DATABASE_NAME).getAbsolutePath();
        return db.substring(0, db.length()-DbHelper.DATABASE_NAME.length());
    }

    // 0 - success, 1 - backup not found, 2 - copy failed
    public static int recoverBackup(Context context, String backup)
    {
        // backup is a bare file name inside the backups folder. If that file is missing, the
        // method returns 1 before the live database is touched.
        File inFile = new File(getBackupsPath(context) + backup);
        if(!inFile.exists())
            return 1;
        File outFile = new File(getDatabasePath(context));
        try
        {
            // This call comes before the copy, so it has already run even if the copy then fails
            // and 2 is returned.
            LogicUpdateDB.setCurrentVersionMayBe_1(context);
            FileInputStream in = new FileInputStream(inFile);
            // Opening FileOutputStream truncates the live database file, and the backup is then
            // written over it in place.
            FileOutputStream out = new FileOutputStream(outFile);

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        }
        catch(Exception e)
        {
            // Any exception, including one thrown while opening either stream, becomes 2, and the
            // notifications below are skipped.
            return 2;
        }

        // These lines are reached only after a complete copy, and they tell the Dropbox and crypto
        // logic that the database was replaced.
        LogicDropbox.backupWasRestored(context);
        CryptoUtils.onBackupRestored(context);
        return 0;
    }

    public static boolean createBackup(Context context)
    {
        return createBackup(context, false);
    }

    public static boolean createBackup(Context context, boolean quietMode)
    {
        String src = getDatabasePath(context);
        File srcFile = new File(src);
        // If there is no live database file (for example after resetAllData), there is nothing to
        // back up and the method returns false.
        if(!srcFile.exists())
            return false;
        // Names have minute precision, so two backups in the same minute would clash. If the name
        // ending "_14-05.db" exists, the loop tries "(2)", "(3)" and so on. With both the base
        // name and "(2)" present, it stops at i=3 and uses "...(3).db".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
        Date date = new Date();
        String dstName;
        if(new File(getBackupsPath(context) + sdf.format(date) + ".db").exists())
        {
            int i = 2;
            while(true)
            {
                if(new File(getBackupsPath(context) + sdf.format(date) + "(" + i + ").db").exists())
                {
                    i++;
                }
                else
                {
                    break;
                }
            }
            dstName = sdf.format(date) + "(" + i + ").db";
        }
        else
        {
            dstName = sdf.format(date) + ".db";
        }

        // The folder is created on demand so that the first backup has somewhere to go.
        File dstFolder = new File(getBackupsPath(context));
        if(!dstFolder.exists())
        {
            dstFolder.mkdirs();
        }

        try
        {
            FileInputStream in = new FileInputStream(srcFile);
            File dstFile = new File(getBackupsPath(context) + dstName);
            FileOutputStream out = new FileOutputStream(dstFile);

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        }
        catch(Exception e)
        {
            // On failure the method returns false, and the caller decides whether to report it.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void resetAllData(Context context)
    {
        // The database is closed before its file is deleted so that no open connection still
        // refers to it. After deletion, data.profile is set to null.
        Logic.closeDB();
        LogicDropbox.dataWereReset(context);
        File dbFile = new File(getDatabasePath(context));
        if(dbFile.exists())
        {
            dbFile.delete();
        }

        data.profile = null;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Only the bytes actually read are written, so a
     * short last chunk is not padded. Neither stream is closed here; callers close both.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    public static void sendBackupToEmail(Activity activity, Logger logger, String backup)
    {
        // getUriForFile throws IllegalArgumentException if the file is not under a path configured
        // for this authority.
        Uri uri = FileProvider.getUriForFile(activity, "com.veltaza.passbook.provider", new File(getBackupsPath(activity)+backup) );

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " + activity.getString(R.string.title_backup));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app chosen by the user read the content URI it receives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    /**
     * A match needs an exact, case-sensitive name: compareTo must equal 0.
     */
    private static boolean fileExists(DocumentFile list[], String filename)
    {
        for( DocumentFile f : list ) {
            if( f.getName().compareTo(filename) == 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a file with the same name already exists in dir, the method returns success and leaves
     * that file unchanged.
     */
    public static boolean exportFileToSDCard(Context context, Logger logger, DocumentFile dir, String backup)
    {
        if( dir == null ) {
            return false;
        }

        String path = getBackupsPath(context);

        DocumentFile f[] = dir.listFiles();
        try {
            if( fileExists(f, backup) ) {
                return true;
            }

            DocumentFile newFile = dir.createFile("application/x-sqlite3", backup);
            OutputStream out = context.getContentResolver().openOutputStream(newFile.getUri());
            FileInputStream in = new FileInputStream(path + File.separator + backup);
            copyFile(in, out);
            in.close();
            out.close();
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Copies each local .db backup that dir does not already hold. The listing of dir is taken
     * once, before the loop. The first failure returns false, and files copied before it stay in
     * dir.
     */
    public static boolean exportToSDCard(Context context, Logger logger, DocumentFile dir)
    {
        if( dir == null ) {
            return false;
        }

        String path = getBackupsPath(context);
        String[] filelist = new File(path).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".db");
            }
        });
        // File.list returns null when the folder is missing or cannot be read.
        if( filelist == null ) { return false; }

        DocumentFile f[] = dir.listFiles();
        for( String backup : filelist ) {
            try {
                if( !fileExists(f, backup) ) {
                    DocumentFile newFile = dir.createFile("application/x-sqlite3", backup);
                    OutputStream out = context.getContentResolver().openOutputStream(newFile.getUri());
                    FileInputStream in = new FileInputStream(path + File.separator + backup);
                    copyFile(in, out);
                    in.close();
                    out.close();
                }
            }
            catch(Exception e)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a constant true whatever the context.
     */
    public static boolean haveSDCardAccess(Context context)
    {
        return true;
    }

    /**
     * Copies every non-directory entry whose name ends in ".db" into the backups folder. A local
     * backup with the same name is overwritten, because FileOutputStream truncates it. The first
     * failure returns false, and files copied before it stay.
     */
    public static boolean importFromSDCard(Context context, Logger logger, DocumentFile dir)
    {
        if( dir == null ) {
            return false;
        }

        String path = getBackupsPath(context);
        new File(path).mkdirs();

        DocumentFile f[] = dir.listFiles();
        for( DocumentFile docFile : f ) {
            if( !docFile.isDirectory() ) {
                String name = docFile.getName();
                // Names shorter than 3 chars cannot end in ".db", and this check also keeps
                // substring in range. For "a.db" the last three chars are ".db".
                if( name.length() >= 3 ) {
                    name = name.substring(name.length() - 3, name.length());
                    if ((name.compareTo(".db")) == 0) {
                        try {
                            File file = new File(path + File.separator + docFile.getName());
                            FileOutputStream out = new FileOutputStream(file);
                            InputStream in = context.getContentResolver().openInputStream(docFile.getUri());
                            copyFile(in, out);
                            in.close();
                            out.close();
                        }
                        catch (Exception e)
                        {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Caches the stored preference for this process, so repeated getBackupsPath calls skip reading
     * preferences once migration is known to be done.
     */
    private static boolean alreadyTransferredFromSDCard = false;
    private static void transferFromSDCardIfNeed(Context context, String newPath)
    {
        if( canStoreBackupsOnlyOnInternalStorage() ) {
            return;
        }

        if( canStoreBackupsOnlyOnSDCard() ) {
            return;
        }

        if( alreadyTransferredFromSDCard ) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("bckp", Context.MODE_PRIVATE);
        alreadyTransferredFromSDCard = prefs.getBoolean("from_sd_card_transferred", false);
        if( alreadyTransferredFromSDCard ) {
            return;
        }
        LogUtils.customText(context, "Start transfer backups from sd-card");

        SharedPreferences.Editor editor = prefs.edit();

        String oldPath = Environment.getExternalStorageDirectory() + "/PasswordSaver/";
        File oldFolder = new File(oldPath);
        // If the old folder neither exists nor can be created, the migration is marked done, so it
        // is never tried again.
        if( !oldFolder.exists() && !oldFolder.mkdir() ) {
            LogUtils.customText(context, "Don't transfer backups from sd-card: no access");
            editor.putBoolean("from_sd_card_transferred", true);
            editor.apply();
            return;
        }

        // list returns null on an I/O error. That case is also marked done.
        String[] filenames = oldFolder.list();
        if( filenames == null ) {
            LogUtils.customText(context, "Don't transfer backups from sd-card: no access (2)");
            editor.putBoolean("from_sd_card_transferred", true);
            editor.apply();
            return;
        }

        // The new folder may not exist yet on its first use.
        new File(newPath).mkdirs();

        // Each file is copied, and the old copy is deleted only after the copy succeeds. A failed
        // file is logged and skipped. The done flag is still set at the end, so failed files are
        // not retried.
        for( String filename : filenames ) {
            File oldFile = new File(oldPath+filename);
            File newFile = new File(newPath+filename);
            try {
                // try-with-resources closes both streams even when the copy throws.
                try( InputStream in = new FileInputStream(oldFile);
                     OutputStream out = new FileOutputStream(newFile) ) {
                    copyFile(in, out);
                }
                LogUtils.customText(context, "Backup transferred from sd-card: " + filename );
                if( !oldFile.delete() ) {
                    LogUtils.customText(context, "Can't delete backup from sd-card");
                }
            }
            catch( FileNotFoundException e ) {
                e.printStackTrace();
                LogUtils.customText(context, "Can't transfer backup from sd-card: " + filename);
            }
            catch( IOException e ) {
                e.printStackTrace();
                LogUtils.customText(context, "Can't transfer backup from sd-card: " + filename );
            }
        }

        editor.putBoolean("from_sd_card_transferred", true);
        editor.apply();
        LogUtils.customText(context, "Backups from sd-card has been transferred");
    }
}
