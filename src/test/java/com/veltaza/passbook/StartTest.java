/*
 * Starts the app as the launcher would, then checks the Application class, Purchaser's private
 * initialized flag (read by reflection through AppTest's get) and that Login, with no profile yet,
 * starts NewProfile for a result.
 */
package com.veltaza.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.activities.NewProfile;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherStartsLoginWhichAsksForNewProfile() throws Exception {
        Activity activity = LaunchMain.startLauncher();
        assertTrue(app instanceof MyApplication);
        assertTrue((Boolean) get("com.veltaza.passbook.inapp.Purchaser", "initialized"));
        assertTrue(activity instanceof Login);
        assertEquals(NewProfile.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
