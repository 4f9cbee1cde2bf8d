/*
 * Exercises AlarmScreenActivity and AlarmSoundService for one signed-in task alarm. Setup signs in
 * and records how many entries the shared backend has logged, so logged sees only this test's
 * entries. press builds the screen from an alarm intent, clicks a button and waits for the screen
 * to finish while its network call runs. It then checks the logged action and the return to
 * MainActivity. Other tests cover stopping the ringing tone, the snooze alarm and the task refresh
 * after accept or reject.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenActivityTest {
    private Application app;
    /**
     * Backend log count at setup; the backend outlives each test, so earlier entries are skipped.
     */
    private int logsBefore;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signIn("ravi@ops.test", "ravi123");
        app = RuntimeEnvironment.getApplication();
        logsBefore = Host.backend.logs().size();
    }

    private Intent alarmIntent(Class<?> cls) {
        // The id travels as the string 1 and comes back in the logs as the number 1.
        return new Intent(app, cls).putExtra("TASK_TITLE", "Prepare weekly report").putExtra("TASK_ID", "1")
                .putExtra("TASK_DESC", "Collect figures");
    }

    private boolean logged(String action) {
        List<JsonElement> logs = new ArrayList<>();
        // logs() is copied into a list so it can be sliced from logsBefore.
        Host.backend.logs().forEach(logs::add);
        return logs.subList(logsBefore, logs.size()).stream().anyMatch(l -> l.getAsJsonObject()
                .get("action_type").getAsString().equals(action) && l.getAsJsonObject().get("task_id").getAsInt() == 1);
    }

    private void press(int button, String action) throws Exception {
        AlarmScreenActivity activity = Robolectric.buildActivity(AlarmScreenActivity.class,
                alarmIntent(AlarmScreenActivity.class)).setup().get();
        activity.findViewById(button).performClick();
        // Polled rather than idled once, because the click's request completes on a background
        // thread.
        Host.idleUntil(activity::isFinishing);
        assertTrue(logged(action));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean tasksRefreshed() {
        // Any stored task row means the refresh from the backend has run; the cursor closes with
        // the block.
        try (Cursor c = new DBHandler(app).getDataFromTable("task_lists", null)) {
            return c.getCount() > 0;
        }
    }

    @Test
    public void openingStopsChosenToneAndLogsRead() throws Exception {
        // The chosen tone, which the service must play instead of its default.
        app.getSharedPreferences("MyPA_Settings", Context.MODE_PRIVATE).edit().putInt("selected_tone_res", R.raw.tin).commit();
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source gets default media info so the shadow player can prepare and play, and
        // each created player is captured for inspection.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        ServiceController<AlarmSoundService> sound = Robolectric.buildService(AlarmSoundService.class,
                alarmIntent(AlarmSoundService.class).setAction(AlarmSoundService.ACTION_START)).create().startCommand(0, 1);
        assertEquals(R.raw.tin, shadowOf(players.get(0)).getSourceResId());
        assertTrue(players.get(0).isPlaying());

        Robolectric.buildActivity(AlarmScreenActivity.class, alarmIntent(AlarmScreenActivity.class)).setup();
        // Opening the screen starts the service again; that intent is delivered as start id 2,
        // after which the player is released and the service stops itself.
        sound.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(sound.get()).isStoppedBySelf());
        // The read log arrives asynchronously, so it is awaited last.
        Host.idleUntil(() -> logged("TASK_READ"));
    }

    @Test
    public void markCompleteLogsAndMovesOn() throws Exception {
        press(R.id.btnMarkComplete, "COMPLETED_USER");
    }

    @Test
    public void snoozeReArmsFiveMinutesLater() throws Exception {
        // Read before press, so the 5-second tolerance also covers the time press spends.
        long now = System.currentTimeMillis();
        press(R.id.btn_snooze, "REPLY");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(now + AlarmScreenActivity.SNOOZE_DELAY_MS, alarm.triggerAtTime, 5_000);
        // The re-armed alarm carries the task's id and description so it shows the same task
        // again.
        Intent again = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("1", again.getStringExtra("TASK_ID"));
        assertEquals("Collect figures", again.getStringExtra("TASK_DESC"));

        AlarmScreenActivity other = Robolectric.buildActivity(AlarmScreenActivity.class,
                alarmIntent(AlarmScreenActivity.class).putExtra("TASK_ID", "2")).setup().get();
        other.findViewById(R.id.btn_snooze).performClick();
        Host.idleUntil(other::isFinishing);
        // A second task's snooze adds its own alarm instead of replacing the first one.
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void acceptLogsAndRefreshes() throws Exception {
        press(R.id.btn_accept, "TASK_ACCEPTED");
        // The refresh is awaited after the log check, since it can finish later.
        Host.idleUntil(this::tasksRefreshed);
    }

    @Test
    public void rejectLogsAndRefreshes() throws Exception {
        press(R.id.btn_reject, "TASK_REJECTED");
        Host.idleUntil(this::tasksRefreshed);
    }
}
