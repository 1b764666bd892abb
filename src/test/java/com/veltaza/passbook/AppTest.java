package com.veltaza.passbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.veltaza.passbook.activities.ListData;
import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.activities.NewProfile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: the host's key store, a Dropbox stand-in folder of the test's own, and
 * the app's static state put back after each test (Robolectric keeps it from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected android.app.Application app;

    @Before
    public void setUpHost() {
        // Installed before the application is fetched, so the code under test finds the key store.
        androidkeystore.AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        System.setProperty("dropbox.standin.dir", new File(app.getFilesDir().getParentFile(), "dropbox").getPath());
    }

    @After
    public void resetAppState() throws Exception {
        // Queued main-thread tasks run now, before the state they use is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        Logic.closeDB();
        // Each row is a class name followed by static fields of that class to reset.
        for (String[] f : new String[][] {
                {"com.veltaza.passbook.data", "categories", "categoriesOfSearchItems", "category", "categoryForAdding",
                        "item", "profile", "searchItems", "showPersonalDataConsentRequired", "sharedLogger", "isShowPassword", "admobAdWasInitialized"},
                {"com.veltaza.passbook.Logic", "allItems", "searchText"},
                {"com.veltaza.passbook.Log4jHelper", "configured_flag"},
                {"com.veltaza.passbook.activities.BaseActivity", "timer_lock", "date_lock", "started_activities_count"},
                {"com.veltaza.passbook.activities.ListData", "searchNow"},
                {"com.veltaza.passbook.inapp.Purchaser", "appContext", "plistener", "billingDataSource", "initialized", "loaded",
                        "purchase_bought_1", "purchase_bought_2", "purchase_bought_3", "purchase_bought_4", "purchase_bought_5",
                        "dateAdsFreePeriodBegin", "dateAdsFreePeriodEnd"},
                {"com.veltaza.passbook.inapp.BillingDataSource", "instance"},
                {"com.veltaza.passbook.sync.LogicDropbox", "accessToken", "dbxClient", "dropboxInfoListener", "backupSyncStatusListener", "dbxClientFullAccount"},
                {"com.veltaza.passbook.sync.LogicSyncData", "needStopSync", "syncNow", "needSync", "lastSyncCalledTime", "sendNow", "needSend",
                        "rememberCompletionPercent", "syncDataListener"},
                {"com.veltaza.passbook.sync.LogicSyncBackups", "syncNow", "needSync"},
                {"com.dropbox.core.android.AuthActivity", "result"}}) {
            Class<?> c = Class.forName(f[0]);
            for (int i = 1; i < f.length; i++) {
                Field field = c.getDeclaredField(f[i]);
                field.setAccessible(true);
                Class<?> t = field.getType();
                // Booleans become false, ints 0, longs 0L and other fields null; a field of any
                // other primitive type would make set throw IllegalArgumentException, so only
                // those kinds may be listed.
                field.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null);
            }
        }
        set("com.veltaza.passbook.inapp.Purchaser", "status", 1);
        set("com.veltaza.passbook.sync.LogicSyncData", "canStopSync", true);
        set("com.veltaza.passbook.activities.ListData", "mode", 3);
        ((ArrayList<?>) get("com.veltaza.passbook.Util", "baseActivityScreenListeners")).clear();
    }

    /**
     * Reads a static field, even a private one, by class name; the null receiver only works for
     * static fields.
     */
    static Object get(String cls, String name) throws Exception {
        Field field = Class.forName(cls).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field the same way; a primitive field needs a value of its boxed type.
     */
    static void set(String cls, String name, Object value) throws Exception {
        Field field = Class.forName(cls).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs every task already queued on the main looper without moving the clock.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper's clock ahead by ms and runs each delayed task that falls due.
     */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the activity that `from` started last, with its intent, as Android would. */
    protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
        // Takes the next started intent off the shadow's queue, so a second call sees the one
        // after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent or another target class fails the test and names what was started.
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + intent);
        }
        // setup drives the new activity through create, start and resume, so it is ready for
        // input.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Hands `child`'s result back to `parent`, as Android does when the child finishes. */
    protected static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** First start: Login asks for a new profile; NewProfile creates it with the password and hint. */
    protected ActivityController<Login> newProfile(String password, String hint) {
        // With no profile yet, Login starts NewProfile for a result as it comes up.
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        Intent intent = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        NewProfile np = Robolectric.buildActivity(NewProfile.class, intent).setup().get();
        ((EditText) np.findViewById(R.id.edit_new_profile_password)).setText(password);
        ((EditText) np.findViewById(R.id.edit_new_profile_confirm)).setText(password);
        ((EditText) np.findViewById(R.id.edit_new_profile_hint)).setText(hint);
        ((Button) np.findViewById(R.id.button_new_profile_done)).performClick();
        // NewProfile's result reaches Login as if NewProfile had finished; pausing and resuming
        // then runs Login's resume path again.
        returnResult(login.get(), np);
        login.pause().resume();
        return login;
    }

    /** Types the password on Login; a right one opens ListData after Login's short timer, else null. */
    protected static ActivityController<ListData> logIn(Login login, String password) {
        ((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
        // Delayed tasks due within 400 ms run, and Login's timer has to be among them for a login
        // to happen.
        idleFor(400);
        // Nothing started for a result means the password was refused, so the method returns null.
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        return next == null ? null : Robolectric.buildActivity(ListData.class, next.intent).setup();
    }
}
