/*
 * Runs a foreground service that loops the chosen alarm tone and shows one high-priority
 * notification, whose full-screen intent opens AlarmScreenActivity with the task's extras. A start
 * intent stores the task fields, posts the notification with startForeground and then starts
 * playback. A stop intent, or destruction, releases the player and cancels the notification. The
 * player is kept in a field so that repeated starts reuse it, and the fixed notification id means
 * a newer alarm replaces the older notification.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cytalin.opsmanager.R;

public class AlarmSoundService extends Service {
    private MediaPlayer mediaPlayer;
    private static final String CHANNEL_ID = "TASK_ALARM_CHANNEL";
    private static final int NOTIFICATION_ID = 1; // single consistent notification
    public static final String ACTION_START = "com.cytalin.opsmanager.action.ALARM_START";
    public static final String ACTION_STOP = "com.cytalin.opsmanager.action.ALARM_STOP";

    private String taskTitle;
    private String taskId;
    private String taskDesc;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, is treated as a start. The task fields are
        // overwritten only by a non-null intent.
        String action = intent != null ? intent.getAction() : null;
        Log.d("MYPA_DIAGNOSTIC", "AlarmSoundService.onStartCommand action=" + action);

        // Stop is checked first, so it never posts a foreground notification. START_NOT_STICKY
        // keeps the system from recreating the service afterwards.
        if (ACTION_STOP.equals(action)) {
            stopAlarm();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            taskTitle = intent.getStringExtra("TASK_TITLE");
            taskId = intent.getStringExtra("TASK_ID");
            taskDesc = intent.getStringExtra("TASK_DESC");
        }

        startInForeground();
        startAlarm();
        // START_STICKY asks the system to recreate the service with a null intent if it is killed
        // while ringing.
        return START_STICKY;
    }

    private void startInForeground() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so doing it on every
            // start is harmless.
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Task Alarms",
                    NotificationManager.IMPORTANCE_HIGH
            );
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Build a fullscreen-capable intent
        Intent fsIntent = new Intent(this, AlarmScreenActivity.class);
        fsIntent.putExtra("TASK_TITLE", taskTitle);
        fsIntent.putExtra("TASK_ID", taskId);
        if (taskDesc != null) fsIntent.putExtra("TASK_DESC", taskDesc);
        fsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with UPDATE_CURRENT means every alarm shares one PendingIntent, and its
        // extras are overwritten by the latest task.
        PendingIntent fsPending = PendingIntent.getActivity(this, 0, fsIntent, flags);

        // The full-screen intent lets the system launch the alarm screen directly on a locked
        // device. Auto-cancel removes the notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle("WCR")
                .setContentText(taskTitle != null ? ("Task: " + taskTitle) : "Alarm ringing")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(fsPending)
                .setFullScreenIntent(fsPending, true)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();

        // Runs before startAlarm, so the foreground requirement after startForegroundService is
        // met before playback begins.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void startAlarm() {
        try {
            // The tone resource id comes from MyPA_Settings and defaults to buzzer. It is read
            // only when no player exists, so a changed tone takes effect on the next alarm after a
            // stop. If MediaPlayer.create returns null, setLooping throws and the catch logs it.
            if (mediaPlayer == null) {
                int defaultTone = R.raw.buzzer;
                int selectedTone = getSharedPreferences("MyPA_Settings", MODE_PRIVATE)
                        .getInt("selected_tone_res", defaultTone);
                mediaPlayer = MediaPlayer.create(this, selectedTone);
                mediaPlayer.setLooping(true);
            }
            // A second start while the tone is ringing leaves the playback running as it is.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            Log.d("MYPA_DIAGNOSTIC", "AlarmSoundService: media started");
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "AlarmSoundService: error starting media", e);
        }
    }

    private void stopAlarm() {
        try {
            if (mediaPlayer != null) {
                // release frees the native player, and clearing the field lets the next start
                // create a new one.
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            Log.d("MYPA_DIAGNOSTIC", "AlarmSoundService: media stopped");
            // Cancel the foreground notification
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "AlarmSoundService: error stopping media", e);
        }
    }

    @Override
    public void onDestroy() {
        // After a stop intent stopAlarm has already run, so this call finds no player and only
        // cancels the notification again.
        stopAlarm();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only. Returning null refuses any bind request.
        return null;
    }
}
