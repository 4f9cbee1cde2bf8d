/*
 * Posts an hour-count reminder during the last 24 hours before a task is due. That is the span in
 * which the daily worker's whole-day count has dropped to zero. doWork reads the task fields from
 * the work input and measures the time left against the current clock. Inside that window it
 * passes a title and message to sendNotification. sendNotification posts on DUE_DATE_CHANNEL, and
 * a tap opens MainActivity on the self fragment. Every run reports success.
 */
package com.cytalin.opsmanager.Self;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.R;

public class HourlyNotificationWorker extends Worker {
    public HourlyNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Retrieve task details from input data
        String taskName = getInputData().getString("taskName");
        String assignedBy = getInputData().getString("assignedBy");
        String priority = getInputData().getString("priority");
        long dueDateMillis = getInputData().getLong("dueDate", 0);

        long currentTimeMillis = System.currentTimeMillis();
        long timeDifferenceMillis = dueDateMillis - currentTimeMillis;

        // The window is open at both ends. A missing due date (0) or one already past fails the
        // first test. A gap of a full day or more is left to the daily reminder.
        if (timeDifferenceMillis > 0 && timeDifferenceMillis < (1000 * 60 * 60 * 24)) {
            // Counts whole hours by integer division: 5 h 30 min (19,800,000 ms) gives 5, while 45
            // minutes gives 0 and posts nothing.
            int hoursRemaining = (int) (timeDifferenceMillis / (1000 * 60 * 60));

            // Check if there are remaining hours
            if (hoursRemaining > 0) {
                String title = "Task Reminder: " + taskName;
                String message = hoursRemaining + " Hours left\nAssigned by: " + assignedBy + "\nPriority: " + priority;

                sendNotification(title, message);
            }
        }

        return Result.success();
    }

    private void sendNotification(String title, String message) {
        // Open MainActivity when the notification is clicked
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("fragment", "self");
        // Request code 0 and the same target intent match the daily worker's, so both share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "DUE_DATE_CHANNEL")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 keeps hourly reminders apart from the daily id 1, and each new hourly reminder
        // replaces the previous one.
        notificationManager.notify(2, builder.build());
    }
}
