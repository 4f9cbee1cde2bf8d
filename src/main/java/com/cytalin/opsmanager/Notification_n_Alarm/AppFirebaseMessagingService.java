/*
 * Receives Firebase Cloud Messaging tokens and messages for the app. A new token is saved under
 * the key "fcm_token" in private preferences of the same name. A data message whose "is_alarm"
 * equals 1 schedules an alarm ten seconds ahead through AlarmSettings, aimed at AlarmReciever with
 * the task's title, id and description. It also records an "Alarm Triggered" timeline event in
 * DBHandler and, when a login token is stored, reports NOTIFICATION_RECEIVED to the backend. Any
 * data message then asks DataLoader to refresh data with that login token, while a message with no
 * data schedules a fixed sample alarm instead. onCreate must run first, since it builds the alarm
 * helper and database handler that message handling uses.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Database.DBHandler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AppFirebaseMsgService"; // Tag for logging

    private AlarmManager alarmManager;
    private AlarmSettings alarmSettings;


    private DBHandler dbHandler;

    /**
     * Reassigned from each data message before it is read, so it only holds the latest message's
     * flag; the value 1 selects alarm scheduling.
     */
    private int isAlarm = 0;


    /**
     * Builds the handlers onMessageReceived relies on; scheduling goes through alarmSettings, not
     * the alarm manager held here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize any necessary components here
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        dbHandler = new DBHandler(this);
        alarmSettings = new AlarmSettings(this);


    }

    // Store latest token
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Any failure while saving is caught and logged, so a token refresh never throws out of
        // the service; apply() writes to disk asynchronously.
        try {
            Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onNewToken: Received new token");
            SharedPreferences sp = getSharedPreferences("fcm_token", Context.MODE_PRIVATE);
            // Store token name as "fcm_token"
            sp.edit().putString("fcm_token", token).apply();
            Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onNewToken: Token saved to SharedPreferences");
        } catch (Throwable t) {
            Log.e("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onNewToken: Failed saving token", t);
        }
    }

    @Override
// The Method is called when a data message is received
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d("MYPA_DIAGNOSTIC_Alarm", "AppFirebaseMessagingService.onMessageReceived: Firebase message received From: " + remoteMessage.getFrom());
        Log.d("MYPA_DIAGNOSTIC_Alarm", "AppFirebaseMessagingService.onMessageReceived: Data payload size: " + (remoteMessage.getData() != null ? remoteMessage.getData().size() : "null"));

        Log.d("MYPA_DIAGNOSTIC_Alarm", "AppFirebaseMessagingService.onMessageReceived: Processing message...");
        // A fresh loader is made for each message, bound to the shared dbHandler, and is only used
        // on the data-payload path.
        DataLoader dataLoader = new DataLoader(this, dbHandler);

        // A non-empty data map takes the task path; an empty map falls through to the sample alarm
        // at the end.
        if(!remoteMessage.getData().isEmpty()) {

            Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Data payload keys: " + remoteMessage.getData().keySet());
            
            // A missing or non-numeric "is_alarm" counts as 0, so the message only loads data.
            try {
                isAlarm = Integer.parseInt(remoteMessage.getData().get("is_alarm"));
            } catch (NumberFormatException e) {
                isAlarm = 0;
            }

            // Each lookup yields null when its key is absent, and a null title or id is still
            // passed on below.
            String taskTitle = remoteMessage.getData().get("task_title");
            String taskId = remoteMessage.getData().get("task_id");
            String taskDesc = remoteMessage.getData().get("description");
            
            Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Parsed data - isAlarm: " + isAlarm + ", taskTitle: " + taskTitle + ", taskId: " + taskId);

            if (isAlarm == 1) {
                Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Scheduling alarm for task: " + taskTitle);

                // Example: a message handled at time T ms fires its alarm at T + 10000 ms; the
                // payload carries no time of its own.
                long alarmTimeInMillis = System.currentTimeMillis() + 10000; // 10 second from now (10000ms = 10 seconds)
                Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Alarm trigger time: " + alarmTimeInMillis + " (current: " + System.currentTimeMillis() + ")");

//              Navigating to Alarm broadcast receiver to trigger and show the alarm activity
                Intent intent = new Intent(getApplicationContext(), AlarmReciever.class);
                intent.putExtra("TASK_TITLE", taskTitle);
                // A null taskId still gives a request code, because String.valueOf turns it into
                // "null", so all id-less alarms share one code.
                intent.putExtra("TASK_ID", taskId);
                // The description extra is added only when present, so the receiver sees no
                // TASK_DESC key when the message had none.
                if (taskDesc != null) {
                    intent.putExtra("TASK_DESC", taskDesc);
                }

                // The request code comes from the task id, so an alarm replaces only a pending
                // alarm of the same task.
                alarmSettings.setAlarm(alarmTimeInMillis, intent, String.valueOf(taskId).hashCode());
                Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Alarm scheduled successfully");

                // Track lifecycle event for this task
                dbHandler.insertOrUpdateTimelineEvent(taskId, "Alarm Triggered", String.valueOf(System.currentTimeMillis()));

                // Notification specific for received notification from FCM for task assignment
                Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Task assignment notification received for: " + taskTitle);

                // Log a NOTIFICATION_RECEIVED event for the task on the backend
                try {
                    // An empty login token skips only this backend log; the alarm and the timeline
                    // entry are already written by this point.
                    String authToken = getSharedPreferences("login_token", Context.MODE_PRIVATE).getString("token", "");
                    if (authToken != null && !authToken.isEmpty()) {
                        // The call is asynchronous: the callback only logs the outcome, and
                        // neither result affects scheduling or data loading.
                        ApiHandler.getInstance(getApplicationContext()).addTaskLog(
                                String.valueOf(taskId),
                                "Notification received",
                                "NOTIFICATION_RECEIVED",
                                authToken,
                                new Callback<ApiResponse>() {
                                    @Override
                                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                                        Log.d("MYPA_DIAGNOSTIC", "Logged NOTIFICATION_RECEIVED for task " + taskId);
                                    }

                                    @Override
                                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                                        Log.e("MYPA_DIAGNOSTIC", "Failed to log NOTIFICATION_RECEIVED: " + t.getMessage());
                                    }
                                });
                    }
                } catch (Throwable ex) {
                    // Any exception from building or queuing the request is caught here, so the
                    // data refresh below still runs.
                    Log.e("MYPA_DIAGNOSTIC", "Error logging NOTIFICATION_RECEIVED", ex);
                }
            } else {
                Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: isAlarm is not 1, skipping alarm scheduling");
            }

//          Handling data load on FCM message arrival
            String token = getSharedPreferences("login_token", Context.MODE_PRIVATE).getString("token","");
            Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: User token found: " + (token != null && !token.isEmpty()));
            // Data is refreshed for every data message, alarm or not, but only when the user has a
            // stored login token.
            if(!token.isEmpty())
            {
                dataLoader.loadData(token);
                Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Data loading initiated");
            }
        } else {
            // A message with no data still schedules an alarm ten seconds ahead, carrying fixed
            // placeholder extras.
            Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: No data payload, scheduling sample alarm");
            // scheduling a sample alarm
            long alarmTime = System.currentTimeMillis() + 10000; // 10 second from now (10000ms = 10 seconds)
            Intent intent = new Intent(getApplicationContext(), AlarmReciever.class);
            intent.putExtra("TASK_TITLE", "Sample");
            intent.putExtra("TASK_ID", "Sample");
            intent.putExtra("TASK_DESC", "Sample task description");

            // Request code 1 is fixed, so a new sample alarm replaces any pending one with that
            // code.
            alarmSettings.setAlarm(alarmTime, intent, 1);
            Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Sample alarm scheduled");
        }
        Log.d("MYPA_DIAGNOSTIC", "AppFirebaseMessagingService.onMessageReceived: Processing complete");
    }
}
