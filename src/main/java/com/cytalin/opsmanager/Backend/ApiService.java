/*
 * Declares the backend's HTTP endpoints so that Retrofit can generate the client that ApiHandler
 * creates and calls. Login and forgot-password post a JSON body, the list and lookup calls are
 * GETs that carry only an Authorization header, and the calls that add tasks, logs, alarm replies
 * or profile changes post multipart forms. Each method returns a Call that ApiHandler enqueues,
 * and the declared type tells Gson what to parse the response into.
 */
package com.cytalin.opsmanager.Backend;

import com.cytalin.opsmanager.Auth.ForgotPasswordRequestBody;
import com.cytalin.opsmanager.Auth.LoginRequestBody;
import com.cytalin.opsmanager.Auth.User;
import com.cytalin.opsmanager.Notification_n_Alarm.AlertNotification;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Task.Models.TaskLogListModel;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {
    /**
     * A path that starts with a slash resolves against the host root of the base URL and replaces
     * any path the base URL has.
     */
    @POST("/api/v1/login")
    Call<ApiResponse> login(@Body LoginRequestBody loginRequestBody);

    @POST("/api/v1/forgot-password")
    Call<ApiResponse> forgotPassword(@Body ForgotPasswordRequestBody forgotPasswordRequestBody);
    @GET("/api/v1/task/list")
    Call<TaskListModel[]> getTasks(@Header("Authorization") String authtoken );

    @GET("/api/v1/user/get")
    Call<User> getUser(@Header("Authorization") String authtoken);

    @GET("/api/v1/notification/list")
    Call<AlertNotification[]> getNotifications(@Header("Authorization") String authtoken);

    /**
     * Having no leading slash, this path is appended after the base URL's own path rather than at
     * the host root.
     */
    @GET("api/v1/task/log-list")
    Call<TaskLogListModel[]> getTaskLogs(@Header("Authorization") String authtoken);

    @GET("/api/v1/team")
    Call<DepartmentTeamResponse> getTeamByDepartment(@Header("Authorization") String authtoken);

    @GET("/api/v1/get-departmentwise-data")
    Call<DepartmentWiseStat[]> getDepartmentwiseData(@Header("Authorization") String authtoken);

    @Multipart
    @POST("/api/v1/task/add")
    Call<ApiResponse> addTask(
            @Part("title") RequestBody title,
            @Part("description") RequestBody description,
            @Part("member") RequestBody member,
            @Part("link") RequestBody link,
            @Part("deadline") RequestBody deadline,
            @Part("deadline_time") RequestBody deadlineTime,
            @Part("priority") RequestBody priority,
            @Part List<MultipartBody.Part> files,
            @Header("Authorization") String authtoken
    );

    /**
     * Sends the task id and the reply text as two text fields.
     */
    @Multipart
    @POST("/api/v1/alarm-reply/add")
    Call<ApiResponse> addAlarmReply(
            @Part("task_id") RequestBody taskId,

            @Part("log_message") RequestBody logMessage,
            @Header("Authorization") String authtoken
    );
    @Multipart
    @POST("/api/v1/task/add/multiple")
    Call<ApiResponse> addTaskMultiple(
            @Part("title") RequestBody title,
            @Part("description") RequestBody description,
            @Part("employee") RequestBody employeeType,
            @Part("employees[]") List<Integer> employeeIds,
            @Part("link") RequestBody link,
            @Part("deadline") RequestBody deadline,
            @Part("priority") RequestBody priority,
            @Part List<MultipartBody.Part> files,
            @Header("Authorization") String authtoken
    );
    /**
     * Sends task_id, log_message and action_type as three text fields.
     */
    @Multipart
    @POST("/api/v1/task-log/add")
    Call<ApiResponse> addTaskLog(
            @Part("task_id") RequestBody taskId,
            @Part("log_message") RequestBody logMessage,
            @Part("action_type") RequestBody actionType,
            @Header("Authorization") String authtoken
    );
    /**
     * The current password goes in the "password" part and the replacement goes in "newpassword",
     * both as text/plain, as does the role in "role". The avatar part names itself.
     */
    @Multipart
    @POST("/api/v1/profile/edit")
    Call<ApiResponse> editProfile(
            @Part("name") RequestBody name,
            @Part("email") RequestBody email,
            @Part("password") RequestBody password,
            @Part("newpassword") RequestBody newpassword,
            @Part("role") RequestBody role,
            @Part MultipartBody.Part avatar,
            @Header("Authorization") String authtoken
    );

}
