/*
 * Drives the backup list screen through Robolectric the way a user would: clicks on views, items
 * of the latest AlertDialog, then its positive button. The tests cover creating a backup from the
 * login menu or the add button, restoring it, deleting it, taking over backups from the old shared
 * folder, reporting a missing file, and exporting and importing through a picked folder. The
 * helpers list, choose, confirm, folder and pick keep that click sequence in one place.
 * FolderProvider answers the screen's folder picker with tree Uris over plain directories under
 * its static base. Restore tests also check the fingerprint rewrite flag kept by LogicSettings.
 */
package com.veltaza.passbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.ListView;

import com.veltaza.passbook.activities.BackupList;
import com.veltaza.passbook.activities.ListData;
import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.activities.NewProfile;
import com.veltaza.passbook.objects.Category;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The BackupList screen (and the fingerprint key's rewrite flag after a restore). */
public class BackupListTest extends AppTest {
    /**
     * Master password of the profile each test creates and later logs in with.
     */
    static final String PW = "correct horse";

    @Test
    public void createAndRestoreFromLogin() {
        ActivityController<Login> login = newProfile(PW, "");
        login.get().findViewById(R.id.b_login_more).performClick();
        // Item 1 of the login's more menu leads to BackupList, which startNext then builds from
        // the started intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ActivityController<BackupList> backups = startNext(login.get(), BackupList.class);
        backups.get().findViewById(R.id.button_backup_list_add).performClick();
        assertEquals(app.getString(R.string.toast_backup_created), ShadowToast.getTextOfLatestToast());
        // The new backup must be listed at once as the only row.
        assertEquals(1, list(backups.get()).getCount());
        // The first BackupList is torn down fully, so the one reached later from the list's menu
        // is a new instance.
        backups.pause().stop().destroy();

        // After the backup: log in, add an item, and come back to the backups through the list's menu (result 489).
        ActivityController<ListData> listData = logIn(login.get(), PW);
        // Login is only stopped, not destroyed, because it is restarted after the restore to log
        // in again.
        login.pause().stop();
        DropboxSyncTest.addItem(listData, "Later", "x");
        // This item is newer than the backup, so a correct restore must drop it.
        assertEquals(1, data.category.items.size());
        listData.get().findViewById(R.id.b_list_data_more).performClick();
        // Item 3 of the list's more menu asks for the backups; returnResult hands ListData's
        // result back to Login, which then starts BackupList.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        returnResult(login.get(), listData.get());
        backups = startNext(login.get(), BackupList.class);
        // Row 0, action 0: restore of the only backup, the one made before "Later" was added.
        choose(backups.get(), 0, 0);
        confirm();
        assertEquals(app.getString(R.string.toast_backup_restored), ShadowToast.getTextOfLatestToast());
        assertTrue("the fingerprint key is to be rewritten", LogicSettings.isFingerprintNeedRewrite(app));

        login.restart().resume();
        assertNotNull(logIn(login.get(), PW));
        // Every category must be empty again, since the restored data predates the added item.
        for (Category c : data.categories) assertEquals(c.name, 0, c.items.size());
    }

    @Test
    public void restoreFromFirstStart() {
        newProfile("old password", "");
        // The backup is written directly, and then all data is wiped so the next Login finds no
        // profile.
        assertTrue(LogicBackup.createBackup(app));
        LogicBackup.resetAllData(app);

        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        // With no profile, Login starts NewProfile for a result; that intent is used to build
        // NewProfile.
        Intent intent = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        ActivityController<NewProfile> np = Robolectric.buildActivity(NewProfile.class, intent).setup();
        np.get().findViewById(R.id.button_new_profile_backup_recover).performClick();
        BackupList backups = startNext(np.get(), BackupList.class).get();
        // When the screen is reached from first start, the add button is hidden.
        assertEquals(View.GONE, backups.findViewById(R.id.button_backup_list_add).getVisibility());
        choose(backups, 0, 0);
        confirm();

        // NewProfile is paused and resumed so that it sees the restored profile on resume.
        np.pause().resume();
        assertTrue("NewProfile leaves once a profile is there", np.get().isFinishing());
        returnResult(login.get(), np.get());
        login.pause().resume();
        // The restored profile must accept the backup's password, not a new one.
        assertNotNull(logIn(login.get(), "old password"));
    }

    @Test
    public void deleteBackup() {
        newProfile(PW, "");
        BackupList backups = Robolectric.buildActivity(BackupList.class).setup().get();
        backups.findViewById(R.id.button_backup_list_add).performClick();
        // The name is read before deleting, because the row is gone afterwards.
        String name = (String) list(backups).getItemAtPosition(0);
        choose(backups, 0, 1);
        confirm();
        assertEquals(0, list(backups).getCount());
        // Deleting the row must also delete the file in the backups folder.
        assertFalse(new File(LogicBackup.getBackupsPath(app), name).exists());
        // The deleted name must appear among the colon-separated names kept under delFN in the
        // backup_lists preferences.
        assertTrue("recorded for backup sync", Arrays.asList(app.getSharedPreferences("backup_lists", 0).getString("delFN", "").split(":")).contains(name));
    }

    /** Before scoped storage, the first listing moves the old shared folder's backups into the app's own, not yet made, folder. */
    @Test
    public void olderAndroidMovesSharedFolderBackupsIn() throws Exception {
        newProfile(PW, "");
        File old = new File(Environment.getExternalStorageDirectory(), "PasswordSaver");
        old.mkdirs();
        Files.write(new File(old, "2020-01-01.db").toPath(), new byte[] {1});
        // The real SDK level is saved and put back in finally, so a failed assertion cannot leave
        // other tests running as Android P.
        int sdk = Build.VERSION.SDK_INT;
        // Android P (API 28) is the last level before scoped storage, so the screen takes the
        // older path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // The first listing shows the file found in the shared folder.
            assertEquals("2020-01-01.db", list(Robolectric.buildActivity(BackupList.class).setup().get()).getItemAtPosition(0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The file was moved, not copied: it is gone from the shared folder.
        assertFalse(new File(old, "2020-01-01.db").exists());
    }

    @Test
    public void restoreOfMissingFileIsReported() {
        newProfile(PW, "");
        BackupList backups = Robolectric.buildActivity(BackupList.class).setup().get();
        backups.findViewById(R.id.button_backup_list_add).performClick();
        // The file is removed from disk while its row stays on screen.
        new File(LogicBackup.getBackupsPath(app), (String) list(backups).getItemAtPosition(0)).delete();
        choose(backups, 0, 0);
        confirm();
        assertEquals(app.getString(R.string.toast_backup_not_found), ShadowToast.getTextOfLatestToast());
        // A failed restore must not set the fingerprint rewrite flag.
        assertFalse(LogicSettings.isFingerprintNeedRewrite(app));
    }

    /** The picked folders come from FolderProvider as tree Uris. */
    @Test
    public void exportAndImportThroughPickedFolder() throws Exception {
        // The provider is registered under AUTHORITY, so resolver calls on the picked tree Uris
        // reach it.
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        // base is static and must be set before the first query reaches the provider.
        FolderProvider.base = new File(app.getCacheDir(), "picked");

        newProfile(PW, "");
        BackupList backups = Robolectric.buildActivity(BackupList.class).setup().get();
        backups.findViewById(R.id.button_backup_list_add).performClick();
        backups.findViewById(R.id.button_backup_list_add).performClick();
        String newest = (String) list(backups).getItemAtPosition(0), older = (String) list(backups).getItemAtPosition(1);
        // The check accepts either naming: the older name with "(2)" inserted before ".db", or a
        // name that sorts after the older one. Either way the newest backup is row 0.
        assertTrue("newest first", newest.equals(older.replace(".db", "(2).db")) || newest.compareTo(older) > 0);

        // Row 0, action 3: export the newest backup alone.
        choose(backups, 0, 3);
        pick(backups, "one");
        assertEquals(app.getString(R.string.toast_backup_exported), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {newest}, folder("one").list());
        // The exported copy must have the same length as the source backup.
        assertEquals(new File(LogicBackup.getBackupsPath(app), newest).length(), new File(folder("one"), newest).length());

        // The export button exports every backup, so the folder ends up with 2 files.
        backups.findViewById(R.id.button_backup_list_export).performClick();
        pick(backups, "all");
        assertEquals(2, folder("all").list().length);

        // A .db file and a non-.db file are placed in the import folder; the count of 3 below (two
        // own backups plus one) shows that only the .db file is taken.
        Files.write(new File(folder("in"), "2001-01-01_10-00.db").toPath(), new byte[] {7});
        Files.write(new File(folder("in"), "notes.txt").toPath(), new byte[] {8});
        backups.findViewById(R.id.button_backup_list_import).performClick();
        pick(backups, "in");
        assertEquals(app.getString(R.string.toast_backup_imported), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list(backups).getCount());
        // The 2001 name sorts lowest, so it lands last: the list is ordered newest first by name.
        assertEquals("oldest last", "2001-01-01_10-00.db", list(backups).getItemAtPosition(2));
    }

    /**
     * The screen's backup ListView, shared by every test and helper here.
     */
    static ListView list(Activity backups) {
        return backups.findViewById(R.id.lv_backup_list);
    }

    /** Taps row `row` and picks `action` in its menu (0 restore, 1 delete, 2 send, 3 export). */
    static void choose(Activity backups, int row, int action) {
        // The click passes no view; both position and id are the row index.
        list(backups).performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    static void confirm() {
        // Presses the confirm dialog's positive button, then idles so the work it posts runs
        // before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Creates the folder under FolderProvider.base on demand, so pick and the assertions that read
     * it find it in place.
     */
    static File folder(String name) {
        File f = new File(FolderProvider.base, name);
        f.mkdirs();
        return f;
    }

    /** Answers the screen's ACTION_OPEN_DOCUMENT_TREE with the tree Uri of test folder `name`. */
    static void pick(Activity backups, String name) {
        // The folder must exist before the result is delivered, because the screen queries it
        // through the provider.
        folder(name);
        // The screen's latest activity-for-result must be the tree picker, or the assertion below
        // fails.
        Intent request = shadowOf(backups).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // The document id in the tree Uri is the folder's path relative to base, which is how
        // FolderProvider resolves it.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, name);
        shadowOf(backups).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** The picker's provider over folders under `base` (a document's id: its path there). Not a DocumentsProvider, whose
     *  query(Uri, String[], String, String[], String), the one ShadowContentResolver calls, is final and refuses. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Authority used both to register the provider and to build the tree Uris in pick.
         */
        static final String AUTHORITY = "com.veltaza.passbook.test.documents";
        /**
         * Static so that the test and the provider instance Robolectric creates see the same
         * directory.
         */
        static File base;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The document id is a path relative to base, such as "in" or "in/notes.txt".
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor c = new MatrixCursor(projection);
            // A Uri whose last segment is "children" lists the directory's entries; any other gets
            // one row for the document itself, marked by a null name. For tree "in", the children
            // are "in/2001-01-01_10-00.db" and "in/notes.txt".
            String[] names = uri.getLastPathSegment().equals("children") ? new File(base, id).list() : new String[] {null};
            // Sorting keeps the row order stable, whatever order File.list returns.
            Arrays.sort(names);
            for (String name : names) {
                File f = name == null ? new File(base, id) : new File(base, id + "/" + name);
                // MatrixCursor's RowBuilder.add by column name fills only columns in the
                // projection and skips the rest.
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, name == null ? id : id + "/" + name).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The method name is not checked: every call is handled as creating a document named
            // by the display name under the parent.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                new File(base, id).createNewFile();
            } catch (IOException e) {
                // call cannot throw checked exceptions, so the IOException is wrapped.
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            // The new document's Uri is returned under EXTRA_URI, built on the parent tree so
            // later opens resolve the same id.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file named by the document id, with a mode string such as "r" or "w"
            // turned into the descriptor's flags.
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * getType and the write methods below are required by ContentProvider; they return null or
         * 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
