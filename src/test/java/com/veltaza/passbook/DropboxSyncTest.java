/*
 * Tests Dropbox linking, data sync between two devices and backup sync against StandInServer,
 * whose account files are local Files reached through StandInServer.file. Sync work runs off the
 * main thread, so each step ends with await polling until the sendNow or syncNow flag, read by
 * reflection through flag, turns false. A second device is simulated by newDevice, which wipes the
 * app's state but leaves the server files. deviceFile writes another device's upload straight into
 * /Sync. link drives the sign-in flow from SyncView and is the first step of every sync test.
 */
package com.veltaza.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.StandInServer;
import com.dropbox.core.android.AuthActivity;
import com.veltaza.passbook.activities.BackupList;
import com.veltaza.passbook.activities.EditItemPro;
import com.veltaza.passbook.activities.ListData;
import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.activities.SettingsList;
import com.veltaza.passbook.activities.SyncStatusView;
import com.veltaza.passbook.activities.SyncView;
import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;
import com.veltaza.passbook.sync.LogicDropbox;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dropbox link, data sync between two devices and backup sync, on the folder-backed stand-in. */
public class DropboxSyncTest extends AppTest {
    static final String PW = "correct horse";
    /**
     * Class names passed to flag, which reads their boolean fields by name.
     */
    static final String SYNC = "com.veltaza.passbook.sync.LogicSyncData", BACKUPS = "com.veltaza.passbook.sync.LogicSyncBackups";

    @Test
    public void linkAndUnlinkThroughSyncView() {
        ActivityController<SettingsList> settings = Robolectric.buildActivity(SettingsList.class).setup();
        settings.get().findViewById(R.id.settings_dropbox_1_rl).performClick();
        ActivityController<SyncView> sv = startNext(settings.get(), SyncView.class);
        link(sv);
        // After linking, the button offers unlinking, and the token saved under access_token must
        // be one the server accepts.
        assertEquals(app.getString(R.string.button_unlink_from_dropbox), text(sv.get(), R.id.button_sync_view_dropbox));
        String token = app.getSharedPreferences("dbx", 0).getString("access_token", null);
        assertTrue(StandInServer.accepts(token));

        // A second click on the same button unlinks the account.
        sv.get().findViewById(R.id.button_sync_view_dropbox).performClick();
        assertEquals(app.getString(R.string.button_link_to_dropbox), text(sv.get(), R.id.button_sync_view_dropbox));
        assertEquals(app.getString(R.string.tv_sync_description_1), text(sv.get(), R.id.tv_sync_view_description_1));
        assertFalse(sv.get().findViewById(R.id.checkBox_sync_view_data).isEnabled());
        assertFalse("the token is revoked", StandInServer.accepts(token));
        assertEquals(LogicDropbox.STATE_DISCONNECTED, LogicDropbox.getState(app));
    }

    @Test
    public void twoDevicesMergeData() throws Exception {
        // Device A: profile, link, log in (the password is salted with the account's e-mail), add an item, leave the list.
        ActivityController<Login> login = newProfile(PW, "");
        link(Robolectric.buildActivity(SyncView.class).setup());
        ActivityController<ListData> list = logIn(login.get(), PW);
        addItem(list, "Mail", "s3cret");
        list.pause().stop();
        // Stopping the list triggers the upload; sendNow turning false marks it done.
        await("upload", () -> !flag(SYNC, "sendNow"));
        String deviceA = app.getSharedPreferences("sync_data", 0).getString("current_device_name", "");
        // Each device uploads to /Sync/ under the name kept as current_device_name in the
        // sync_data preferences.
        assertTrue(StandInServer.file("/Sync/" + deviceA).isFile());
        list.destroy();

        // Device B: same account and master password; data sync stays off until B has logged in after linking.
        newDevice();
        // Device B uses the same master password, because another device's file with another
        // password is skipped.
        login = newProfile(PW, "");
        ActivityController<SyncView> sv = Robolectric.buildActivity(SyncView.class).setup();
        link(sv);
        sv.get().findViewById(R.id.checkBox_sync_view_data).performClick();
        sv.pause().stop().destroy();
        list = logIn(login.get(), PW);
        // Synchronization from the list's menu: sync is off, so SyncView opens; B turns it on and comes back.
        list.get().findViewById(R.id.b_list_data_more).performClick();
        // Item 1 of the list's more menu is synchronization.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        list.pause().stop();
        sv = startNext(list.get(), SyncView.class);
        sv.get().findViewById(R.id.checkBox_sync_view_data).performClick();
        sv.pause().stop().destroy();
        list.restart().resume();
        // The merged data is read only after syncNow clears.
        await("sync", () -> !flag(SYNC, "syncNow"));
        // Now that sync is on, the menu's synchronization shows its status: the account and the sync just made.
        list.get().findViewById(R.id.b_list_data_more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity status = startNext(list.get(), SyncStatusView.class).get();
        assertEquals(StandInServer.displayName(), text(status, R.id.tv_sync_status_user));
        assertEquals(app.getString(R.string.tv_last_synchronization_now), text(status, R.id.tv_sync_status_date));

        ListView cats = list.get().findViewById(R.id.list_list_data_1), items = list.get().findViewById(R.id.list_list_data_2);
        cats.performItemClick(null, 0, 0);
        // Device A's item has arrived in B's first category.
        assertEquals(1, data.category.items.size());
        items.performItemClick(null, 0, 0);
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Mail", text(row, R.id.tv_row_item_name));
        assertEquals("s3cret", text(row, R.id.tv_row_item_password));

        // Back after the sync: collapse the row, back to the categories, then leave.
        pressBack(list.get());
        pressBack(list.get());
        assertFalse(list.get().isFinishing());
        assertEquals(null, data.category);
        // The third Back, with no row open and no category chosen, finishes the list.
        pressBack(list.get());
        assertTrue(list.get().isFinishing());
    }

    /** The Back key, down and up, as a device dispatches it. */
    static void pressBack(Activity a) {
        // Both key events are sent, so the activity sees a complete press whichever of the two it
        // acts on.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void backupSyncBothWays() throws Exception {
        newProfile(PW, "");
        link(Robolectric.buildActivity(SyncView.class).setup());
        BackupList backups = Robolectric.buildActivity(BackupList.class).setup().get();
        backups.findViewById(R.id.button_backup_list_add).performClick();
        String name = (String) ((ListView) backups.findViewById(R.id.lv_backup_list)).getItemAtPosition(0);
        // The wait covers both the file appearing at the account root and the sync flag clearing.
        await("backup upload", () -> StandInServer.file("/" + name).isFile() && !flag(BACKUPS, "syncNow"));

        newDevice();
        link(Robolectric.buildActivity(SyncView.class).setup());
        ListView listB = Robolectric.buildActivity(BackupList.class).setup().get().findViewById(R.id.lv_backup_list);
        // The count is polled because the download lands asynchronously; await idles the main
        // looper so the adapter can update.
        await("backup download", () -> listB.getCount() == 1 && !flag(BACKUPS, "syncNow"));
        assertEquals(name, listB.getItemAtPosition(0));
    }

    @Test
    public void revokedTokenFailsCallsAndKeepsLocalData() throws Exception {
        ActivityController<Login> login = newProfile(PW, "");
        link(Robolectric.buildActivity(SyncView.class).setup());
        ActivityController<ListData> list = logIn(login.get(), PW);
        addItem(list, "Bank", "pin");
        // The token is revoked after login, so every later call to the server is refused.
        StandInServer.revokeToken(app.getSharedPreferences("dbx", 0).getString("access_token", null));

        list.pause().stop();
        await("upload try", () -> !flag(SYNC, "sendNow"));
        // A data sync is started explicitly after the revocation.
        LogicDropbox.syncData(app, data.sharedLogger);
        await("sync try", () -> !flag(SYNC, "syncNow"));
        // No last sync date may be recorded when the listing failed.
        assertEquals("a failed listing is not a sync", null, com.veltaza.passbook.sync.LogicSyncData.getLastSyncDate(app));
        try {
            LogicDropbox.getDbxClient(app).files().listFolder("");
            fail("a revoked token is refused");
        } catch (DbxException expected) {
        }
        // Nothing was uploaded: the /Sync folder does not exist on the server.
        assertFalse(StandInServer.file("/Sync").exists());
        assertTrue("the change is still to be sent", com.veltaza.passbook.sync.LogicSyncData.getNeedSendToDropbox(app));
        // Reloading from the database proves the local item survived and still decrypts with the
        // password.
        Logic.loadData(app);
        Item item = data.categories.get(0).items.get(0);
        assertEquals("Bank", item.name);
        assertEquals("pin", CryptoAesMaster.decrypt(app, item.password, PW));
    }

    /** Records of another device's file are merged by syncId: newer ones replace, older ones stay, new ones are added;
     *  a file with another master password is skipped for good, one of a newer database version until this one catches up. */
    @Test
    public void mergeRulesBySyncIdAndModifyDate() throws Exception {
        ActivityController<Login> login = newProfile(PW, "");
        link(Robolectric.buildActivity(SyncView.class).setup());
        logIn(login.get(), PW);
        Category cat = data.categories.get(0);
        // Local items use syncId "x" with date 1000 and "y" with date 3000; the remote dates below
        // are chosen against these.
        Logic.addItem(app, new Item(0, "X local", "", "", "", cat.syncId, "", "x", 1000, false, cat, app));
        Logic.addItem(app, new Item(0, "Y local", "", "", "", cat.syncId, "", "y", 3000, false, cat, app));
        // The database is closed so its file can be copied for the fake device files.
        Logic.closeDB();
        File local = new File(LogicBackup.getDatabasePath(app));

        // "other": X is newer there (2000 over 1000) and replaces; Y is older (2000 under 3000)
        // and stays; Z is new and is added; the category's huge modDate makes its rename win.
        deviceFile(local, "other", db -> {
            db.execSQL("UPDATE item SET name=?, modDate=2000 WHERE syncId='x'", new Object[] {enc("X remote")});
            db.execSQL("UPDATE item SET name=?, modDate=2000 WHERE syncId='y'", new Object[] {enc("Y remote")});
            // Z copies the other columns from the x row and gets syncId 'z'.
            db.execSQL("INSERT INTO item (name, login, descr, pass, syncIdCat, addDate, syncId, modDate, isDel, fkcat) "
                    + "SELECT ?, login, descr, pass, syncIdCat, addDate, 'z', 2000, 0, 0 FROM item WHERE syncId='x'", new Object[] {enc("Z remote")});
            db.execSQL("UPDATE cat SET name='Renamed', modDate=? WHERE syncId=?", new Object[] {Long.MAX_VALUE / 2, cat.syncId});
        });
        // "stranger" has another stored password, so its Y at 9000, which would otherwise win,
        // must be ignored.
        deviceFile(local, "stranger", db -> {
            db.execSQL("UPDATE prof SET pass='a.b.c'");
            db.execSQL("UPDATE item SET name=?, modDate=9000 WHERE syncId='y'", new Object[] {enc("W")});
        });
        // "newer" claims database version 9, so its Y at 9000 must not be applied yet.
        deviceFile(local, "newer", db -> {
            db.execSQL("UPDATE prof SET dbver=9");
            db.execSQL("UPDATE item SET name=?, modDate=9000 WHERE syncId='y'", new Object[] {enc("V")});
        });
        LogicDropbox.syncData(app, data.sharedLogger);
        await("sync", () -> !flag(SYNC, "syncNow"));

        Logic.loadData(app);
        List<String> names = new ArrayList<String>();
        for (Item item : data.categories.get(0).items) names.add(item.name);
        // Sorting makes the comparison independent of load order.
        names.sort(null);
        assertEquals(List.of("X remote", "Y local", "Z remote"), names);
        assertEquals("Renamed", data.categories.get(0).name);
        SharedPreferences prefs = app.getSharedPreferences("sync_data", 0);
        // The defaults differ (0 and 1), so equality shows both keys were written: the stranger's
        // file counts as handled.
        assertEquals("another password: done", prefs.getLong("mt_file_stranger", 0), prefs.getLong("smt_file_stranger", 1));
        // The newer-version file has no handled time, so a later sync tries it again.
        assertEquals("newer version: to be retried", 0, prefs.getLong("smt_file_newer", 0));
    }

    /** Backup sync keeps name lists: received and sent files go once, a deleted one is removed from the account,
     *  and the account's listing is read page by page. */
    @Test
    public void backupSyncNameLists() throws Exception {
        link(Robolectric.buildActivity(SyncView.class).setup());
        File folder = new File(LogicBackup.getBackupsPath(app));
        folder.mkdirs();
        Files.write(new File(folder, "mine.db").toPath(), new byte[] {1});
        // Six files are put on the server besides the local mine.db; the first sync must bring all
        // six down and send mine.db up.
        for (int i = 1; i <= 6; i++) {
            Files.write(StandInServer.file("/r" + i + ".db").toPath(), new byte[] {(byte) i});
        }
        LogicDropbox.syncBackups(app);
        await("first sync", () -> !flag(BACKUPS, "syncNow"));
        for (int i = 1; i <= 6; i++) assertTrue("r" + i, new File(folder, "r" + i + ".db").isFile());
        assertTrue(StandInServer.file("/mine.db").isFile());

        // r1 is deleted locally and reported, r2 deleted locally without report, and mine.db
        // deleted only on the server.
        new File(folder, "r1.db").delete();
        LogicDropbox.backupWasDeleted(app, "r1.db");
        new File(folder, "r2.db").delete();
        StandInServer.file("/mine.db").delete();
        LogicDropbox.syncBackups(app);
        await("second sync", () -> !flag(BACKUPS, "syncNow"));
        assertFalse("deleted here: deleted there", StandInServer.file("/r1.db").exists());
        assertFalse(new File(folder, "r1.db").exists());
        assertFalse("received once: not fetched again", new File(folder, "r2.db").exists());
        assertFalse("sent once: not sent again", StandInServer.file("/mine.db").exists());
    }

    /** Another device's upload: a copy of `db` changed by `change`, zipped into /Sync/<name>. */
    static void deviceFile(File db, String name, Consumer<SQLiteDatabase> change) throws Exception {
        // The copy sits next to the database as <name>.copy and replaces any copy left from an
        // earlier call.
        File copy = new File(db.getParentFile(), name + ".copy");
        Files.copy(db.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase other = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The change runs on the copy, leaving this device's database untouched.
        change.accept(other);
        other.close();
        File target = StandInServer.file("/Sync/" + name);
        target.getParentFile().mkdirs();
        // The upload is a zip with one entry, tmp.db, holding the changed database.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            zip.putNextEntry(new ZipEntry("tmp.db"));
            zip.write(Files.readAllBytes(copy.toPath()));
        }
    }

    /**
     * Remote values are encrypted with PW, the profile's password, so the merge can read them.
     */
    String enc(String s) {
        return CryptoAesMaster.encrypt(app, s, PW);
    }

    /** Links the stand-in account from a shown SyncView: the button, the sign-in screen, back to SyncView. */
    void link(ActivityController<SyncView> sv) {
        // The click may start the sign-in screen later, so started activities are polled, skipping
        // any that are not AuthActivity.
        sv.get().findViewById(R.id.button_sync_view_dropbox).performClick();
        Intent[] signIn = new Intent[1];
        await("sign-in screen", () -> {
            for (Intent i; signIn[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(AuthActivity.class.getName())) signIn[0] = i;
            }
            return signIn[0] != null;
        });
        // Building AuthActivity from that intent completes sign-in against the server.
        Robolectric.buildActivity(AuthActivity.class, signIn[0]).setup();
        // SyncView is paused and resumed so it reads the new link on resume; the wait then ends
        // once the account name is shown.
        sv.pause().resume();
        await("account name", () -> StandInServer.displayName().equals(text(sv.get(), R.id.tv_sync_view_description_1)));
    }

    /** In ListData's first category: the add row, EditItemPro with a name and a password, done. */
    static void addItem(ActivityController<ListData> list, String name, String password) {
        ListView cats = list.get().findViewById(R.id.list_list_data_1), items = list.get().findViewById(R.id.list_list_data_2);
        cats.performItemClick(null, 0, 0);
        // The position equal to the item count is the add row after the last item.
        items.performItemClick(null, data.category.items.size(), 0);
        Activity edit = startNext(list.get(), EditItemPro.class).get();
        ((EditText) edit.findViewById(R.id.edit_edit_item_name)).setText(name);
        ((EditText) edit.findViewById(R.id.edit_edit_item_password)).setText(password);
        ((Button) edit.findViewById(R.id.button_edit_item_done)).performClick();
        // EditItemPro's result is handed back to the list so it saves the item.
        returnResult(list.get(), edit);
    }

    /** Another device: the app's static state, database, files and preferences as on a new install (the stand-in folder stays). */
    void newDevice() throws Exception {
        // Static state is reset before the files go, so nothing in memory survives the simulated
        // reinstall.
        resetAppState();
        app.deleteDatabase(com.veltaza.passbook.db.DbHelper.DATABASE_NAME);
        deleteAll(app.getFilesDir());
        // Preference files are found on disk and cleared through the API, so any in-memory
        // SharedPreferences are emptied too; list() gives null when the folder does not exist.
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String p : prefs == null ? new String[0] : prefs) {
            app.getSharedPreferences(p.replace(".xml", ""), 0).edit().clear().commit();
        }
    }

    /**
     * Depth first: children go before their parent, since a non-empty directory cannot be deleted.
     */
    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    static boolean flag(String cls, String name) {
        try {
            // Reflection failures become AssertionError, so the test fails with the cause
            // attached.
            return (Boolean) get(cls, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Polls `done`, idling the main looper between tries, for up to 10 s. */
    static void await(String what, BooleanSupplier done) {
        // Deadline 10000 ms from now; the condition is checked before each idle, and the 10 ms
        // sleep gives background threads time to run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs any main-thread work posted when the condition came true.
        idle();
    }
}
