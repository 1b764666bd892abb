/*
 * Builds databases in older layouts directly with SQLiteDatabase and checks that logging in takes
 * each of them to dbver 8. The item must stay readable under the same password, and exactly one
 * backup file must be left. The second half drives MyBackupAgent's backup and restore through
 * Robolectric's backup helpers and state files in the cache dir. writeOldDatabase must run before
 * Login is built, since Login reads the profile during setup.
 */
package com.veltaza.passbook;

import static com.veltaza.passbook.ExportAndPasswordTest.addItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;

import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.objects.Item;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

/** The database upgrade and the backup agent. */
public class UpgradeAndBackupAgentTest extends AppTest {

    /** A database as version 1 (DES passwords, plain names), 2 (all V1) or 3 (with sync columns) of the app left it, with one item. */
    private void writeOldDatabase(String path, int version) {
        // The database folder may not exist yet in a fresh app sandbox.
        new File(path).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Only version 3 gets sync columns; its item table also gets syncIdCat, which points to
        // the category's sync id.
        String sync = version == 3 ? ", syncId TEXT, modDate REAL DEFAULT 0, isDel INTEGER DEFAULT 0" : "";
        db.execSQL("CREATE TABLE cat (pk INTEGER PRIMARY KEY, name TEXT, image INTEGER DEFAULT 0" + sync + ")");
        db.execSQL("CREATE TABLE item (pk INTEGER PRIMARY KEY, name TEXT, pass TEXT, descr TEXT, fkcat INTEGER NOT NULL, addDate TEXT"
                + (version == 3 ? sync + ", syncIdCat TEXT" : "") + ")");
        // Version 1 has no dbver column; versions 2 and 3 default it to 2, and version 3 raises it
        // to 3 below.
        db.execSQL("CREATE TABLE prof (pk INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pass TEXT, hint TEXT"
                + (version == 1 ? ")" : ", dbver INTEGER DEFAULT 2, changed REAL DEFAULT 0)"));
        db.execSQL("INSERT INTO prof (pk, name, pass, hint) VALUES (1, '', ?, '')",
                new Object[] {MasterPasswordLogic.encryptPassword(app, "pw", version)});
        db.execSQL("INSERT INTO cat (pk, name, image) VALUES (1, 'E-mail', 'i_mail')");
        // Version 1 keeps the name and description plain and the password in DES; versions 2 and 3
        // encrypt all three with the V1 AES. There is no login column, so the item's login comes
        // back as "".
        db.execSQL("INSERT INTO item (pk, name, pass, descr, fkcat, addDate) VALUES (1, ?, ?, ?, 1, 'Mon Jan 01 10:00:00 GMT 2018')", version == 1
                ? new Object[] {"Mail", CryptoDesMaster.encrypt("secret1", "pw"), "work"}
                : new Object[] {CryptoAesMasterV1.encrypt("Mail", "pw"), CryptoAesMasterV1.encrypt("secret1", "pw"),
                        CryptoAesMasterV1.encrypt("work", "pw")});
        if (version == 3) {
            db.execSQL("UPDATE prof SET dbver = 3");
            db.execSQL("UPDATE cat SET syncId = '5e42ddb5-4fb7-4617-be0e-cb21b35f7185'");
            db.execSQL("UPDATE item SET syncId = 'item-1', syncIdCat = '5e42ddb5-4fb7-4617-be0e-cb21b35f7185'");
        }
        // All three files get the same SQLite user version, so only the dbver column tells them
        // apart.
        db.setVersion(1);
        db.close();
    }

    private static int dbVersionIn(String path) {
        // Reads dbver from any file, backups included, without going through the app.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) android.database.DatabaseUtils.longForQuery(db, "SELECT dbver FROM prof", null);
        } finally {
            db.close();
        }
    }

    private static void assertMailItem() {
        assertEquals("E-mail", data.categories.get(0).name);
        Item item = data.categories.get(0).items.get(0);
        assertEquals("Mail", item.name);
        assertEquals("", item.login);
        assertEquals("work", item.description);
        assertEquals("secret1", CryptoAesMaster.decrypt(null, item.password, "pw"));
    }

    private void upgradesAtLogin(int version) {
        String path = LogicBackup.getDatabasePath(app);
        writeOldDatabase(path, version);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Setup loads the old profile but leaves it at its version; the upgrade happens only at
        // login.
        assertEquals(version, data.profile.dbVersion);
        assertNotNull(logIn(login, "pw"));

        assertEquals(8, data.profile.dbVersion);
        assertEquals(8, dbVersionIn(path));
        assertMailItem();
        assertTrue(MasterPasswordLogic.isPasswordValid("pw"));
        assertFalse(MasterPasswordLogic.isPasswordValid("pw2"));
        File[] backups = new File(LogicBackup.getBackupsPath(app)).listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".db"));
        // The backup is taken part way through the upgrade: at dbver 2 for versions 1 and 2, and
        // at dbver 4 for version 3.
        assertEquals(version == 3 ? 4 : 2, dbVersionIn(backups[0].getPath()));
    }

    @Test
    public void version2DatabaseIsBackedUpThenUpgradedAtLogin() {
        upgradesAtLogin(2);
    }

    @Test
    public void version1DatabaseIsUpgradedAtLoginToo() {
        upgradesAtLogin(1);
    }

    @Test
    public void version3DatabaseTakesOneBackupForItsUpgrade() {
        upgradesAtLogin(3);
    }

    private static ParcelFileDescriptor open(File f) throws IOException {
        // The state files must be writable and created when missing.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void backupAgentBacksUpChangedDataAndRestoresItOnlyWhereNoneIs() throws Exception {
        Login login = newProfile("pw", "").get();
        addItem(app, "Mail", "", "work", "secret1");
        MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
        File dir = app.getCacheDir(), s0 = new File(dir, "s0"), s1 = new File(dir, "s1"), s2 = new File(dir, "s2");
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        try (ParcelFileDescriptor o = open(s0); ParcelFileDescriptor n = open(s1)) {
            // The first backup, with an empty old state, sends a single entity keyed "db".
            agent.onBackup(o, out, n);
        }
        List<BackupDataEntity> sent = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
        assertEquals(1, sent.size());
        assertEquals("db", sent.get(0).key());
        BackupDataOutput again = BackupDataOutputFactory.newInstance();
        try (ParcelFileDescriptor o = open(s1); ParcelFileDescriptor n = open(s2)) {
            // Given the state the first run wrote, a second backup finds nothing changed and sends
            // nothing.
            agent.onBackup(o, again, n);
        }
        assertEquals(0, ((ShadowBackupDataOutput) Shadow.extract(again)).getEntities().size());

        // The reset deletes the database so that the restore has no existing file to keep.
        LogicBackup.resetAllData(app);
        File db = new File(LogicBackup.getDatabasePath(app));
        assertFalse(db.exists());
        BackupDataInput in = BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("other", "skipped")).addEntity(sent.get(0)).build();
        try (ParcelFileDescriptor n = open(new File(dir, "s3"))) {
            agent.onRestore(in, 1, n);
        }
        assertArrayEquals(sent.get(0).data(), Files.readAllBytes(db.toPath()));
        // The restore writes an 8-byte new state.
        assertEquals(8, new File(dir, "s3").length());
        try (ParcelFileDescriptor n = open(new File(dir, "s4"))) {
            // Now that a database exists, a restore with data that is not a database leaves the
            // file as it was.
            agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("db", "not a database")).build(), 1, n);
        }
        assertArrayEquals(sent.get(0).data(), Files.readAllBytes(db.toPath()));

        // The restored file logs in with the same password and holds the item.
        login = Robolectric.buildActivity(Login.class).setup().get();
        assertNotNull(logIn(login, "pw"));
        assertMailItem();
    }
}
