/*
 * Drives SettingsList, opened from row 0 of Login's menu: the masked-login option and the data
 * reset, the intents of the diagnostic, contact and privacy rows, and the cat-image row that
 * depends on product p3. openSettings clears the started intents first, so that startNext finds
 * SettingsList. chosen clicks a row and unwraps the intent from the chooser that the row started.
 * Settings are checked after pause, when the screen has saved them.
 */
package com.veltaza.passbook;

import static com.veltaza.passbook.ExportAndPasswordTest.clickMenu;
import static com.veltaza.passbook.ExportAndPasswordTest.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.activities.NewProfile;
import com.veltaza.passbook.activities.SettingsList;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, with its cat-image row. */
public class SettingsTest extends AppTest {

    private ActivityController<SettingsList> openSettings(Login login) {
        forgetStarted(login);
        login.findViewById(R.id.b_login_more).performClick();
        clickMenu(0);
        return startNext(login, SettingsList.class);
    }

    private Intent chosen(SettingsList s, int row) {
        s.findViewById(row).performClick();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the inner intent, or fails if the row started no chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void maskedLoginIsSavedAndResetLeadsBackToFirstStart() {
        ActivityController<Login> lc = newProfile("pw", "");
        ActivityController<SettingsList> sc = openSettings(lc.get());
        // Login is paused and stopped, as Android does when SettingsList covers it, so that
        // restart later runs its return path.
        lc.pause().stop();
        sc.get().findViewById(R.id.settings_login_1_checkBox).performClick();
        // The checkbox value is only saved once the screen pauses.
        sc.pause();
        assertTrue(LogicSettings.getLogin1(app));
        sc.resume();

        sc.get().findViewById(R.id.settings_reset_data_rl).performClick();
        // Confirms the reset; idle runs the deletion, which finishes the screen and removes the
        // database file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sc.get().isFinishing());
        assertFalse(new File(LogicBackup.getDatabasePath(app)).exists());
        // Back on Login with no database, it starts NewProfile for a result, as on first start.
        lc.restart().resume();
        assertEquals(NewProfile.class.getName(),
                shadowOf(lc.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        lc.pause();

        lc = newProfile("pw", "");
        EditText field = lc.get().findViewById(R.id.edit_login_password);
        assertNotNull(logIn(lc.get(), "pw"));
        // The masked-login option still holds for the new profile: the field shows two bullets,
        // one per character of "pw".
        assertEquals("\u2022\u2022", field.getText().toString());
    }

    @Test
    public void diagnosticMailCarriesTheLogFileAndContactAndPrivacyOpen() throws Exception {
        SettingsList s = openSettings(newProfile("pw", "").get()).get();

        Intent mail = chosen(s, R.id.settings_diagnostic_data_rl);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log goes as a content URI of the app's provider with read permission granted, and
        // the body carries no note that attaching failed.
        assertEquals("content", log.getScheme());
        assertEquals("com.veltaza.passbook.provider", log.getAuthority());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Can't attach logs"));
        // The "\\A" delimiter makes next() return the whole stream, which holds the line logged
        // when the diagnostics were sent.
        try (Scanner in = new Scanner(app.getContentResolver().openInputStream(log)).useDelimiter("\\A")) {
            assertTrue(in.next().contains("Diagnostic data sent"));
        }

        Intent contact = chosen(s, R.id.settings_contact_us_rl);
        assertEquals(Intent.ACTION_SEND, contact.getAction());
        assertEquals("support@mail.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        s.findViewById(R.id.settings_privacy_policy_rl).performClick();
        // The privacy row opens the link directly with ACTION_VIEW, with no chooser.
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.link_privacy_policy), view.getDataString());
    }

    @Test
    public void catImageRowShowsOnlyWhenProductThreeIsPaid() {
        ActivityController<SettingsList> sc = openSettings(newProfile("pw", "").get());
        View catRow = sc.get().findViewById(R.id.settings_cat_rl);
        assertEquals(View.GONE, catRow.getVisibility());
        // Product p1 alone leaves the cat row hidden and the donate label unchanged; pause and
        // resume make the screen read the purchases again.
        ExportAndPasswordTest.setPaid(app, "p1");
        sc.pause().resume();
        assertEquals(View.GONE, catRow.getVisibility());
        assertEquals(app.getString(R.string.menu_donate), ((TextView) sc.get().findViewById(R.id.settings_donate_tv)).getText());
        ExportAndPasswordTest.setPaid(app, "p3");
        sc.pause().resume();
        assertEquals(View.VISIBLE, catRow.getVisibility());
        // With p3 paid the row shows and its checkbox starts checked; unchecking it is saved at
        // pause.
        assertTrue(((CheckBox) sc.get().findViewById(R.id.settings_cat_1_checkBox)).isChecked());
        sc.get().findViewById(R.id.settings_cat_1_checkBox).performClick();
        sc.pause();
        assertFalse(LogicSettings.getShowCat(app));
    }
}
