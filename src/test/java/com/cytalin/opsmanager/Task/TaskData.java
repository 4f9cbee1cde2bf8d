package com.cytalin.opsmanager.Task;

import android.content.Context;

import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Test data for the task screens: a signed-in user whose data DataLoader stored, tasks added at the stand-in. */
public final class TaskData {
    private TaskData() {}

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fills the local database from the stand-in, as the splash screen does before MainActivity. */
    public static String load(String token) throws Exception {
        boolean[] done = {false};
        new DataLoader(app(), new DBHandler(app())).loadData(token, ok -> done[0] = true);
        Host.idleUntil(() -> done[0]);
        return token;
    }

    /** Lets the next DataLoader.loadData pass its 10 s throttle, as that much time would. */
    public static void unthrottle() throws Exception {
        Field f = DataLoader.class.getDeclaredField("lastLoadDataMs");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    private static RequestBody text(String s) {
        return RequestBody.create(MediaType.parse("text/plain"), s);
    }

    /** Adds a task at the stand-in through ApiHandler (several members: one group) and returns its copies. */
    public static List<JsonObject> add(String token, String title, long deadlineMs, String priority,
                                       List<MultipartBody.Part> files, Integer... members) throws Exception {
        boolean[] done = {false};
        Callback<ApiResponse> cb = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                done[0] = true;
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                done[0] = true;
            }
        };
        String deadline = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date(deadlineMs));
        if (members.length > 1) {
            ApiHandler.getInstance(app()).addTaskMultiple(text(title), text("About " + title), text(""), text(deadline),
                    text(priority), Arrays.asList(members), files, token, cb);
        } else {
            ApiHandler.getInstance(app()).addTask(text(title), text("About " + title), text(String.valueOf(members[0])),
                    text(""), text(deadline), text(String.valueOf(deadlineMs / 1000)), text(priority), files, token, cb);
        }
        Host.idleUntil(() -> done[0]);
        return tasks(title);
    }

    /** The stand-in's copies of the task with this title. */
    public static List<JsonObject> tasks(String title) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : Host.backend.tasks()) {
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) found.add(e.getAsJsonObject());
        }
        return found;
    }
}
