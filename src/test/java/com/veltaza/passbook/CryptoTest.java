/*
 * Checks item encryption end to end and the cipher helpers behind it. A saved item must be stored
 * with every text column encrypted, then shown decrypted after login. CryptoAesMaster must decrypt
 * its own values and CryptoAesMasterV1 values. Decrypting with the wrong password returns the
 * input unchanged instead of failing. The older DES and AES v1 ciphers must be deterministic for a
 * given password. MasterPasswordLogic must accept only the right password for profile versions 1,
 * 2, 7 and 8.
 */
package com.veltaza.passbook;

import static com.veltaza.passbook.ExportAndPasswordTest.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaza.passbook.activities.ListData;
import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.objects.Profile;

import org.junit.Test;

/** The item cipher, the old ciphers on the seeded generator, and the master password check. */
public class CryptoTest extends AppTest {

    @Test
    public void itemIsSavedEncryptedReloadedAndShownDecrypted() {
        Login login = newProfile("pw", "").get();
        addItem(app, "Mail", "me", "work", "secret1");
        try (Cursor c = Logic.getDbHelper().getReadableDatabase().rawQuery("SELECT name, login, descr, pass FROM item", null)) {
            c.moveToFirst();
            // All four text columns of the stored row must start with "#", so none of them is kept
            // as plain text.
            for (int i = 0; i < 4; i++) assertTrue(c.getString(i), c.getString(i).startsWith("#"));
        }
        ListData list = logIn(login, "pw").get();
        ((ListView) list.findViewById(R.id.list_list_data_1)).performItemClick(null, 0, 0);
        ListView items = list.findViewById(R.id.list_list_data_2);
        // Tapping item 0 expands it, so the row built next shows its password.
        items.performItemClick(null, 0, 0);
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Mail", ((TextView) row.findViewById(R.id.tv_row_item_name)).getText().toString());
        // The description row joins login and description with a space.
        assertEquals("me work", ((TextView) row.findViewById(R.id.tv_row_item_description)).getText().toString());
        assertEquals("secret1", ((TextView) row.findViewById(R.id.tv_row_item_password)).getText().toString());
    }

    @Test
    public void v1AndV2ValuesDecryptOnlyWithTheRightPassword() {
        String v1 = CryptoAesMasterV1.encrypt("secret", "pw");
        String v2 = CryptoAesMaster.encrypt(app, "secret", "pw");
        assertEquals("secret", CryptoAesMaster.decrypt(app, v1, "pw"));
        assertEquals("secret", CryptoAesMaster.decrypt(app, v2, "pw"));
        // With a wrong password, decrypt returns the stored value as it is, for both formats.
        assertEquals(v1, CryptoAesMaster.decrypt(app, v1, "wrong"));
        assertEquals(v2, CryptoAesMaster.decrypt(app, v2, "wrong"));
        // The current format is randomised: encrypting the same text again gives a different
        // value.
        assertNotEquals(v2, CryptoAesMaster.encrypt(app, "secret", "pw"));
        // A null input gives an empty string, and text that is not encrypted passes through
        // unchanged.
        assertEquals("", CryptoAesMaster.decrypt(app, null, "pw"));
        assertEquals("plain", CryptoAesMaster.decrypt(app, "plain", "pw"));
    }

    @Test
    public void isAesV1EncryptedItemTellsTheV1Form() {
        // Even an empty plaintext gives a value recognised as v1.
        assertTrue(CryptoAesMaster.isAesV1EncryptedItem(CryptoAesMasterV1.encrypt("", "pw")));
        assertTrue(CryptoAesMaster.isAesV1EncryptedItem(CryptoAesMasterV1.encrypt("a longer text than one block", "pw")));
        // Neither null, nor empty, nor plain text, nor hex-like strings of 6 and 32 characters,
        // nor a current-format value may pass as v1.
        for (String no : new String[] {null, "", "plain", "ABCDEF", "0123456789abcdef0123456789abcdef",
                CryptoAesMaster.encrypt(app, "secret", "pw")}) {
            assertFalse(no, CryptoAesMaster.isAesV1EncryptedItem(no));
        }
    }

    /** The key comes from the password-seeded generator: the same seed gives the same key on any machine. */
    @Test
    public void desAndAesV1RoundTripThroughTheSeededGenerator() {
        String des = CryptoDesMaster.encrypt("password", "pw");
        // For an 8-character input, the DES output is 32 uppercase hex characters.
        assertTrue(des.matches("[0-9A-F]{32}"));
        assertEquals("password", CryptoDesMaster.decrypt(des, "pw"));
        // The same text and password give the same ciphertext, and a different password gives
        // another.
        assertEquals(des, CryptoDesMaster.encrypt("password", "pw"));
        assertNotEquals(des, CryptoDesMaster.encrypt("password", "pw2"));
        assertEquals(des, CryptoDesMaster.decrypt(des, "wrong"));

        String aes = CryptoAesMasterV1.encrypt("password", "pw");
        assertEquals("password", CryptoAesMasterV1.decrypt(aes, "pw"));
        assertEquals(aes, CryptoAesMasterV1.encrypt("password", "pw"));
        assertNotEquals(aes, CryptoAesMasterV1.encrypt("password", "pw2"));
        assertEquals(aes, CryptoAesMasterV1.decrypt(aes, "wrong"));
    }

    @Test
    public void masterPasswordIsCheckedForEachProfileVersion() {
        // For each version, the stored password is encrypted in that version's form and checked
        // against the right and a wrong password.
        for (int version : new int[] {1, 2, 7, 8}) {
            data.profile = new Profile("", MasterPasswordLogic.encryptPassword(app, "pw", version), "", version);
            assertTrue("version " + version, MasterPasswordLogic.isPasswordValid("pw"));
            assertFalse("version " + version, MasterPasswordLogic.isPasswordValid("pw2"));
        }
        String first = MasterPasswordLogic.encryptPassword(app, "pw", 8);
        // Without a linked account e-mail, version 8 output differs on every call.
        assertNotEquals(first, MasterPasswordLogic.encryptPassword(app, "pw", 8));
        // Once the dbx preferences hold the account e-mail, the version 8 value has three
        // dot-separated parts and repeats exactly.
        app.getSharedPreferences("dbx", 0).edit().putString("UserAccountEmail", "me@mail.example").commit();
        String synced = MasterPasswordLogic.encryptPassword(app, "pw", 8);
        assertEquals(3, synced.split("\\.").length);
        assertEquals(synced, MasterPasswordLogic.encryptPassword(app, "pw", 8));
        data.profile = new Profile("", synced, "", 8);
        assertTrue(MasterPasswordLogic.isPasswordValid("pw"));
        // A version 7 value and a version 8 synced value of the same password must count as equal.
        assertTrue(MasterPasswordLogic.arePasswordsEquals(CryptoAesMasterV1.encrypt("password", "pw"), 7, synced, 8));
    }
}
