/*
 * Static helpers that the task-screen tests share. They sync the local database through
 * DataLoader, create tasks and task logs through ApiHandler, and read back what Host.backend holds
 * or what list adapters show. Each network helper blocks the test by flipping a one-element
 * boolean array from its callback and idling until it is set. Every helper works against the one
 * Robolectric application that app() returns, so they share its database and ApiHandler instance.
 */
package com.cytalin.opsmanager.Task;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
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

    /**
     * All helpers use this application context, so DataLoader, DBHandler and ApiHandler work on
     * the same app state that the activities under test see.
     */
    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fills the local database from the stand-in, as the splash screen does before MainActivity. */
    public static void load(String token) throws Exception {
        // A one-element array, because a lambda may only capture effectively final locals; the
        // callback writes into it and the wait below reads it.
        boolean[] done = {false};
        // The callback's result is ignored: a failed load ends the wait just as a successful one
        // does, so callers must check the database themselves.
        new DataLoader(app(), new DBHandler(app())).loadData(token, ok -> done[0] = true);
        Host.idleUntil(() -> done[0]);
    }

    /** Lets the next DataLoader.loadData pass its 10 s throttle, as that much time would. */
    public static void unthrottle() throws Exception {
        // The field is private and static, so it is opened by reflection and set with a null
        // target; writing 0L makes the last load look long past.
        Field f = DataLoader.class.getDeclaredField("lastLoadDataMs");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    private static RequestBody part(String s) {
        // Every multipart field, numbers included, is sent as a plain-text body built from its
        // string form.
        return RequestBody.create(MediaType.parse("text/plain"), s);
    }

    /** Waits for an ApiHandler call the way the app's callbacks arrive, on the main looper. */
    private static void await(java.util.function.Consumer<Callback<ApiResponse>> call) throws Exception {
        // The flag is set for success and failure alike, so await returns without telling which
        // happened; the outcome is only visible through tasks() or later reads.
        boolean[] done = {false};
        call.accept(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> c, Response<ApiResponse> response) {
                done[0] = true;
            }

            @Override
            public void onFailure(Call<ApiResponse> c, Throwable t) {
                done[0] = true;
            }
        });
        Host.idleUntil(() -> done[0]);
    }

    /** Adds a task at the stand-in through ApiHandler (several members: one group) and returns its copies. */
    public static List<JsonObject> add(String token, String title, long deadlineMs, String priority,
                                       List<MultipartBody.Part> files, Integer... members) throws Exception {
        // Minute precision in the JVM's default time zone: seconds and milliseconds of deadlineMs
        // are dropped from this field.
        RequestBody deadline = part(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date(deadlineMs)));
        RequestBody link = part("https://example.org/doc");
        ApiHandler api = ApiHandler.getInstance(app());
        await(cb -> {
            // More than one member takes the group call with the whole list. Exactly one member
            // takes the single call. With no members, members[0] throws
            // ArrayIndexOutOfBoundsException.
            if (members.length > 1) {
                api.addTaskMultiple(part(title), part("About " + title), link, deadline, part(priority),
                        Arrays.asList(members), files, token, cb);
            } else {
                // The same deadline is also sent as whole seconds: 1_700_000_000_999 ms becomes
                // "1700000000", since the division truncates.
                api.addTask(part(title), part("About " + title), part(String.valueOf(members[0])), link, deadline,
                        part(String.valueOf(deadlineMs / 1000)), part(priority), files, token, cb);
            }
        });
        // The lookup is by title alone, so tasks added earlier with the same title are returned
        // too; callers should use unique titles.
        return tasks(title);
    }

    /** Posts a task log at the stand-in as the token's user. */
    public static void log(String token, int taskId, String message, String actionType) throws Exception {
        await(cb -> ApiHandler.getInstance(app()).addTaskLog(String.valueOf(taskId), message, actionType, token, cb));
    }

    /** The texts of view id in every row the RecyclerView's adapter holds. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a freshly created and bound holder, so this works without
            // measuring or laying out the RecyclerView; a null adapter throws.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(text(holder.itemView, id));
        }
        return texts;
    }

    public static String text(View root, int id) {
        // Throws NullPointerException if id is absent under root and ClassCastException if the
        // view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row a task list shows for this title. */
    public static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items must be TaskListModel. The first exact title match wins, and getView with a
            // null convertView builds a new row view rather than reusing one.
            if (((TaskListModel) list.getAdapter().getItem(i)).getTitle().equals(title)) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError(title + " not listed");
    }

    /** A "task" extra with only the id; TaskDetailActivity reads the rest from the database. */
    public static Intent taskIntent(int id) {
        // Every other constructor argument is null or zero; only the id, second to last, carries
        // data.
        return new Intent().putExtra("task", new TaskListModel(null, null, 0, 0, null, null, null, null, null, null, null, 0, null, id, 0));
    }

    /** The stand-in's copies of the task with this title. */
    public static List<JsonObject> tasks(String title) {
        List<JsonObject> found = new ArrayList<>();
        // A returned element without a "title" member makes get return null and the call on it
        // throw.
        for (JsonElement e : Host.backend.tasks()) {
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) found.add(e.getAsJsonObject());
        }
        return found;
    }
}
