/*
 * Schedules a one-shot exact broadcast to AlarmReciever at a wall-clock time. setAlarm writes the
 * target class and an action built from the request code onto the caller's intent. It wraps the
 * intent in an immutable PendingIntent and hands it to AlarmManager with RTC_WAKEUP through
 * setExactAndAllowWhileIdle, so the alarm can fire in idle mode. Scheduling again with the same
 * request code replaces the earlier alarm and its extras. A failure is logged, not thrown.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmSettings {
    private AlarmManager alarmManager;
    private Context context;

    public AlarmSettings(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    }
    /**
     * The caller's intent is changed in place. Its class and action are overwritten before it is
     * wrapped.
     */
    public void setAlarm(long triggerAtMillis, Intent intent, int requestCode) {
        try {
            Log.d("MYPA_DIAGNOSTIC", "AlarmSettings.setAlarm: Starting alarm setup - triggerAtMillis: " + triggerAtMillis + ", requestCode: " + requestCode);
            Log.d("MYPA_DIAGNOSTIC", "AlarmSettings.setAlarm: Intent extras: " + intent.getExtras());
            
            // Ensure the intent is explicitly set to the AlarmReceiver
            intent.setClass(context, AlarmReciever.class);
            // Ensure Intent.filterEquals differs by action/data per request
            intent.setAction("com.cytalin.opsmanager.ALARM_" + requestCode);

            // FLAG_UPDATE_CURRENT rewrites the extras of a matching PendingIntent. FLAG_IMMUTABLE
            // is required when targeting API 31 or later.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Log.d("MYPA_DIAGNOSTIC", "AlarmSettings.setAlarm: PendingIntent created successfully");

            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis,
                    alarmIntent);

            // Format and log the alarm date in a readable format
            Date alarmDate = new Date(triggerAtMillis);
            // SimpleDateFormat uses the device's default time zone, so the log shows local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = sdf.format(alarmDate);
            Log.i("AlarmSettings", "Alarm set for: " + formattedDate);
            Log.d("MYPA_DIAGNOSTIC", "AlarmSettings.setAlarm: Alarm scheduled successfully for: " + formattedDate);
            
        } catch (Exception e) {
            Log.e("AlarmSettings", "Error setting alarm: " + e.getMessage());
            Log.e("MYPA_DIAGNOSTIC", "AlarmSettings.setAlarm: Failed to schedule alarm", e);
        }
    }
}
