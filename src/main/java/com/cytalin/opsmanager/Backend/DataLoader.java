/*
 * Refreshes the local database from the server. loadData starts six independent API calls through
 * ApiHandler: user, tasks, notifications, department stats, task logs and team. Each successful
 * body replaces the matching table through DBHandler. A counter shared by the six callbacks
 * decides when the refresh is over, then shows a toast and reports to the optional LoadCallback
 * whether any call failed at the network level. Static flags and timestamps throttle whole
 * refreshes to one per ten seconds, and the team sync to one per minute after its last successful
 * sync. loadTasks and loadTaskLogsOnly refresh subsets without that throttling.
 */
package com.cytalin.opsmanager.Backend;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.cytalin.opsmanager.Auth.User;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Notification_n_Alarm.AlertNotification;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Task.Models.TaskLogListModel;
import com.cytalin.opsmanager.Team.DepartmentMember;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The throttle state below is static, so every DataLoader instance shares it and creating a new
 * instance does not reset the limits.
 */
public class DataLoader {

    private final Context context;
    private final DBHandler dbHandler;
    // Simple in-process de-duplication for team sync to avoid overlapping/frequent requests
    private static volatile boolean teamSyncInProgress = false;
    /**
     * Set only after a team response with a body has been stored, so a failed sync never delays
     * the next attempt. Starting at 0 means the first sync in the process is never throttled.
     */
    private static volatile long lastTeamSyncMs = 0L;
    
    // De-duplication for loadData() to prevent duplicate calls from multiple simultaneous triggers
    private static volatile boolean loadDataInProgress = false;
    /**
     * Stamped when a refresh starts, not when it ends, so the ten-second window is measured from
     * the start of the previous accepted refresh.
     */
    private static volatile long lastLoadDataMs = 0L;
    private static final long MIN_LOAD_DATA_INTERVAL_MS = 10000L; // Minimum 10 seconds between loadData() calls
    /**
     * Guards the check and the update of loadDataInProgress and lastLoadDataMs together, so two
     * simultaneous callers cannot both pass the gate.
     */
    private static final Object loadDataLock = new Object();

    /**
     * The context is used for toasts and to obtain the ApiHandler instance for every request.
     */
    public DataLoader(Context context, DBHandler dbHandler) {
        this.context = context;
        this.dbHandler = dbHandler;
    }

    public void loadNotificcations(String token){
        // Create OkHttpClient with 30 second timeouts
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        new Retrofit.Builder()
                .baseUrl(ApiHandler.serverUrl("https://backend.example/"))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();


    }
    /**
     * Reloads the task list and the task logs from the server, as loadData's steps 2 and 5 do. The
     * callback gets the task-log step's result.
     */
    public void loadTasks(String token, LoadCallback callback) {
        // The task logs are requested on their own, and the callback is driven only by that
        // request. Its timing and result therefore say nothing about the task list, whose failure
        // below is only logged.
        loadTaskLogsOnly(token, callback);
        ApiHandler.getInstance(context).getTasks(token, new Callback<TaskListModel[]>() {
            @Override
            public void onResponse(Call<TaskListModel[]> call, Response<TaskListModel[]> response) {
                if (response.isSuccessful() && response.body() != null) saveTasks(response.body());
            }

            @Override
            public void onFailure(Call<TaskListModel[]> call, Throwable t) {
                Log.e("MYPA_DIAGNOSTIC", "DataLoader.loadTasks: failure=" + t.getMessage());
            }
        });
    }

    /** Replaces task_lists with the tasks the server sent. */
    private void saveTasks(TaskListModel[] tasks) {
        // The table is cleared before inserting, so it holds only the tasks the server just sent;
        // an empty array leaves it empty.
        dbHandler.deleteAllFromTable("task_lists");
        
        // Insert each task individually with its own ID
        for (TaskListModel task : tasks) {
            dbHandler.insertOrUpdateTask(
                    task.created_at,
                    task.updated_at,
                    task.from_user,
                    task.to_user,
                    task.title,
                    task.link_if_any,
                    task.given_deadline,
                    task.deadline_time,
                    task.description,
                    task.from_user_name,
                    task.to_user_name,
                    task.status,
                    task.file_links,
                    task.id,
                    task.priority,
                    task.group_id
            );
        }
    }


    /**
     * Overload for callers that need no completion notice; it goes through the same token check
     * and throttling.
     */
    public void loadData(String token) {
        loadData(token, null);
    }

    public void loadData(String token, LoadCallback callback) {
        // Without a token nothing is requested and the throttle state is untouched, so a later
        // call that has a token still runs.
        if (token == null || token.isEmpty()) {
            Toast.makeText(context, "No token found.", Toast.LENGTH_SHORT).show();
            if (callback != null) callback.onComplete(false);
            return;
        }
        
        // De-duplication: Check if already in progress or called too recently
        synchronized (loadDataLock) {
            long currentMs = System.currentTimeMillis();
            // Both rejections report false to the callback. For example, a refresh started at
            // 100000 ms blocks another at 105000 ms (5000 < 10000) but allows one at 110000 ms.
            if (loadDataInProgress) {
                Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: Already in progress, skipping duplicate call");
                if (callback != null) callback.onComplete(false);
                return;
            }
            if (currentMs - lastLoadDataMs < MIN_LOAD_DATA_INTERVAL_MS) {
                Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: Throttled - last call was " + (currentMs - lastLoadDataMs) + "ms ago");
                if (callback != null) callback.onComplete(false);
                return;
            }
            loadDataInProgress = true;
            lastLoadDataMs = currentMs;
        }

        // One-element arrays let the anonymous callbacks update these values, since captured
        // locals must be effectively final.
        final int[] completed = {0};
        final boolean[] errorOccurred = {false};
        
        // Counts finished steps; the sixth one ends the refresh and releases the in-progress flag
        class CompletionChecker {
            /**
             * Each step must call this exactly once. The target of 6 matches the six steps started
             * below, and the team-skip branch repeats the same number, so adding or removing a
             * step means changing both.
             */
            void checkAndProceed() {
                completed[0]++;
                if (completed[0] == 6) {
                    synchronized (loadDataLock) {
                        loadDataInProgress = false;
                    }
                    // errorOccurred is set only by onFailure, so an HTTP error response such as
                    // 401 still counts as success here and produces the completion toast.
                    if (!errorOccurred[0]) {
                        Toast.makeText(context, "Refresh Complete", Toast.LENGTH_SHORT).show();
                    }
                    // Always invoke callback, even on error
                    if (callback != null) {
                        callback.onComplete(!errorOccurred[0]);
                    }
                }
            }
        }
        final CompletionChecker checker = new CompletionChecker();

        // 1. Load user info
        Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: start user fetch");
        ApiHandler.getInstance(context).getUser(token, new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: user response isSuccessful=" + response.isSuccessful());
                if (response.isSuccessful() && response.body() != null) {
                    // The user table is emptied first so that only the user returned for this
                    // token remains.
                    dbHandler.deleteAllUsers();

                    User user = response.body();
                    dbHandler.addOrUpdateUser(
                            user.getId(),
                            user.getName(),
                            user.getEmail(),
                            user.getEmail_verified_at(),
                            String.valueOf(user.getRole()),
                            user.getAvatar()
                    );
                }
                checker.checkAndProceed();
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e("MYPA_DIAGNOSTIC", "DataLoader.loadData: user failure=" + t.getMessage());
                // A network failure marks the whole refresh as failed but still counts the step,
                // so the refresh can still finish.
                errorOccurred[0] = true;
                Toast.makeText(context, "Failed to load user info: " + t.getMessage(), Toast.LENGTH_LONG).show();
                checker.checkAndProceed();
            }
        });

        // 2. Load tasks
        Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: start tasks fetch");
        ApiHandler.getInstance(context).getTasks(token, new Callback<TaskListModel[]>() {
            @Override
            public void onResponse(Call<TaskListModel[]> call, Response<TaskListModel[]> response) {
                Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: tasks response isSuccessful=" + response.isSuccessful());
                if (response.isSuccessful() && response.body() != null) {
                    saveTasks(response.body());
                }
                checker.checkAndProceed();
            }

            @Override
            public void onFailure(Call<TaskListModel[]> call, Throwable t) {
                Log.e("MYPA_DIAGNOSTIC", "DataLoader.loadData: tasks failure=" + t.getMessage());
                errorOccurred[0] = true;
                Toast.makeText(context, "Failed to load tasks: " + t.getMessage(), Toast.LENGTH_LONG).show();
                checker.checkAndProceed();
            }
        });

        // 3. Load notifications
        Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: start notifications fetch");
        ApiHandler.getInstance(context).getNotifications(token, new Callback<AlertNotification[]>() {
            @Override
            public void onResponse(Call<AlertNotification[]> call, Response<AlertNotification[]> response){
                Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: notifications response isSuccessful=" + response.isSuccessful());
                if(response.isSuccessful() && response.body() != null){
                    // Notifications are replaced wholesale only when a body arrived; otherwise the
                    // stored ones stay as they were.
                    dbHandler.deleteAllFromTable("alert_notifications");
                    for(AlertNotification an : response.body()){
                        dbHandler.insertUpdateNotification(
                                an.title,
                                an.payload,
                                an.status,
                                an.user_id,
                                an.updated_at
                        );
                    }
                }
                checker.checkAndProceed();
            }

            @Override
            public void onFailure(Call<AlertNotification[]> call, Throwable t){
                Log.e("MYPA_DIAGNOSTIC", "DataLoader.loadData: notifications failure=" + t.getMessage());
                errorOccurred[0] = true;
                Toast.makeText(context, "Failed to load notifications: " + t.getMessage(), Toast.LENGTH_LONG).show();
                checker.checkAndProceed();
            }
        });

        // 4. Load department-wise stats
        Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: start department stats fetch");
        ApiHandler.getInstance(context).getDepartmentwiseData(token, new Callback<DepartmentWiseStat[]>(){
            @Override
            public void onResponse(Call<DepartmentWiseStat[]> call, Response<DepartmentWiseStat[]> response){
                Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: dept stats response isSuccessful=" + response.isSuccessful());
                if(response.isSuccessful() && response.body() != null){
                    dbHandler.deleteAllFromTable("department_stats");
                    for(DepartmentWiseStat dep : response.body()){
                        // Negative counts from the server are clamped to zero; for example, a
                        // pendingTask of -2 is stored as 0.
                        int total = Math.max(0, dep.totalTask);
                        int pending = Math.max(0, dep.pendingTask);
                        // This local shadows the outer completed counter only inside this
                        // callback, so it does not affect the step count.
                        int completed = Math.max(0, dep.completedTask);
                        dbHandler.upsertDepartmentStat(
                                dep.id,
                                dep.name,
                                total,
                                pending,
                                completed
                        );
                    }
                }
                checker.checkAndProceed();
            }
            @Override
            public void onFailure(Call<DepartmentWiseStat[]> call, Throwable t){
                Log.e("MYPA_DIAGNOSTIC", "DataLoader.loadData: dept stats failure=" + t.getMessage());
                errorOccurred[0] = true;
                Toast.makeText(context, "Failed to load department stats: " + t.getMessage(), Toast.LENGTH_LONG).show();
                checker.checkAndProceed();
            }
        });

        // 5. Load task logs
        Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: start task logs fetch");
        ApiHandler.getInstance(context).getTaskLogs(token, new Callback<TaskLogListModel[]>(){
            @Override
            public void onResponse(Call<TaskLogListModel[]> call, Response<TaskLogListModel[]> response){
                Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: task logs response isSuccessful=" + response.isSuccessful());
                if(response.isSuccessful() && response.body() != null){
                    // This is the same table replacement that loadTaskLogsOnly performs.
                    dbHandler.deleteAllFromTable("task_logs");
                    for(TaskLogListModel taskLog : response.body()){
                        dbHandler.insertTaskLog(
                                taskLog.getCreated_at(),
                                taskLog.getUpdated_at(),
                                taskLog.getUser_id(),
                                taskLog.getTask_id(),
                                taskLog.getLink_if_any(),
                                taskLog.getAction_type(),
                                taskLog.getDescription()
                        );
                    }
                }
                checker.checkAndProceed();
            }
            @Override
            public void onFailure(Call<TaskLogListModel[]> call, Throwable t){
                Log.e("MYPA_DIAGNOSTIC", "DataLoader.loadData: task logs failure=" + t.getMessage());
                errorOccurred[0] = true;
                Toast.makeText(context, "Failed to load task logs: " + t.getMessage(), Toast.LENGTH_LONG).show();
                checker.checkAndProceed();
            }
        });

        // 6. Load team from API and persist to SQLite (with overlap guard + 60s frequency limit)
        Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: start team fetch");
        // The team step is skipped while a sync is running, or if the last successful sync was
        // under a minute ago, for example 45000 ms earlier.
        final long nowMs = System.currentTimeMillis();
        if (teamSyncInProgress || (nowMs - lastTeamSyncMs) < 60_000L) {
            Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: skip team sync (in progress or throttled)");
            // still mark this step completed
            completed[0]++;
            if (completed[0] == 6) {
                if (!errorOccurred[0]) {
                    Toast.makeText(context, "Refresh Complete", Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    callback.onComplete(!errorOccurred[0]);
                }
            }
            // Returning here only ends this method; steps 1 to 5 are already in flight and finish
            // through their callbacks.
            return;
        }

        // Set before the request, so an overlapping refresh skips the team step until this
        // request's callback clears the flag.
        teamSyncInProgress = true;
        ApiHandler.getInstance(context).getTeamByDepartment(token, new Callback<DepartmentTeamResponse>() {

            @Override
            public void onResponse(Call<DepartmentTeamResponse> call, Response<DepartmentTeamResponse> response) {
                Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: team response isSuccessful=" + response.isSuccessful());
                if (response.isSuccessful() && response.body() != null) {
                    DepartmentTeamResponse body = response.body();
                    // Members are cleared only when a body arrived, so a failed or unsuccessful
                    // response keeps the previous team.
                    dbHandler.deleteAllMembers();
                    Map<String, List<DepartmentMember>> deptMap = body.getDepartmentsMap();
                    for (Map.Entry<String, List<DepartmentMember>> e : deptMap.entrySet()) {
                        String department = e.getKey();
                        List<DepartmentMember> list = e.getValue();
                        // A department with a null list is skipped. Every member is stored with
                        // its department key, such as "A".
                        if (list == null) continue;
                        for (DepartmentMember m : list) {
                            dbHandler.insertOrUpdateMember(
                                    m.getMemberId(),
                                    m.getName(),
                                    m.getDesignation(),
                                    m.getProfileUrl(),
                                    m.getAvailability(),
                                    m.getStatus(),
                                    department
                            );
                        }
                    }
                    // The one-minute window is stamped only here, after the members have been
                    // stored.
                    lastTeamSyncMs = System.currentTimeMillis();
                    Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadData: team stored");
                }
                checker.checkAndProceed();
                // Cleared after both outcomes, so the next refresh can sync the team again.
                teamSyncInProgress = false;
            }

            @Override
            public void onFailure(Call<DepartmentTeamResponse> call, Throwable t) {
                Log.e("MYPA_DIAGNOSTIC", "DataLoader.loadData: team failure=" + t.getMessage());
                errorOccurred[0] = true;
                Toast.makeText(context, "Failed to load team: " + t.getMessage(), Toast.LENGTH_LONG).show();
                checker.checkAndProceed();
                teamSyncInProgress = false;
            }
        });
    }

    /**
     * Called once per loadData or loadTaskLogsOnly request. false means the call was rejected, had
     * no token, or failed as that method defines failure.
     */
    public interface LoadCallback {
        void onComplete(boolean success);
    }

    /**
     * Load only task logs.
     */
    public void loadTaskLogsOnly(String token, LoadCallback callback) {
        if (token == null || token.isEmpty()) {
            if (callback != null) callback.onComplete(false);
            return;
        }

        Log.d("MYPA_DIAGNOSTIC", "DataLoader.loadTaskLogsOnly: Loading task logs only");
        ApiHandler.getInstance(context).getTaskLogs(token, new Callback<TaskLogListModel[]>() {
            @Override
            public void onResponse(Call<TaskLogListModel[]> call, Response<TaskLogListModel[]> response) {
                if (response.isSuccessful() && response.body() != null) {
                    dbHandler.deleteAllFromTable("task_logs");
                    for (TaskLogListModel taskLog : response.body()) {
                        dbHandler.insertTaskLog(
                                taskLog.getCreated_at(),
                                taskLog.getUpdated_at(),
                                taskLog.getUser_id(),
                                taskLog.getTask_id(),
                                taskLog.getLink_if_any(),
                                taskLog.getAction_type(),
                                taskLog.getDescription()
                        );
                    }
                }
                // Reports the HTTP status alone: a successful response with no body yields true
                // while leaving the table as it was.
                if (callback != null) callback.onComplete(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<TaskLogListModel[]> call, Throwable t) {
                Log.e("MYPA_DIAGNOSTIC", "DataLoader.loadTaskLogsOnly: failure=" + t.getMessage());
                if (callback != null) callback.onComplete(false);
            }
        });
    }

    public void loadUser(String token) {
        new Retrofit.Builder()
                .baseUrl(ApiHandler.serverUrl("https://backend.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }
}
