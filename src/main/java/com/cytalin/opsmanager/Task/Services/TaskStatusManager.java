/*
 * Periodically works out new statuses for stored tasks from two sources: a deadline that has
 * passed, and the action type of the newest log entry for each task. A Handler on the main looper
 * runs the check once on start and then every five minutes while isRunning stays true. Calling
 * stop clears the flag and removes the pending run, and forceUpdate posts one extra run. Each
 * cycle reads task_lists row by row, consults isTaskDelayed and getStatusFromTaskLogs, and
 * collects TaskUpdateInfo entries, which it hands to updateTaskStatus once the scan is done.
 */
package com.cytalin.opsmanager.Task.Services;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cytalin.opsmanager.Database.DBHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Service to manage automatic task status updates
 * Handles:
 * - Automatic status updates based on deadlines
 * - Status updates based on task logs
 */
public class TaskStatusManager {
    private static final String TAG = "MYPA_DIAGNOSTIC";
    /**
     * These codes are compared against the status column; getStatusFromTaskLogs returns -1 for "no
     * status", and that value is filtered out before any update.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_DELAYED = 3;

    private final Context context;
    private final DBHandler dbHandler;
    /**
     * Because this handler is bound to the main looper, every run, including one from forceUpdate,
     * executes on the main thread and never overlaps another.
     */
    private final Handler handler;
    private boolean isRunning = false;
    private final Runnable statusUpdateRunnable;

    public TaskStatusManager(Context context) {
        this.context = context;
        this.dbHandler = new DBHandler(context);
        this.handler = new Handler(Looper.getMainLooper());
        
        // Create runnable for periodic status updates
        this.statusUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Checking the flag on each run ends the cycle even if this run was already
                // queued; 300000 ms is 300 seconds.
                if (isRunning) {
                    updateTaskStatuses();
                    // Schedule next update in 5 minutes
                    handler.postDelayed(this, 300000);
                }
            }
        };
    }

    /**
     * Start automatic status updates
     */
    public void start() {
        if (!isRunning) {
            Log.d(TAG, "TaskStatusManager: Starting automatic status updates");
            isRunning = true;
            // Posting without a delay makes the first check run as soon as the main thread reaches
            // it.
            handler.post(statusUpdateRunnable);
        }
    }

    /**
     * Stop automatic status updates
     */
    public void stop() {
        if (isRunning) {
            Log.d(TAG, "TaskStatusManager: Stopping automatic status updates");
            isRunning = false;
            // Only the periodic runnable is removed; a run queued by forceUpdate is a separate
            // lambda and still executes.
            handler.removeCallbacks(statusUpdateRunnable);
        }
    }

    /**
     * Update status for all tasks
     */
    private void updateTaskStatuses() {
        Log.d(TAG, "TaskStatusManager: Starting status update cycle");
        
        try {
            // Get all tasks
            Cursor tasksCursor = dbHandler.getDataFromTable("task_lists", null);
            if (tasksCursor == null) {
                Log.e(TAG, "TaskStatusManager: No tasks found");
                return;
            }

            List<TaskUpdateInfo> tasksToUpdate = new ArrayList<>();

            // Check each task
            while (tasksCursor.moveToNext()) {
                try {
                    // A missing column makes getColumnIndexOrThrow throw, and the inner catch then
                    // skips just this row.
                    int taskId = tasksCursor.getInt(tasksCursor.getColumnIndexOrThrow("task_id"));
                    int currentStatus = tasksCursor.getInt(tasksCursor.getColumnIndexOrThrow("status"));
                    String deadlineTime = tasksCursor.getString(tasksCursor.getColumnIndexOrThrow("deadline_time"));
                    String title = tasksCursor.getString(tasksCursor.getColumnIndexOrThrow("title"));

                    Log.d(TAG, "TaskStatusManager: Processing task " + taskId + " - " + title + " (status: " + currentStatus + ")");

                    // Check if task is delayed
                    boolean isDelayed = isTaskDelayed(deadlineTime);
                    // Tasks that are completed or already delayed are left alone: status 1 with a
                    // past deadline queues 3, while status 2 queues nothing.
                    if (isDelayed && currentStatus != STATUS_DELAYED && currentStatus != STATUS_COMPLETED) {
                        Log.d(TAG, "TaskStatusManager: Task " + taskId + " is delayed, updating status");
                        tasksToUpdate.add(new TaskUpdateInfo(taskId, STATUS_DELAYED, "Task automatically moved to delayed due to missed deadline"));
                    }

                    // Check task logs for status updates
                    int logStatus = getStatusFromTaskLogs(taskId);
                    // A task can get two entries in one cycle, applied in the order found: a
                    // delayed task at status 0 whose newest log is TASK_ACCEPTED queues 3, then 1.
                    if (logStatus != -1 && logStatus != currentStatus) {
                        Log.d(TAG, "TaskStatusManager: Task " + taskId + " status changed from " + currentStatus + " to " + logStatus);
                        tasksToUpdate.add(new TaskUpdateInfo(taskId, logStatus, "Status updated based on task logs"));
                    }

                } catch (Exception e) {
                    Log.e(TAG, "TaskStatusManager: Error processing task", e);
                }
            }

            tasksCursor.close();

            // Apply updates
            for (TaskUpdateInfo update : tasksToUpdate) {
                updateTaskStatus(update);
            }

            Log.d(TAG, "TaskStatusManager: Status update cycle completed, updated " + tasksToUpdate.size() + " tasks");

        } catch (Exception e) {
            Log.e(TAG, "TaskStatusManager: Error during status update cycle", e);
        }
    }

    /**
     * Check if a task is delayed based on its deadline
     */
    private boolean isTaskDelayed(String deadlineTime) {
        if (deadlineTime == null || deadlineTime.isEmpty()) {
            return false;
        }

        try {
            // Parsing uses the device's default time zone and locale, and text not matching this
            // pattern is logged and treated as not delayed.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date deadline = dateFormat.parse(deadlineTime);
            Date now = new Date();

            return deadline.before(now);
        } catch (ParseException e) {
            Log.e(TAG, "TaskStatusManager: Error parsing deadline time: " + deadlineTime, e);
            return false;
        }
    }

    /**
     * Get task status from task logs
     */
    private int getStatusFromTaskLogs(int taskId) {
        try {
            // Reads the whole task_logs table on each call and keeps only the rows whose task_id
            // matches.
            Cursor logsCursor = dbHandler.getDataFromTable("task_logs", null);
            if (logsCursor == null) {
                return -1;
            }

            int latestStatus = -1;
            Date latestDate = null;

            while (logsCursor.moveToNext()) {
                try {
                    int logTaskId = logsCursor.getInt(logsCursor.getColumnIndexOrThrow("task_id"));
                    if (logTaskId == taskId) {
                        String actionType = logsCursor.getString(logsCursor.getColumnIndexOrThrow("action_type"));
                        String createdAt = logsCursor.getString(logsCursor.getColumnIndexOrThrow("created_at"));

                        // Rows without a timestamp are ignored; an unparseable one throws
                        // ParseException, which the inner catch logs before moving on.
                        if (createdAt != null && !createdAt.isEmpty()) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            Date logDate = dateFormat.parse(createdAt);

                            // The comparison is strict, so on equal timestamps the row read first
                            // wins. The newest row sets the result even when it maps to -1, so
                            // TASK_ACCEPTED followed by a later REPLY yields -1 and no change.
                            if (latestDate == null || logDate.after(latestDate)) {
                                latestDate = logDate;
                                latestStatus = getStatusFromActionType(actionType);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "TaskStatusManager: Error processing task log", e);
                }
            }

            logsCursor.close();
            return latestStatus;

        } catch (Exception e) {
            Log.e(TAG, "TaskStatusManager: Error getting status from task logs", e);
            return -1;
        }
    }

    /**
     * Convert action type to status
     */
    private int getStatusFromActionType(String actionType) {
        if (actionType == null) {
            return -1;
        }

        // Only these four strings carry a status, and the match is case-sensitive; every other
        // action type returns -1.
        switch (actionType) {
            case "TASK_ASSIGNED":
                return STATUS_PENDING;
            case "TASK_ACCEPTED":
                return STATUS_ACCEPTED;
            case "TASK_COMPLETED":
                return STATUS_COMPLETED;
            case "TASK_REJECTED":
                return STATUS_PENDING; // Revert to pending if rejected
            default:
                return -1;
        }
    }

    /**
     * Log a task status update
     */
    private void updateTaskStatus(TaskUpdateInfo update) {
        try {
            Log.d(TAG, "TaskStatusManager: Updating task " + update.taskId + " to status " + update.newStatus);

            Log.d(TAG, "TaskStatusManager: Task " + update.taskId + " status updated to " + update.newStatus + " - " + update.reason);

        } catch (Exception e) {
            Log.e(TAG, "TaskStatusManager: Error updating task status", e);
        }
    }

    /**
     * Force immediate status update
     */
    public void forceUpdate() {
        Log.d(TAG, "TaskStatusManager: Force update requested");
        // This one-off run ignores isRunning and does not reschedule itself.
        handler.post(() -> updateTaskStatuses());
    }

    /**
     * Data class for status updates
     */
    private static class TaskUpdateInfo {
        /**
         * Each instance is one queued change, built during the scan and used by updateTaskStatus
         * afterwards.
         */
        final int taskId;
        final int newStatus;
        final String reason;

        TaskUpdateInfo(int taskId, int newStatus, String reason) {
            this.taskId = taskId;
            this.newStatus = newStatus;
            this.reason = reason;
        }
    }
}
