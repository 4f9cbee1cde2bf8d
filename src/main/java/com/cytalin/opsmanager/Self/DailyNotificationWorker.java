/*
 * Posts a task reminder while at least one whole day remains before the task's due time. doWork
 * reads the task fields from the work input and measures the time left against the current clock.
 * When that is a day or more, it passes a title and message to sendNotification. sendNotification
 * posts on DUE_DATE_CHANNEL, and tapping the notification opens MainActivity with the fragment
 * extra set to self. Every run reports success, whether or not a notification was posted.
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

public class DailyNotificationWorker extends Worker {
    public DailyNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Retrieve task details from input data
        String taskName = getInputData().getString("taskName");
        String assignedBy = getInputData().getString("assignedBy");
        String priority = getInputData().getString("priority");
        // A missing due date defaults to 0, so the gap comes out negative and no notification is
        // posted.
        long dueDateMillis = getInputData().getLong("dueDate", 0);

        long currentTimeMillis = System.currentTimeMillis();
        long timeDifferenceMillis = dueDateMillis - currentTimeMillis;

        if (timeDifferenceMillis > 0) {
            // Counts whole days only: 2.5 days (216,000,000 ms) divided by 86,400,000 gives 2, and
            // 20 hours gives 0.
            int daysRemaining = (int) (timeDifferenceMillis / (1000 * 60 * 60 * 24));

            // Notify only while at least one full day remains
            if (daysRemaining > 0) {
                String title = "Task Reminder: " + taskName;
                String message = daysRemaining + " Days left\nAssigned by: " + assignedBy + "\nPriority: " + priority;

                sendNotification(title, message);
            }
        }

        return Result.success();
    }

    private void sendNotification(String title, String message) {
        // Open MainActivity when the notification is clicked
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("fragment", "self");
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
        // The id is fixed at 1, so each new daily reminder replaces the one already shown. The
        // hourly worker posts under 2, so the two kinds do not replace each other.
        notificationManager.notify(1, builder.build());
    }
}
