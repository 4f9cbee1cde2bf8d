/*
 * Checks the update dialog the splash shows when the server reports a newer version than the
 * installed 1.0. setUp raises the server's version to 2.0 with a download link and clears the
 * first-run flag. It then builds the splash, waits for the dialog and checks both version labels.
 * tearDown puts the server back to 1.0 with its normal link. Each test presses one of the dialog's
 * two buttons.
 */
package com.cytalin.opsmanager.OnBoarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cytalin.opsmanager.Auth.LoginActivity;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashUpdateDialogTest {
    private SplashActivity activity;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The version must be raised before the activity is built, because the splash checks the
        // version as it starts.
        Host.backend.setVersion("2.0", Host.backend.url() + "download/v2.apk");
        RuntimeEnvironment.getApplication().getSharedPreferences("permission_prefs", 0).edit()
                .putBoolean("first_time_permissions", false).commit();
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        advanceUntil(() -> ShadowDialog.getLatestDialog() != null);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Current Version: 1.0", ((TextView) dialog.findViewById(R.id.tvCurrentVersion)).getText().toString());
        assertEquals("Latest Version: 2.0", ((TextView) dialog.findViewById(R.id.tvLatestVersion)).getText().toString());
    }

    @After
    public void tearDown() {
        // Host.backend is a static field used by other test classes, so the newer version must not
        // outlive this class.
        Host.backend.setVersion("1.0", Host.backend.url() + "download/app.apk");
    }

    /**
     * Checks the condition before each step. It allows up to 100 steps of 200 ms looper time with
     * a 50 ms sleep, which is about 20 s of splash time, and fails the test if the condition never
     * holds.
     */
    private static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    @Test
    public void laterContinuesNormalFlow() throws Exception {
        dialog.findViewById(R.id.btnLater).performClick();
        assertFalse(dialog.isShowing());
        // A one-element array lets the lambda keep the intent it polls for, since a captured local
        // variable must be effectively final.
        Intent[] next = new Intent[1];
        advanceUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void updateOpensUrlAndFinishes() throws Exception {
        dialog.findViewById(R.id.btnUpdate).performClick();
        // No polling is needed here, because the click starts the view intent at once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Host.backend.url() + "download/v2.apk", next.getDataString());
        assertTrue(activity.isFinishing());
        // Lets 5 s of splash timers run. No activity may start after the splash has finished for
        // the update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
