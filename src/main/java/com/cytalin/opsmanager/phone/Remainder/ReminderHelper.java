package com.cytalin.opsmanager.phone.Remainder;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores follow-up reminders and schedules their alarm to ReminderReceiver. The alarm's request
 * code is the reminder id, so the same PendingIntent can be rebuilt to cancel it.
 */
public class ReminderHelper {

    private static final String TAG = "ReminderHelper";
    static final String CHANNEL_ID = "reminder_channel";

    public static class Reminder {
        private long id;
        private String phoneNumber;
        private String contactName;
        private long reminderTime;
        private int reminderType; // 1 call, 2 email, 3 meeting
        private String notes;

        public Reminder(String phoneNumber, String contactName, long reminderTime, int reminderType, String notes) {
            this(-1, phoneNumber, contactName, reminderTime, reminderType, notes);
        }

        public Reminder(long id, String phoneNumber, String contactName, long reminderTime, int reminderType, String notes) {
            this.id = id;
            this.phoneNumber = phoneNumber;
            this.contactName = contactName;
            this.reminderTime = reminderTime;
            this.reminderType = reminderType;
            this.notes = notes;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getContactName() {
            return contactName;
        }

        public long getReminderTime() {
            return reminderTime;
        }

        public int getReminderType() {
            return reminderType;
        }

        public String getNotes() {
            return notes;
        }

        public String getReminderTypeString() {
            return typeString(reminderType);
        }

        public String getFormattedTime() {
            return new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault()).format(new Date(reminderTime));
        }
    }

    private static String typeString(int reminderType) {
        switch (reminderType) {
            case 2:
                return "Email";
            case 3:
                return "Meeting";
            default:
                return "Call";
        }
    }

    /**
     * Saves the reminder, gives it its new id and sets an exact wake-up alarm for its time.
     */
    public static void addReminder(Context context, Reminder reminder) {
        long id = new DBHandler(context).addReminder(reminder.getPhoneNumber(), reminder.getContactName(),
                reminder.getReminderTime(), reminder.getReminderType(), reminder.getNotes());
        if (id == -1) {
            Log.e(TAG, "Reminder not saved");
            return;
        }
        reminder.setId(id);

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("reminder_id", id);
        intent.putExtra("phone_number", reminder.getPhoneNumber());
        intent.putExtra("contact_name", reminder.getContactName());
        intent.putExtra("reminder_type", reminder.getReminderType());
        intent.putExtra("notes", reminder.getNotes());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without the exact-alarm permission (API 31+) an inexact alarm is the best available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getReminderTime(), pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getReminderTime(), pendingIntent);
        }
        Log.d(TAG, "Reminder " + id + " scheduled for " + reminder.getFormattedTime());
    }

    /**
     * Posts the reminder under its own id; tapping it opens the dialer with the number.
     */
    public static void showReminderNotification(Context context, long reminderId, String phoneNumber,
                                                String contactName, int reminderType, String notes) {
        createNotificationChannel(context);

        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) reminderId, dialIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String name = contactName != null && !contactName.isEmpty() ? contactName : phoneNumber;
        String text = notes != null && !notes.isEmpty() ? notes : phoneNumber;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(typeString(reminderType) + " reminder: " + name)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) reminderId, builder.build());
    }

    static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Reminders",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Follow-up reminders for contacts");
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
