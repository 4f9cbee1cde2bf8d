/*
 * Drives the app by hand under Robolectric instead of checking anything. run resolves the launcher
 * activity, builds it with start, and loops until the time is up. Each pass advances the main
 * looper and sleeps, so both posted work and real background threads make progress. A newly
 * started activity of this package goes to start and becomes the front one. On every tenth pass,
 * screenshot draws the front window and any showing dialog into a PNG.
 */
package com.cytalin.opsmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's host, not a test: starts the manifest's launcher activity under Robolectric with the
 * backend stand-in, follows the activities it starts and writes a screenshot of the front screen each
 * second into target/screens. Run: mvn -q test -Dtest=AppLauncher -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first matching launcher activity; an empty result throws here.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity front = start(launch.setClassName(app, info.activityInfo.name));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The seconds system property defaults to 20; the end is wall-clock time, not looper time.
        long seconds = Long.getLong("seconds", 20), end = System.currentTimeMillis() + seconds * 1000;
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads wall time between looper idles.
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Starts of other packages are dropped, and the current front activity stays.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                front = start(next);
            }
            // Only every tenth tick writes a file, numbered by tick / 10 and zero-padded: tick 30
            // on MainActivity writes 003-MainActivity.png.
            if (tick % 10 == 0) screenshot(front, new File(dir, String.format("%03d-%s.png", tick / 10, front.getClass().getSimpleName())));
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("Activity reached: " + intent.getComponent().getClassName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has no size and cannot back a bitmap, so nothing is written.
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog on the window: a 720-pixel-wide window and a 600-pixel-wide
            // dialog give a left offset of 60.
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
