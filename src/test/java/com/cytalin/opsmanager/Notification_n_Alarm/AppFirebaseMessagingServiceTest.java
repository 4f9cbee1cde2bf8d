/*
 * Feeds data messages straight into AppFirebaseMessagingService.onMessageReceived. It checks the
 * alarm that is scheduled, the backend log, the local refresh and the ringing that follows. push
 * builds a message for task 1 unless told otherwise, and sets is_alarm only when given, so a
 * missing key can be tested. Setup records the backend's log count so notificationLogged looks
 * only at this test's entries. The tests cover an alarm push signed in and signed out, and plain
 * pushes with is_alarm 0 or absent.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFirebaseMessagingServiceTest {
    private Application app;
    private DBHandler db;
    /**
     * Shadow of the app's AlarmManager, shared by every push within one test, so alarms add up
     * across calls.
     */
    private ShadowAlarmManager alarms;
    private int logsBefore;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        db = new DBHandler(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        logsBefore = Host.backend.logs().size();
    }

    private void push(String isAlarm) {
        push(isAlarm, "1");
    }

    private void push(String isAlarm, String taskId) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("ops@fcm.googleapis.com")
                .addData("task_id", taskId).addData("task_title", "Prepare weekly report").addData("description", "Collect figures");
        if (isAlarm != null) message.addData("is_alarm", isAlarm);
        // Each push uses a newly created service, so no state is kept in the service instance
        // between pushes.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private int rows(String table) {
        // Counts every row; the cursor is closed with the block.
        try (Cursor c = db.getDataFromTable(table, null)) {
            return c.getCount();
        }
    }

    private boolean notificationLogged() {
        List<JsonElement> logs = new ArrayList<>();
        Host.backend.logs().forEach(logs::add);
        return logs.subList(logsBefore, logs.size()).stream().anyMatch(l -> l.getAsJsonObject()
                .get("action_type").getAsString().equals("NOTIFICATION_RECEIVED") && l.getAsJsonObject().get("task_id").getAsInt() == 1);
    }

    @Test
    public void alarmPushSchedulesLogsRefreshesAndRings() throws Exception {
        Host.signIn("ravi@ops.test", "ravi123");
        // A local user row with id 2 for the signed-in account's email.
        db.addOrUpdateUser(2, "Ravi Kumar", "ravi@ops.test", null, "2", null);
        long now = System.currentTimeMillis();
        push("1");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm is due about 10 s after the push; 2 s of slack absorbs the test's own delay.
        assertEquals(now + 10_000, alarm.triggerAtTime, 2_000);
        // The timeline row stores the task id in its task_title column, so it is matched against
        // 1.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT user_id FROM timeline WHERE task_title = ? AND event_type = ?",
                new String[]{"1", "Alarm Triggered"})) {
            assertTrue(c.moveToFirst());
        }
        // The log and the task refresh finish on background threads, so both are awaited.
        Host.idleUntil(() -> notificationLogged() && rows("task_lists") > 0);

        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // Firing the alarm runs its receiver, which starts AlarmSoundService; idling delivers that
        // start so it can be read back.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        AlarmSoundService sound = Robolectric.buildService(AlarmSoundService.class, start).create().startCommand(0, 1).get();
        // No tone preference is set here, so the service plays buzzer and loops it until stopped.
        assertEquals(R.raw.buzzer, shadowOf(players.get(0)).getSourceResId());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());

        Notification n = shadowOf(sound).getLastForegroundNotification();
        assertEquals("TASK_ALARM_CHANNEL", n.getChannelId());
        // The foreground notification's full-screen intent opens the alarm screen with the pushed
        // title and description.
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        AlarmScreenActivity activity = Robolectric.buildActivity(AlarmScreenActivity.class, screen).setup().get();
        assertEquals("Prepare weekly report", ((TextView) activity.findViewById(R.id.alarmTitle)).getText().toString());
        assertEquals("Collect figures", ((TextView) activity.findViewById(R.id.alarmDescription)).getText().toString());
    }

    @Test
    public void alarmPushLoggedOutSchedulesOnly() {
        push("1");
        shadowOf(Looper.getMainLooper()).idle();
        // Signed out, the push still schedules its alarm but logs nothing and refreshes no tasks.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(logsBefore, Host.backend.logs().size());
        assertEquals(0, rows("task_lists"));
        push("1", "2");
        // A push for another task adds a second alarm rather than replacing the first.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void plainPushRefreshesWithoutAlarm() throws Exception {
        Host.signIn("ravi@ops.test", "ravi123");
        push("0");
        // is_alarm 0 schedules nothing but still refreshes users and tasks.
        assertNull(alarms.peekNextScheduledAlarm());
        Host.idleUntil(() -> rows("app_user") > 0 && rows("task_lists") > 0);
    }

    @Test
    public void pushWithoutIsAlarmStillRefreshes() throws Exception {
        Host.signIn("ravi@ops.test", "ravi123");
        push(null);
        // A missing is_alarm is handled like 0.
        assertNull(alarms.peekNextScheduledAlarm());
        Host.idleUntil(() -> rows("task_lists") > 0);
    }
}
