/*
 * Checks that DataLoader mirrors what the backend serves into the local tables. load runs loadData
 * and polls until its callback sets result. served fetches an endpoint directly with the same
 * token. servedRows and storedRows reduce the JSON and the table to sorted lists of pipe-joined
 * rows, so the two sides compare regardless of order. The tests cover a full load, refused or
 * failing loads that must leave earlier rows alone, and loadTasks replacing the task table.
 */
package com.cytalin.opsmanager.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {
    private Application app;
    private DBHandler db;
    /**
     * null means the callback has not run yet; the array lets the lambda write the value.
     */
    private final Boolean[] result = {null};

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        db = new DBHandler(app);
    }

    private void load(String token) throws Exception {
        // Cleared first, so a result left from an earlier load is not taken as this one's.
        result[0] = null;
        new DataLoader(app, db).loadData(token, success -> result[0] = success);
        Host.idleUntil(() -> result[0] != null);
    }

    /** What the stand-in answers for this token at this path. */
    private static JsonElement served(String token, String path) throws Exception {
        // A plain GET outside the app's client, so the expected data does not depend on the code
        // under test.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend.url() + "api/v1/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return new JsonParser().parse(new InputStreamReader(c.getInputStream()));
    }

    private static List<String> servedRows(JsonElement list, String... keys) {
        List<String> rows = new ArrayList<>();
        // An endpoint that answers one object instead of an array counts as a single row.
        for (JsonElement e : list.isJsonArray() ? list.getAsJsonArray() : Collections.singletonList(list)) {
            StringBuilder row = new StringBuilder();
            // Keys map to columns in order, each value followed by a pipe: id 3 and name Asha give
            // 3|Asha|.
            for (String k : keys) row.append(e.getAsJsonObject().get(k).getAsString()).append('|');
            rows.add(row.toString());
        }
        Collections.sort(rows);
        return rows;
    }

    private List<String> storedRows(String table, String... columns) {
        List<String> rows = new ArrayList<>();
        // Columns and table are pasted into the SQL, and passing * gives every column in table
        // order.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT " + String.join(",", columns) + " FROM " + table, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
                rows.add(row.toString());
            }
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void loadDataStoresWhatTheServerServedForTheUser() throws Exception {
        String token = Host.signIn("asha@ops.test", "asha123");
        load(token);
        assertTrue(result[0]);

        assertEquals(servedRows(served(token, "user/get"), "id", "name", "email", "role"),
                storedRows("app_user", "id", "name", "email", "role"));
        assertEquals(servedRows(served(token, "task/list"), "id", "title", "from_user", "to_user", "status", "priority", "group_id"),
                storedRows("task_lists", "task_id", "title", "from_user", "to_user", "status", "priority", "group_id"));
        assertEquals(servedRows(served(token, "notification/list"), "title", "payload", "status", "user_id"),
                storedRows("alert_notifications", "title", "payload", "status", "to_user"));
        // Field and column names differ here: totalTask is stored as total, and likewise for the
        // others.
        assertEquals(servedRows(served(token, "get-departmentwise-data"), "id", "name", "totalTask", "pendingTask", "completedTask"),
                storedRows("department_stats", "id", "name", "total", "pending", "completed"));
        assertEquals(servedRows(served(token, "task/log-list"), "task_id", "user_id", "action_type", "description", "created_at"),
                storedRows("task_logs", "task_id", "user_id", "action_type", "description", "created_at"));
        List<String> members = new ArrayList<>();
        // The team answer is an object keyed by department; each member row gets that key appended
        // to match the members table's department column.
        for (Map.Entry<String, JsonElement> dept : served(token, "team").getAsJsonObject().entrySet()) {
            for (String m : servedRows(dept.getValue(), "id", "name", "designation", "availability", "status")) {
                members.add(m + dept.getKey() + "|");
            }
        }
        Collections.sort(members);
        // Without this check, an empty team and an empty table would pass.
        assertFalse(members.isEmpty());
        assertEquals(members, storedRows("members", "id", "name", "designation", "availability", "status", "department"));
    }

    @Test
    public void refusedOrFailingFetchesKeepThePreviousRows() throws Exception {
        load(Host.signIn("sara@ops.test", "sara123"));
        String[] tables = {"app_user", "task_lists", "alert_notifications", "department_stats", "task_logs", "members"};
        List<List<String>> before = new ArrayList<>();
        for (String t : tables) {
            before.add(storedRows(t, "*"));
            // Each table must have rows, or keeping them would prove nothing.
            assertFalse(t, before.get(before.size() - 1).isEmpty());
        }

        load("");
        assertFalse("no token", result[0]);
        load("not-a-token");
        // A second call this soon after the first is refused outright.
        assertFalse("throttled within 10 s", result[0]);

        Host.start(); // a later process: no throttle, same database
        load("not-a-token"); // every fetch answers 401
        for (int i = 0; i < tables.length; i++) {
            // Every table must hold exactly the rows it had before the failing load.
            assertEquals(tables[i], before.get(i), storedRows(tables[i], "*"));
        }
    }

    @Test
    public void loadTasksReloadsTaskListsFromTheServer() throws Exception {
        String token = Host.signIn("meera@ops.test", "meera123");
        // A row the server does not serve; the final equality needs loadTasks to drop it.
        db.insertOrUpdateTask("", "", 9, 9, "stale row", "", "", "", "", "", "", 0, "", 999, 0);
        // nanoTime keeps the title unique across runs against the same backend, so finding it
        // proves a fresh reload.
        String title = "loadTasks check " + System.nanoTime();
        boolean[] added = {false};
        MediaType text = MediaType.parse("text/plain");
        ApiHandler.getInstance(app).addTask(RequestBody.create(text, title), RequestBody.create(text, "d"),
                RequestBody.create(text, "3"), RequestBody.create(text, ""), RequestBody.create(text, "2030-01-01T10:00"),
                RequestBody.create(text, ""), RequestBody.create(text, "High"), new ArrayList<>(), token,
                new retrofit2.Callback<ApiResponse>() {
                    public void onResponse(retrofit2.Call<ApiResponse> c, retrofit2.Response<ApiResponse> r) { added[0] = r.isSuccessful(); }
                    public void onFailure(retrofit2.Call<ApiResponse> c, Throwable t) { throw new AssertionError(t); }
                });
        Host.idleUntil(() -> added[0]);

        new DataLoader(app, db).loadTasks(token, null);
        // The trailing pipe matches the storedRows format, so the whole title must equal a stored
        // one.
        Host.idleUntil(() -> storedRows("task_lists", "title").contains(title + "|"));
        assertEquals(servedRows(served(token, "task/list"), "id", "title", "status"),
                storedRows("task_lists", "task_id", "title", "status"));
    }
}
