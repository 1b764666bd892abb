/*
 * Tests the auto-lock and the About screen. A screen-off broadcast sent through Login closes
 * ListData and the editor above it and clears the open category. Leaving the app locks ListData
 * after ten seconds unless it comes back first. About shows the version and closes on OK, and
 * screen-off closes it only when it was opened from ListData, not from Login.
 */
package com.veltaza.passbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaza.passbook.AppTest;
import com.veltaza.passbook.R;
import com.veltaza.passbook.data;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The auto-lock and the About screen. */
public class LockAndAboutTest extends AppTest {

    private static void screenOff(Login login) {
        // The broadcast is idled so its receivers run before the test checks which screens are
        // finishing.
        login.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    @Test
    public void screenOffClosesListDataAndTheOpenEditorBackToLogin() {
        ActivityController<Login> lc = newProfile("pw", "");
        ActivityController<ListData> list = logIn(lc.get(), "pw");
        // Each screen below the top one is paused and stopped, as when the next screen covers it.
        lc.pause().stop();
        ListView cats = list.get().findViewById(R.id.list_list_data_1);
        // A category is opened first so that data.category is set and the add button starts the
        // editor.
        cats.performItemClick(null, 0, 0);
        list.get().findViewById(R.id.b_list_data_add).performClick();
        ActivityController<EditItemPro> editor = startNext(list.get(), EditItemPro.class);
        list.pause().stop();

        screenOff(lc.get());
        assertTrue(editor.get().isFinishing());
        assertTrue(list.get().isFinishing());
        assertNull(data.category);

        // Once ListData's result reaches Login and Login comes back to the front, the password
        // field is shown and empty.
        returnResult(lc.get(), list.get());
        lc.restart().resume();
        assertFalse(lc.get().isFinishing());
        assertEquals(View.VISIBLE, lc.get().findViewById(R.id.edit_login_password).getVisibility());
        assertEquals("", ((TextView) lc.get().findViewById(R.id.edit_login_password)).getText().toString());
    }

    @Test
    public void leavingTheAppLocksItAfterTenSecondsUnlessItComesBack() {
        ActivityController<Login> lc = newProfile("pw", "");
        ActivityController<ListData> list = logIn(lc.get(), "pw");
        list.pause().stop();
        // After 9 s away the screen comes back. Another 2 s still leaves it open although 9 + 2
        // exceeds 10, so the time away is not carried over. A fresh absence of 10.5 s then locks
        // it.
        idleFor(9000);
        list.restart().resume();
        idleFor(2000);
        assertFalse(list.get().isFinishing());
        list.pause().stop();
        idleFor(10500);
        assertTrue(list.get().isFinishing());
    }

    private static ActivityController<About> openAbout(android.app.Activity from, int more, int item) {
        from.findViewById(more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return startNext(from, About.class);
    }

    @Test
    public void aboutShowsVersionOkClosesAndItLocksOnlyWithListData() {
        ActivityController<Login> lc = newProfile("pw", "");
        // About is entry 4 of Login's more menu and entry 6 of ListData's more menu.
        ActivityController<About> about = openAbout(lc.get(), R.id.b_login_more, 4);
        TextView version = about.get().findViewById(R.id.tv_about_version);
        // The version line is the app_version_string text followed by " 3.0".
        assertEquals(app.getString(R.string.app_version_string) + " 3.0", version.getText().toString());
        screenOff(lc.get());
        // Opened from Login, About stays open on screen-off.
        assertFalse(about.get().isFinishing());
        about.get().findViewById(R.id.button_about_ok).performClick();
        assertTrue(about.get().isFinishing());

        ActivityController<ListData> list = logIn(lc.get(), "pw");
        about = openAbout(list.get(), R.id.b_list_data_more, 6);
        screenOff(lc.get());
        // Opened from ListData, About is closed by screen-off together with ListData.
        assertTrue(about.get().isFinishing());
        assertTrue(list.get().isFinishing());
    }
}
