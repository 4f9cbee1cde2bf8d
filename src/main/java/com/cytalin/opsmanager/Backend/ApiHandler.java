/*
 * Builds and sends this app's backend requests through one shared client that Retrofit generates
 * from ApiService. Each public method turns its arguments into the shapes the endpoint needs, adds
 * "Bearer " to the caller's token for the Authorization header, and enqueues the call so the
 * caller's Callback gets the parsed result or the failure later. Plain values sent in multipart
 * requests are wrapped as text/plain bodies first. getInstance must be called to get the client,
 * and the first call's context sets it up for the rest of the process.
 */
package com.cytalin.opsmanager.Backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytalin.opsmanager.Auth.ForgotPasswordRequestBody;
import com.cytalin.opsmanager.Auth.LoginRequestBody;
import com.cytalin.opsmanager.Auth.User;
import com.cytalin.opsmanager.Notification_n_Alarm.AlertNotification;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Task.Models.TaskLogListModel;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiHandler {

    /**
     * Computed once when the class loads, so the opsmanager.server property must be set before
     * ApiHandler is first touched; setting it later changes nothing.
     */
    public static final String BASE_URL = serverUrl("https://ops-server.example/");
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static ApiHandler instance;
    private final ApiService apiService;
    private final Context context;
    /**
     * Read once in the constructor, so a token stored after the singleton exists is not seen here;
     * the request methods take their token as a parameter instead.
     */
    private final String token;

    private ApiHandler(Context context) {
        // Keeps the application context rather than the one passed in, because the singleton
        // outlives any Activity that first asks for it.
        this.context = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("login_token", Context.MODE_PRIVATE);
        // An empty string stands in when nothing was saved under "token" in the login_token
        // preferences.
        token = prefs.getString("token", "");

        // Gson turns JSON responses into the declared types and also converts any non-RequestBody
        // part values, such as the employee ids in addTaskMultiple.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    /** With the system property opsmanager.server set, a URL's scheme, host and port become that server's. */
    public static String serverUrl(String url) {
        String server = System.getProperty("opsmanager.server");
        // The pattern matches only a leading http or https scheme, the host with any port, and one
        // optional slash, so the rest of the path is kept; a trailing slash is added to the server
        // when it has none. A URL with any other scheme comes back unchanged.
        return server == null ? url : url.replaceFirst("^https?://[^/]+/?", server.endsWith("/") ? server : server + "/");
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two clients; the context
     * passed on any later call is ignored.
     */
    public static synchronized ApiHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ApiHandler(context);
        }
        return instance;
    }

    public void loginUser(LoginRequestBody loginRequestBody, Callback<ApiResponse> callback) {
        Call<ApiResponse> call = apiService.login(loginRequestBody);
        // Returns at once; Retrofit runs the request on a background thread and, on Android, calls
        // the callback on the main thread.
        call.enqueue(callback);
    }
    public void getTasks(String token,Callback<TaskListModel[]> callback) {
        // The header value is "Bearer " plus the token as given, so an empty token still sends the
        // prefix with nothing after it.
        Call<TaskListModel[]> call = apiService.getTasks("Bearer " + token);
        call.enqueue(callback);
    }
    public void addTask(
            RequestBody title,
            RequestBody description,
            RequestBody member,
            RequestBody link,
            RequestBody deadline,
            RequestBody deadlineTime,
            RequestBody priority,
            List<MultipartBody.Part> files,
            String token,
            Callback<ApiResponse> callback
    ) {
        Call<ApiResponse> call = apiService.addTask(title, description, member, link, deadline, deadlineTime, priority, files, "Bearer " + token);
        call.enqueue(callback);
    }
    public void addTaskMultiple(
            RequestBody title,
            RequestBody description,
            RequestBody link,
            RequestBody deadline,
            RequestBody priority,
            List<Integer> employeeIds,
            List<MultipartBody.Part> files,
            String token,
            Callback<ApiResponse> callback
    ) {
        // Marks the task as assigned to several employees
        RequestBody employeeType = RequestBody.create(MediaType.parse("text/plain"), "multiple");

        // Unlike addTask this request sends no deadline_time part; the ids list goes out as
        // repeated employees[] parts, one per id.
        Call<ApiResponse> call = apiService.addTaskMultiple(
                title,
                description,
                employeeType,
                employeeIds,
                link,
                deadline,
                priority,
                files,
                "Bearer " + token
        );
        call.enqueue(callback);
    }
    public void addAlarmReply(
            String taskId,
            String logMessage,
            String token,
            Callback<ApiResponse> callback
    ) {
        // These text/plain bodies carry no charset in their type, so OkHttp encodes the strings as
        // UTF-8 and adds that charset to the content type.
        RequestBody taskIdPart = RequestBody.create(MediaType.parse("text/plain"), taskId);
        RequestBody logPart = RequestBody.create(MediaType.parse("text/plain"), logMessage);

        Call<ApiResponse> call = apiService.addAlarmReply(taskIdPart, logPart, "Bearer " + token);
        call.enqueue(callback);
    }
    public void forgotPassword(ForgotPasswordRequestBody forgotPasswordRequestBody,Callback<ApiResponse> callback){
        Call<ApiResponse> call = apiService.forgotPassword(forgotPasswordRequestBody);
        call.enqueue(callback);
    }
    public void getUser(String token,Callback<User> callback){
        Call<User> call = apiService.getUser("Bearer "+token);
        call.enqueue(callback);
    }
    public void getNotifications(String token,Callback<AlertNotification[]> callback){
        Call<AlertNotification[]> call = apiService.getNotifications("Bearer "+token);
        call.enqueue(callback);
    }
    public void getTaskLogs(String token,Callback<TaskLogListModel[]> callback){
        Call<TaskLogListModel[]> call = apiService.getTaskLogs("Bearer "+token);
        call.enqueue(callback);
    }
    public void getTeamByDepartment(String token,Callback<DepartmentTeamResponse> callback){
        Call<DepartmentTeamResponse> call = apiService.getTeamByDepartment("Bearer "+token);
        call.enqueue(callback);
    }
    public void getDepartmentwiseData(String token,Callback<DepartmentWiseStat[]> callback){
        Call<DepartmentWiseStat[]> call = apiService.getDepartmentwiseData("Bearer "+token);
        call.enqueue(callback);
    }
    public void addTaskLog(
            String taskId,
            String logMessage,
            String actionType,
            String token,
            Callback<ApiResponse> callback
    ) {
        RequestBody taskIdPart = RequestBody.create(MediaType.parse("text/plain"), taskId);
        RequestBody logPart = RequestBody.create(MediaType.parse("text/plain"), logMessage);
        // The action type goes out exactly as the caller gives it; nothing here checks it.
        RequestBody actionPart = RequestBody.create(MediaType.parse("text/plain"), actionType);

        Call<ApiResponse> call = apiService.addTaskLog(taskIdPart, logPart, actionPart, "Bearer " + token);
        call.enqueue(callback);
    }
    public void editProfile(
            int userId,
            String name,
            String email,
            String currentPassword,
            String newPassword,
            int userRole,
            MultipartBody.Part avatar,
            String token,
            Callback<ApiResponse> callback
    ) {
        RequestBody namePart = RequestBody.create(MediaType.parse("text/plain"), name);
        RequestBody emailPart = RequestBody.create(MediaType.parse("text/plain"), email);
        // A null current or new password is sent as an empty part, so both password fields are
        // always present in the request.
        RequestBody currentpasswordPart= RequestBody.create(MediaType.parse("text/plain"), currentPassword !=null ?  currentPassword : "");
        RequestBody newpasswordPart= RequestBody.create(MediaType.parse("text/plain"), newPassword !=null ?  newPassword : "");
        // The numeric role is sent as decimal text, so a role of 2 becomes the string "2".
        RequestBody rolePart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(userRole));

        // The avatar part is passed through as built by the caller, who sets its own form name and
        // filename.
        Call<ApiResponse> call = apiService.editProfile(
                namePart,
                emailPart,
                currentpasswordPart,
                newpasswordPart,
                rolePart,
                avatar, // Pass the avatar file as a MultipartBody.Part
                "Bearer " + token
        );
        call.enqueue(callback);
    }

}
