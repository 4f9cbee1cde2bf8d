/*
 * Runs the reminder lifecycle without a signed-in user. ReminderHelper stores reminders and
 * schedules their alarms, and RemindersActivity lists one number's reminders and deletes a
 * reminder together with its alarm. When a remaining alarm fires, it posts a notification, removes
 * the reminder from the database and starts ReminderNotificationService, which goes to the
 * foreground and then stops itself.
 */
package com.cytalin.opsmanager.phone.Remainder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void listsDeletesWithAlarmAndFiredReminderNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        DBHandler db = new DBHandler(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        // Types 1 and 3 are a call and a meeting for the same number, one and two hours ahead; the
        // third reminder, for another number, only checks that the list filters.
        ReminderHelper.Reminder call = new ReminderHelper.Reminder("5550100", "Ravi", now + 3_600_000, 1, "Ask about order");
        ReminderHelper.Reminder meeting = new ReminderHelper.Reminder("5550100", "Ravi", now + 7_200_000, 3, "Demo");
        ReminderHelper.addReminder(app, meeting);
        ReminderHelper.addReminder(app, call);
        ReminderHelper.addReminder(app, new ReminderHelper.Reminder("5550199", "Meena", now + 60_000, 2, ""));
        // Each addReminder schedules its own alarm, three in all.
        assertEquals(3, alarms.getScheduledAlarms().size());

        Intent intent = new Intent(app, RemindersActivity.class).putExtra("phone_number", "5550100").putExtra("contact_name", "Ravi");
        // The activity lists only reminders for the phone_number extra, so Meena's is left out.
        RemindersActivity activity = Robolectric.buildActivity(RemindersActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.remindersRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Position 0 is the call reminder even though the meeting was added first.
        assertEquals("Call", ((TextView) first.findViewById(R.id.reminderTypeText)).getText().toString());

        // Deleting one row removes it from the database and the adapter and cancels only its
        // alarm.
        first.findViewById(R.id.deleteReminderButton).performClick();
        List<ReminderHelper.Reminder> left = db.getRemindersForNumber("5550100");
        assertEquals(1, left.size());
        assertEquals(meeting.getId(), left.get(0).getId());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // None of the remaining alarms still carries the deleted call's id.
            assertTrue(shadowOf(a.operation).getSavedIntent().getLongExtra("reminder_id", -1) != call.getId());
        }

        ShadowAlarmManager.ScheduledAlarm meetingAlarm = alarms.getScheduledAlarms().stream()
                .filter(a -> a.getTriggerAtMs() == meeting.getReminderTime()).findFirst().get();
        alarms.fireAlarm(meetingAlarm);
        // Idling runs the receiver, which posts under the reminder id cast to int and deletes the
        // reminder.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) meeting.getId());
        assertEquals("Meeting reminder: Ravi", posted.extras.getString(Notification.EXTRA_TITLE));
        assertNull(db.getReminder(meeting.getId()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReminderNotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals(meeting.getId(), started.getLongExtra("reminder_id", -1));

        ReminderNotificationService service = Robolectric.buildService(ReminderNotificationService.class, started)
                .create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertTrue(shadow.getLastForegroundNotificationId() != 0 && shadow.isStoppedBySelf());
    }
}
