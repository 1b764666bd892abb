/*
 * Tests the first start, where Login starts NewProfile and the test fills it in. Also covered:
 * password login and the hint dialog, an empty master password, the masked login mode switched on
 * through LogicSettings.setLogin1, and fingerprint login through androidx.biometric. Profiles and
 * categories are checked in the prof and cat tables and through data. Whether ListData opened is
 * seen by peeking at the activity Login started for a result. The fingerprint tests act out a
 * sensor success by calling the prompt view model's stored callback with the crypto object that
 * Login gave it.
 */
package com.veltaza.passbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.veltaza.passbook.AppTest;
import com.veltaza.passbook.CryptoUtils;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicSettings;
import com.veltaza.passbook.R;
import com.veltaza.passbook.data;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

/** New profile and login, the masked login mode and the fingerprint login. */
public class LoginTest extends AppTest {
    /**
     * Character shown for each character of the hidden text in masked mode.
     */
    static final String MASK = "\u2022";

    /** Fills NewProfile (started by a first-start Login) and presses Done. */
    private static NewProfile fillNewProfile(Login login, String password, String confirm, int... ticked) {
        // Peeking leaves Login's intent in place, so the same Login can have NewProfile built and
        // filled again, as the first test does twice.
        NewProfile np = Robolectric.buildActivity(NewProfile.class,
                shadowOf(login).peekNextStartedActivityForResult().intent).setup().get();
        ((EditText) np.findViewById(R.id.edit_new_profile_password)).setText(password);
        ((EditText) np.findViewById(R.id.edit_new_profile_confirm)).setText(confirm);
        ((EditText) np.findViewById(R.id.edit_new_profile_hint)).setText("hint");
        // Each id given must belong to a CheckBox on the NewProfile screen.
        for (int id : ticked) ((CheckBox) np.findViewById(id)).setChecked(true);
        np.findViewById(R.id.button_new_profile_done).performClick();
        return np;
    }

    private static EditText field(Login login) {
        return login.findViewById(R.id.edit_login_password);
    }

    /** Whether Login has started ListData (after its short opening timer), without taking the intent. */
    private static boolean listDataStarted(Login login) {
        // 400 ms of idle time lets Login's opening timer run before the check.
        idleFor(400);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(login).peekNextStartedActivityForResult();
        // A null result means Login has started nothing for a result yet.
        return next != null && next.intent.getComponent().getClassName().equals(ListData.class.getName());
    }

    @Test
    public void firstStartRefusesBadPasswordsThenCreatesProfileAndSevenCategories() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // With "one" and "two" not matching, both fields start an animation and NewProfile stays
        // open.
        NewProfile np = fillNewProfile(login, "one", "two");
        EditText pass = np.findViewById(R.id.edit_new_profile_password), confirm = np.findViewById(R.id.edit_new_profile_confirm);
        assertNotNull(pass.getAnimation());
        assertNotNull(confirm.getAnimation());
        assertFalse(np.isFinishing());
        // The animations are cleared so that the checks below see new ones caused by the empty
        // passwords.
        pass.clearAnimation();
        confirm.clearAnimation();
        pass.setText("");
        confirm.setText("");
        np.findViewById(R.id.button_new_profile_done).performClick();
        assertNotNull(pass.getAnimation());
        assertNotNull(confirm.getAnimation());
        // Neither attempt saved anything: there is no profile in data and no row in prof.
        assertNull(data.profile);
        SQLiteDatabase db = Logic.getDbHelper().getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "prof"));

        np = fillNewProfile(login, "pw1", "pw1");
        assertTrue(np.isFinishing());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "prof"));
        // The accepted profile writes one prof row and seven cat rows, and the first category
        // takes its name from db_category_1.
        assertEquals(7, DatabaseUtils.queryNumEntries(db, "cat"));
        returnResult(login, np);
        assertFalse(login.isFinishing());
        assertNotNull(logIn(login, "pw1"));
        assertEquals(7, data.categories.size());
        assertEquals(app.getString(R.string.db_category_1), data.categories.get(0).name);
    }

    @Test
    public void sendToEmailTickedSendsThePasswordToAChooser() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        NewProfile np = fillNewProfile(login, "pw1", "pw1", R.id.cb_new_profile_send_to_email);
        returnResult(login, np);
        // After the result reaches Login, the send-to-email option makes it start a chooser
        // wrapping an ACTION_SEND whose text contains the password.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("pw1"));
    }

    @Test
    public void wrongPasswordStaysRightOneOpensListDataHintShows() {
        Login login = newProfile("secret", "my hint").get();
        // A wrong password opens nothing and leaves the field unanimated. Only the Done editor
        // action below starts the animation.
        assertNull(logIn(login, "wrong"));
        assertNull(field(login).getAnimation());
        field(login).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(field(login).getAnimation());

        login.findViewById(R.id.b_login_hint).performClick();
        assertEquals("my hint", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertNotNull(logIn(login, "secret"));
        assertEquals("secret", data.profile.password);
    }

    @Test
    public void emptyMasterPasswordHidesFieldAndHintAndSignsInWithButton() {
        // The first Login is destroyed and the password changed to empty before a new Login is
        // built, so the new one starts with no master password.
        newProfile("secret", "hint").pause().stop().destroy();
        Logic.changePassword(app, "secret", "", "");
        ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
        Login login = c.get();
        assertEquals(View.INVISIBLE, field(login).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.b_login_hint).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_login_sign_in).getVisibility());
        login.findViewById(R.id.button_login_sign_in).performClick();
        assertTrue(listDataStarted(login));
    }

    private static void type(EditText f, String s) {
        // Appends one character per edit, like single key presses, rather than setting the whole
        // text at once as setText does.
        for (char ch : s.toCharArray()) f.getText().append(ch);
    }

    @Test
    public void maskedModeShowsOnlySecretsAndLogsInWithTheRightPassword() {
        Login login = newProfile("abxyz", "").get();
        LogicSettings.setLogin1(app, true);
        EditText f = field(login);
        // The hidden text follows each edit. "abcd" becomes "abxd" after the replace at index 2
        // and "abx" after the last character is deleted. Inserting "yz" then gives "abxyz", the
        // password, and ListData opens with no button pressed.
        type(f, "abcd");
        assertEquals(MASK.repeat(4), f.getText().toString());
        f.getText().replace(2, 3, "x");
        assertEquals(MASK.repeat(4), f.getText().toString());
        f.getText().delete(3, 4);
        assertEquals(MASK.repeat(3), f.getText().toString());
        assertFalse(listDataStarted(login));
        f.getText().insert(3, "yz");
        assertEquals(MASK.repeat(5), f.getText().toString());
        assertTrue(listDataStarted(login));
    }

    @Test
    public void maskedModeTakesEveryKeyOnceTheWindowHasFocus() {
        ActivityController<Login> c = newProfile("Birch&77", "");
        LogicSettings.setLogin1(app, true);
        // The window is given focus before any keys are sent, as the test name requires.
        c.windowFocusChanged(true);
        EditText f = field(c.get());
        f.requestFocus();
        // getEvents turns the text into down and up key events, including shift events for "B" and
        // "&", and all of them go to the focused field.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("Birch&77".toCharArray())) {
            f.dispatchKeyEvent(e);
        }
        assertEquals(MASK.repeat(8), f.getText().toString());
        assertTrue(listDataStarted(c.get()));
    }

    @Test
    public void maskedModeMapsEditsItCanAndUndoesOrClearsTheRest() {
        // The password is never typed in this test, so no step may log in, as the last line
        // checks.
        ActivityController<Login> c = newProfile("zzzzzz", "");
        Login login = c.get();
        LogicSettings.setLogin1(app, true);
        EditText f = field(login);
        type(f, "abcd");
        f.getText().delete(1, 3);   // a selection of two: undone
        assertEquals(MASK.repeat(4), f.getText().toString());
        // edit_password_content holds the real characters behind the mask.
        assertEquals("abcd", login.edit_password_content);
        f.setSelection(2);
        f.getText().delete(1, 2);   // a deletion inside: undone
        assertEquals(MASK.repeat(4), f.getText().toString());
        assertEquals("abcd", login.edit_password_content);
        f.setSelection(1);
        f.getText().insert(1, "Q"); // typed inside
        assertEquals("aQbcd", login.edit_password_content);
        f.setText("wxyz");          // all replaced by plain text one shorter
        assertEquals("wxyz", login.edit_password_content);
        assertEquals(MASK.repeat(4), f.getText().toString());
        f.setText("pasted");        // a paste over everything: cleared
        assertEquals("", f.getText().toString());
        assertEquals("", login.edit_password_content);
        type(f, "abcd");
        f.setText("ab" + MASK + MASK); // two plain characters at equal length: cleared
        assertEquals("", f.getText().toString());
        assertEquals("", login.edit_password_content);
        type(f, "abcd");
        c.pause();                  // leaving the screen clears both
        assertEquals("", f.getText().toString());
        assertEquals("", login.edit_password_content);
        assertFalse(listDataStarted(login));
    }

    /** Plays the sensor: the prompt's view model hands the crypto object it was given back as a success. */
    private static void touchSensor(Login login) throws Exception {
        // getDeclaredMethod, getDeclaredConstructor and setAccessible reach members of the
        // biometric library that its public API does not offer.
        BiometricViewModel vm = new ViewModelProvider(login).get(BiometricViewModel.class);
        Method crypto = BiometricViewModel.class.getDeclaredMethod("getCryptoObject");
        crypto.setAccessible(true);
        Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class
                .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        result.setAccessible(true);
        Method callback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        BiometricPrompt.CryptoObject given = (BiometricPrompt.CryptoObject) crypto.invoke(vm);
        // The prompt must have been started with a crypto object. The success below hands that
        // same object back.
        assertNotNull(given);
        ((BiometricPrompt.AuthenticationCallback) callback.invoke(vm)).onAuthenticationSucceeded(
                result.newInstance(given, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        // Idling lets Login act on the success before the caller checks for ListData.
        idle();
    }

    private Login fingerprintProfileThenRestart(String password) {
        ActivityController<Login> first = Robolectric.buildActivity(Login.class).setup();
        // The profile is created with fingerprint ticked, and a non-empty encoded password must be
        // stored before this Login is destroyed and a new one built, as on the next start.
        NewProfile np = fillNewProfile(first.get(), password, password, R.id.cb_new_profile_use_fingerprint);
        assertTrue(LogicSettings.isFingerprintUse(app));
        assertNotEquals("", LogicSettings.getFingerprintEncodedPassword(app));
        returnResult(first.get(), np);
        first.pause().stop().destroy();
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    @Test
    public void fingerprintPromptOpensListData() throws Exception {
        Login login = fingerprintProfileThenRestart("finger");
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_login_fingerprint).getVisibility());
        // The fragment found by this tag shows that the new Login opened the prompt on its own.
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        touchSensor(login);
        assertTrue(listDataStarted(login));
    }

    @Test
    public void fingerprintLogsInOverTextTypedInMaskedMode() throws Exception {
        Login login = fingerprintProfileThenRestart("finger");
        LogicSettings.setLogin1(app, true);
        // Text already typed in masked mode does not stop the fingerprint login.
        type(field(login), "ab");
        touchSensor(login);
        assertTrue(listDataStarted(login));
    }

    @Test
    public void staleFingerprintPasswordFlagsRewriteAndDeletesKeyUntilTypedLogin() throws Exception {
        Login login = fingerprintProfileThenRestart("finger");
        // The stored value now encodes "other" instead of the profile's password, so the sensor
        // success must not log in.
        LogicSettings.setFingerprintUse(app, true, CryptoUtils.encode("other"));
        touchSensor(login);
        assertFalse(listDataStarted(login));
        assertTrue(LogicSettings.isFingerprintNeedRewrite(app));
        // After the failed attempt the crypto object is gone and a toast asks for the typed
        // password. A correct typed login then clears the rewrite flag and makes a crypto object
        // available again.
        assertNull(CryptoUtils.getCryptoObjectForBiometric());
        assertEquals(app.getString(R.string.dialog_fingerprint_password_required), ShadowToast.getTextOfLatestToast());

        assertNotNull(logIn(login, "finger"));
        assertFalse(LogicSettings.isFingerprintNeedRewrite(app));
        assertNotNull(CryptoUtils.getCryptoObjectForBiometric());
    }

    @Test
    public void fingerprintBoxFollowsTheSensorState() {
        ShadowBiometricManager bm = Shadow.extract(app.getSystemService(BiometricManager.class));
        // With no way to authenticate, the fingerprint row is GONE.
        bm.setCanAuthenticate(false); // no hardware: the box is hidden
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        NewProfile np = Robolectric.buildActivity(NewProfile.class,
                shadowOf(login).peekNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.GONE, np.findViewById(R.id.rl_new_profile_use_fingerprint).getVisibility());

        // NewProfile is built again from the same peeked intent. With hardware present but no
        // fingerprint enrolled, the row shows, but checking the box is undone and a dialog
        // explains why.
        bm.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        np = Robolectric.buildActivity(NewProfile.class,
                shadowOf(login).peekNextStartedActivityForResult().intent).setup().get();
        CheckBox cb = np.findViewById(R.id.cb_new_profile_use_fingerprint);
        assertEquals(View.VISIBLE, np.findViewById(R.id.rl_new_profile_use_fingerprint).getVisibility());
        cb.setChecked(true);
        assertFalse(cb.isChecked());
        assertEquals(app.getString(R.string.dialog_fingerprint_not_configured),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
