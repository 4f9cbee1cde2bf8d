/*
 * Receives the broadcast that a scheduled alarm fires and passes the task title, id and optional
 * description on to AlarmSoundService with its start action. The service then plays the tone and
 * posts the notification that opens the alarm screen, so the receiver itself shows nothing.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Button;

public class AlarmReciever extends BroadcastReceiver {
    AlarmManager alarmManager;
    Button markComplete , btnSnooze;
    private static final String CHANNEL_ID = "TASK_ALARM_CHANNEL";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MYPA_DIAGNOSTIC", "AlarmReciever.onReceive: Alarm triggered");
        Log.i("AlarmRecieverService","Alarm Initiated");

        // These extras are the ones AlarmSettings.setAlarm scheduled; any of them is null when it
        // was never put.
        String taskTitle = intent.getStringExtra("TASK_TITLE");
        String taskId = intent.getStringExtra("TASK_ID");
        String taskDesc = intent.getStringExtra("TASK_DESC");
        
        Log.d("MYPA_DIAGNOSTIC", "AlarmReciever.onReceive: Task data - taskTitle: " + taskTitle + ", taskId: " + taskId);

        Log.d("MYPA_DIAGNOSTIC", "AlarmReciever.onReceive: Task data - taskTitle: " + taskTitle + ", taskId: " + taskId);

        // Always start foreground service to play selected tone (acts as launcher)
        Log.d("MYPA_DIAGNOSTIC", "AlarmReciever.onReceive: Starting AlarmSoundService (single-notification mode)");
        Intent svc = new Intent(context, AlarmSoundService.class)
                .setAction(AlarmSoundService.ACTION_START);
        svc.putExtra("TASK_TITLE", taskTitle);
        svc.putExtra("TASK_ID", taskId);
        // A null description is left out, and the service then reads null for it anyway.
        if (taskDesc != null) svc.putExtra("TASK_DESC", taskDesc);
        // From API 26 a background start must go through startForegroundService, and the service
        // must then call startForeground promptly, which AlarmSoundService does in
        // startInForeground before it starts playback.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(svc);
        } else {
            context.startService(svc);
        }

        Log.d("MYPA_DIAGNOSTIC", "AlarmReciever.onReceive: Alarm processing complete");
    }
}
