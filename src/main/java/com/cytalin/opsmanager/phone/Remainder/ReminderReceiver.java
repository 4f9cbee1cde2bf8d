/*
 * Handles a fired reminder broadcast. It reads the reminder's details from the intent extras,
 * shows a notification, deletes the stored reminder and then passes the same extras to
 * ReminderNotificationService. A partial wake lock is taken before any of this and released in a
 * finally block, so the CPU stays on while the database and service work runs. When the id or
 * number is missing, the trigger is only logged.
 */
package com.cytalin.opsmanager.phone.Remainder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.cytalin.opsmanager.Database.DBHandler;

public class ReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "ReminderReceiver";
    private static final String WAKE_LOCK_TAG = "com.cytalin.opsmanager:ReminderWakeLock";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received reminder trigger");
        
        // Keep the CPU awake while the reminder is processed
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen can stay off. The tag
        // identifies this lock in power diagnostics.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, 
            WAKE_LOCK_TAG);
        
        // The timeout releases the lock by itself if processing hangs, so the lock is never held
        // past one minute.
        wakeLock.acquire(60000); // Hold for 1 minute max
        
        try {
            // Extract reminder details
            long reminderId = intent.getLongExtra("reminder_id", -1);
            String phoneNumber = intent.getStringExtra("phone_number");
            String contactName = intent.getStringExtra("contact_name");
            // If the type extra is missing, it falls back to 1.
            int reminderType = intent.getIntExtra("reminder_type", 1);
            String notes = intent.getStringExtra("notes");
            
            // -1 is the default passed above, so it marks a missing id. A missing number also
            // rejects the trigger.
            if (reminderId != -1 && phoneNumber != null) {
                // Show notification
                ReminderHelper.showReminderNotification(context, reminderId, phoneNumber, contactName, reminderType, notes);
                
                // Delete the reminder from the database since it has been triggered
                DBHandler dbHandler = new DBHandler(context);
                // The delete runs after the notification. If showing the notification throws, the
                // catch below skips the delete and the reminder row stays.
                dbHandler.deleteReminder(reminderId);
                
                // Start the reminder notification service
                startReminderService(context, reminderId, phoneNumber, contactName, reminderType, notes);
            } else {
                Log.e(TAG, "Invalid reminder data");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing reminder", e);
        } finally {
            // The timed acquire may already have expired, and releasing a lock that is not held
            // throws, hence the check.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
    
    /**
     * Forwards all five values under the same extra keys the receiver read them from.
     */
    private void startReminderService(Context context, long reminderId, String phoneNumber, 
                                     String contactName, int reminderType, String notes) {
        Intent serviceIntent = new Intent(context, ReminderNotificationService.class);
        serviceIntent.putExtra("reminder_id", reminderId);
        serviceIntent.putExtra("phone_number", phoneNumber);
        serviceIntent.putExtra("contact_name", contactName);
        serviceIntent.putExtra("reminder_type", reminderType);
        serviceIntent.putExtra("notes", notes);
        
        // From Android 8.0, a start from the background must use startForegroundService, and the
        // started service must then call startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
