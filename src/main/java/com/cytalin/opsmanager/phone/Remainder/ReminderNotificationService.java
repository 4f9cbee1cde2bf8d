/*
 * Builds a low-priority notification titled Reminder, passes it to startForeground, then at once
 * removes it and stops, so every start ends the same way. The text is the contact_name extra, else
 * the phone_number extra, else a fixed fallback.
 */
package com.cytalin.opsmanager.phone.Remainder;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.cytalin.opsmanager.R;

/**
 * Started with startForegroundService by ReminderReceiver. It enters the foreground at once, as
 * that start requires, and stops; the reminder notification itself is already posted.
 */
public class ReminderNotificationService extends Service {

    private static final int NOTIFICATION_ID = 3001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ReminderHelper.createNotificationChannel(this);
        String contactName = intent != null ? intent.getStringExtra("contact_name") : null;
        // With a null intent both lookups are skipped and the text becomes the fallback.
        if (contactName == null && intent != null) contactName = intent.getStringExtra("phone_number");

        Notification notification = new NotificationCompat.Builder(this, ReminderHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle("Reminder")
                .setContentText(contactName != null ? contactName : "Processing reminder")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        // true also removes the notification, and stopSelf with startId stops the service only if
        // no later start has arrived.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
