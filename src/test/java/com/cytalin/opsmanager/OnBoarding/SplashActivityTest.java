/*
 * Drives SplashActivity under Robolectric and checks where it leads in four cases: the first-run
 * permission dialog, a signed-in start with a data load, a data load slower than the splash
 * timeout, and leaving the splash early. Each test builds the activity and then calls runUntil.
 * runUntil moves the main looper's clock forward in short steps and sleeps a little real time
 * between them, so that network replies on other threads can arrive. Every activity the splash
 * starts is drained into the started list in order, so the last entry is where the splash ended
 * up. setUp calls Host.start() before every test.
 */
package com.cytalin.opsmanager.OnBoarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.cytalin.opsmanager.Auth.LoginActivity;
import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SplashActivity activity;
    /**
     * Every started activity is recorded here as its class name, or as its action when the intent
     * has no component. JUnit makes a new test instance per test, so the list starts empty each
     * time.
     */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** Lets the splash's timers run while the version check and fetches answer on other threads. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The queue is drained completely each round, so an activity started between two
            // checks is still recorded.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started.add(String.valueOf(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName()));
            }
            Thread.sleep(20);
        }
        assertTrue("not reached; started: " + started, condition.getAsBoolean());
    }

    /**
     * Returns the latest dialog only if it is showing and contains the given view. Tests can
     * therefore poll for one particular dialog. A dialog hidden behind a newer one is not found.
     */
    private Dialog dialogWith(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
    }

    @Test
    public void withoutTokenAllowInFirstRunDialogLeadsToLogin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runUntil(() -> dialogWith(R.id.btnAllowPermissions) != null);
        // Nothing has started yet, because the splash waits for the first-run dialog to be
        // answered.
        assertTrue(started.isEmpty());
        dialogWith(R.id.btnAllowPermissions).findViewById(R.id.btnAllowPermissions).performClick();
        runUntil(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), started.get(started.size() - 1));
        // getBoolean defaults to true, so reading false proves the click wrote the flag.
        assertFalse(activity.getSharedPreferences("permission_prefs", 0).getBoolean("first_time_permissions", true));
    }

    @Test
    public void withStoredTokenLoadsDataThenOpensMain() throws Exception {
        // Signs in before building the splash, so the splash starts with a stored login and skips
        // the login screen.
        Host.signIn("ravi@ops.test", "ravi123");
        RuntimeEnvironment.getApplication().getSharedPreferences("permission_prefs", 0).edit()
                .putBoolean("first_time_permissions", false).commit();
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), started.get(started.size() - 1));
        assertNull(dialogWith(R.id.btnAllowPermissions));
        // Queries app_user directly to show that the data load wrote the signed-in user to the
        // local database before MainActivity opened.
        try (Cursor c = new DBHandler(activity).getReadableDatabase().rawQuery("SELECT email FROM app_user", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ravi@ops.test", c.getString(0));
        }
    }

    /**
     * Gives the state of a returning user: signed in, and past the first-run dialog.
     */
    private void signedInReturning() throws Exception {
        Host.signIn("ravi@ops.test", "ravi123");
        RuntimeEnvironment.getApplication().getSharedPreferences("permission_prefs", 0).edit()
                .putBoolean("first_time_permissions", false).commit();
    }

    @Test
    public void loadSlowerThanTimeoutOpensMainOnce() throws Exception {
        signedInReturning();
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for the version-check toast before taking the lock. This lets the version check
        // through, so only the later data load is held back.
        runUntil(() -> "App is up to date".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (Host.backend) { // the server answers the data load only after the timeout
            runUntil(activity::isFinishing);
        }
        // Once the lock is released the late load completes. MainActivity must still have been
        // started only once, so the timeout path and the load-finished path must not both open it.
        runUntil(() -> "Refresh Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, started.stream().filter(MainActivity.class.getName()::equals).count());
    }

    @Test
    public void leavingBeforeVersionAnswerOpensNothing() throws Exception {
        signedInReturning();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        activity = splash.get();
        // While the lock is held the version check cannot be answered. After 1 s of looper time
        // the activity is destroyed.
        synchronized (Host.backend) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            splash.pause().stop().destroy();
        }
        // Then 15 s of looper time passes, with real sleeps, so that any timer or late reply still
        // pending gets to run.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // runUntil is not used in this test, so the queue was never drained. A null result means
        // nothing was started at any point.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
