/*
 * Drives Login, ListData and ChangePassword through Robolectric to check the mail export of stored
 * items and the change of the master password. The static helpers are shared with the other test
 * classes. addItem encrypts under data.profile.password, so a profile must exist first, for
 * example from newProfile. Each test calls forgetStarted before clicking, so that sentText and
 * startNext read the intent that the click produced and not one queued while the profile was being
 * created.
 */
package com.veltaza.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.MutableLiveData;

import com.veltaza.passbook.activities.ChangePassword;
import com.veltaza.passbook.activities.ListData;
import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.inapp.BillingDataSource;
import com.veltaza.passbook.objects.Item;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Export and the master password change. */
public class ExportAndPasswordTest extends AppTest {
    /**
     * Sync id of the category that addItem files items under; the export prints these items under
     * "E-mail:", and the version-3 database in the upgrade test gives its E-mail category this
     * same id.
     */
    static final String EMAIL_CATEGORY = "5e42ddb5-4fb7-4617-be0e-cb21b35f7185";

    /** Stores an item in the E-mail category under the profile's password, as EditItemPro does. */
    static void addItem(Context c, String name, String login, String descr, String password) {
        // Only the password is encrypted here, with the profile's password as key; the remaining
        // fields are id 0, the category sync id, the add date as text, a fresh sync id, the modify
        // time in milliseconds and not deleted.
        Logic.addItem(c, new Item(0, name, login, descr, CryptoAesMaster.encrypt(c, password, data.profile.password),
                EMAIL_CATEGORY, new Date().toString(), Util.generateUUID(), new Date().getTime(), false));
    }

    /** Test-only: the billing stand-in reports product `sku` bought (its pending unpaid answers first). */
    static void setPaid(android.app.Application app, String sku) {
        // Running queued work first lets the unpaid answers arrive before true is set; set
        // earlier, true would be overwritten by them. The cast relies on isPurchased handing back
        // a MutableLiveData.
        idle();
        ((MutableLiveData<Boolean>) BillingDataSource.getInstance(app, null, null, null).isPurchased(sku)).setValue(true);
    }

    /** Forgets the activities started so far (Robolectric keeps them in two lists for the whole app). */
    static void forgetStarted(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        while (shadowOf(a).getNextStartedActivityForResult() != null) ;
    }

    /** Clicks row `item` of the list dialog shown last. */
    static void clickMenu(int item) {
        // With p3 paid, Login's row 3 asks for the password and exports; without it the same row
        // opens PurchaseView, as PurchaseAndAdsTest shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The text of the mail that `from` handed to a chooser last. */
    static String sentText(Activity from) {
        // getNextStartedActivity removes and returns the oldest intent not yet read, so stale
        // intents must be cleared before the click, and a click that started nothing makes chooser
        // null.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail itself travels inside the chooser as EXTRA_INTENT, and its body is EXTRA_TEXT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void exportFromLoginAsksPasswordAndFromListDataMore() {
        Login login = newProfile("pw", "").get();
        addItem(app, "Mail", "me@mail.example", "work", "secret1");
        // The export row only asks for the password once product p3 reports bought.
        setPaid(app, "p3");
        // Clears NewProfile's intents so that the assertNull below sees only what the wrong
        // password started.
        forgetStarted(login);

        login.findViewById(R.id.b_login_more).performClick();
        clickMenu(3);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("wrong");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted check so that the error dialog is the latest one.
        idle();
        assertEquals(app.getString(R.string.dialog_error_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A wrong password shows the error and starts no chooser.
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.b_login_more).performClick();
        clickMenu(3);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("pw");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String text = sentText(login);
        // Each item prints as its category line, then "Name: name (login description)", then the
        // decrypted password in plain text.
        assertTrue(text, text.contains("E-mail:\nName: Mail (me@mail.example work)\nPassword: secret1\n"));

        ListData list = logIn(login, "pw").get();
        list.findViewById(R.id.b_list_data_more).performClick();
        // In ListData the export is row 4 and asks for no password, since the user has already
        // logged in.
        clickMenu(4);
        assertTrue(sentText(list).contains("E-mail:\nName: Mail (me@mail.example work)\nPassword: secret1\n"));
    }

    @Test
    public void changePasswordShakesOnWrongOldAndReencryptsItems() {
        ActivityController<Login> lc = newProfile("old", "");
        Login login = lc.get();
        addItem(app, "Mail", "", "", "secret1");
        login.findViewById(R.id.b_login_more).performClick();
        clickMenu(2);
        ChangePassword cp = startNext(login, ChangePassword.class).get();
        EditText old = cp.findViewById(R.id.edit_change_password_old_password);
        ((EditText) cp.findViewById(R.id.edit_change_password_password)).setText("new");
        ((EditText) cp.findViewById(R.id.edit_change_password_confirm)).setText("new");
        old.setText("wrong");
        Button done = cp.findViewById(R.id.button_change_password_done);
        done.performClick();
        // A wrong old password starts an animation on the old field, keeps the screen open and
        // leaves "old" valid.
        assertNotNull(old.getAnimation());
        assertTrue(!cp.isFinishing() && MasterPasswordLogic.isPasswordValid("old"));

        old.setText("old");
        done.performClick();
        assertTrue(cp.isFinishing());
        // Hands ChangePassword's result back to Login.
        returnResult(login, cp);
        forgetStarted(login);
        // A fresh Login reads from the database, so the checks below test what was stored and not
        // what is in memory.
        lc.pause().stop();
        lc = Robolectric.buildActivity(Login.class).setup();
        // logIn returns null when the password is refused.
        assertNull(logIn(lc.get(), "old"));
        logIn(lc.get(), "new");
        Item item = data.categories.get(0).items.get(0);
        assertEquals("Mail", item.name);
        // The item was re-encrypted with the new password and decrypts to the same plain text.
        assertEquals("secret1", CryptoAesMaster.decrypt(app, item.password, "new"));
    }

    @Test
    public void changePasswordRejectsMismatchOrEmptyAndCanMailTheNewOne() {
        Login login = newProfile("old", "").get();
        forgetStarted(login);
        login.findViewById(R.id.b_login_more).performClick();
        clickMenu(2);
        ChangePassword cp = startNext(login, ChangePassword.class).get();
        ((EditText) cp.findViewById(R.id.edit_change_password_old_password)).setText("old");
        EditText pw = cp.findViewById(R.id.edit_change_password_password);
        EditText confirm = cp.findViewById(R.id.edit_change_password_confirm);
        // Two rejected inputs: a mismatch and both fields empty. Clearing the animation before
        // each click ensures that the check below sees the animation of this click and not the one
        // before.
        for (String[] typed : new String[][] {{"new", "other"}, {"", ""}}) {
            pw.setText(typed[0]);
            confirm.setText(typed[1]);
            pw.clearAnimation();
            cp.findViewById(R.id.button_change_password_done).performClick();
            assertNotNull(pw.getAnimation());
            assertFalse(cp.isFinishing());
        }
        pw.setText("new");
        confirm.setText("new");
        // The ticked checkbox makes the change also hand "Password: new" to a chooser.
        cp.findViewById(R.id.cb_change_password_send_to_email).performClick();
        cp.findViewById(R.id.button_change_password_done).performClick();
        returnResult(login, cp);
        // The chooser is read through login's shadow because Robolectric records started
        // activities for the whole app, including the one ChangePassword started.
        assertEquals("Password: new", sentText(login));
        assertTrue(MasterPasswordLogic.isPasswordValid("new"));
    }
}
