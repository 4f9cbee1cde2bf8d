package com.cytalin.opsmanager.Task.Fragments;

import static com.cytalin.opsmanager.Task.TaskData.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Activities.AdminDashboardActivity;
import com.cytalin.opsmanager.Task.Activities.ViewTasksActivity;
import com.cytalin.opsmanager.Task.TaskData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    private String token;

    @Before
    public void setUp() throws Exception {
        Host.start();
        token = Host.signIn("asha@ops.test", "asha123");
    }

    private View dashboard(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.congtainer).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    @Test
    public void dashboardShowsCountersListsDepartmentsAndSelfTasks() throws Exception {
        String title = "Due soon " + System.nanoTime();
        TaskData.add(token, title, System.currentTimeMillis() + 3_600_000L, "Low", new ArrayList<>(), 2);
        TaskData.load(token);
        new DBHandler(app()).insertUpdateMyTask("Asha Menon", "High", "2026-01-02", "Self " + title, "d", "Pending", "2026-01-01");

        View v = dashboard(Robolectric.buildActivity(MainActivity.class).setup().get());

        // Expected from the stand-in: asha's tasks, their status codes and logs, deadlines as the app compares them.
        int pending = 0, completed = 0, delayed = 0, unresponded = 0;
        String now = utc(System.currentTimeMillis());
        for (JsonElement e : Host.backend.tasks()) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("from_user").getAsInt() != 1 && t.get("to_user").getAsInt() != 1) continue;
            int status = t.get("status").getAsInt();
            pending += status == 0 ? 1 : 0;
            completed += status == 1 ? 1 : 0;
            boolean logged = false, completedLog = false;
            for (JsonElement l : Host.backend.logs()) {
                if (l.getAsJsonObject().get("task_id").getAsInt() != t.get("id").getAsInt()) continue;
                logged = true;
                completedLog |= "TASK_COMPLETED".equals(l.getAsJsonObject().get("action_type").getAsString());
            }
            unresponded += logged ? 0 : 1;
            delayed += status != 1 && !completedLog && t.get("deadline_time").getAsString().compareTo(now) < 0 ? 1 : 0;
        }
        assertEquals(String.valueOf(pending), text(v, R.id.pendingTaskCounter));
        assertEquals(String.valueOf(pending), text(v, R.id.unfinished_task));
        assertEquals(String.valueOf(completed), text(v, R.id.completedTaskCounter));
        assertEquals(String.valueOf(delayed), text(v, R.id.delayedTaskCounter));
        assertEquals(String.valueOf(unresponded), text(v, R.id.unrespondedTaskCounter));

        boolean priorityShown = false;
        ViewGroup priority = v.findViewById(R.id.priority_task_list);
        for (int i = 0; i < priority.getChildCount(); i++) {
            priorityShown |= title.equals(text(priority.getChildAt(i), R.id.priority_task_title));
        }
        assertTrue(priorityShown);
        assertEquals(Math.min(4, pending), ((ViewGroup) v.findViewById(R.id.pendingTaskLL)).getChildCount());
        assertEquals(3, ((ViewGroup) v.findViewById(R.id.dept_stats_container)).getChildCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.self_assigned_section).getVisibility());
        assertEquals(1, ((ViewGroup) v.findViewById(R.id.self_assigned_tasks_grid)).getChildCount());
    }

    @Test
    public void countersOpenTheirTaskListsAndAdminDashboardShowsDepartmentsAndTeam() throws Exception {
        TaskData.load(token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = dashboard(main);
        int[] cards = {R.id.pending_tasks_card, R.id.completed_tasks_card, R.id.delayed_tasks_card, R.id.unresponded_tasks_card};
        String[] types = {"Pending Tasks", "Completed Tasks", "Delayed Tasks", "Unresponded Tasks"};
        for (int i = 0; i < cards.length; i++) {
            v.findViewById(cards[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(ViewTasksActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getStringExtra("tasksType"));
        }

        v.findViewById(R.id.adminDashboardBtn).performClick();
        AdminDashboardActivity admin = Robolectric.buildActivity(AdminDashboardActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(String.valueOf(Host.backend.tasks().size()), text(admin.getWindow().getDecorView(), R.id.total_tasks_counter));
        assertEquals(3, ((ViewGroup) admin.findViewById(R.id.dept_stats_container)).getChildCount());
        ViewGroup teams = admin.findViewById(R.id.team_hierarchy_container);
        assertEquals(3, teams.getChildCount());
        ViewGroup sectionC = (ViewGroup) teams.getChildAt(2);
        assertEquals("Department C", text(sectionC, R.id.tv_team_section_title));
        ViewGroup members = (ViewGroup) sectionC.getChildAt(1);
        assertEquals("Lata Shah", text(members.getChildAt(0), R.id.tv_name));
        assertEquals("Nikhil Rao", text(members.getChildAt(1), R.id.tv_name));
    }

    @Test
    public void delayedUnrespondedAndCompletionFollowStatusLogsAndDeadlines() {
        DBHandler db = new DBHandler(app());
        String today = utc(System.currentTimeMillis());
        String past = "2020-01-01 09:00:00";
        int[][] rows = {{1, 0}, {2, 0}, {3, 1}, {4, 1}, {5, 0}}; // task_id, status
        String[] deadlines = {past, past, past, today, today};
        for (int i = 0; i < rows.length; i++) {
            db.insertOrUpdateTask("2020-01-01 08:00:00", "2020-01-01 08:00:00", 1, 2, "t" + rows[i][0], "", deadlines[i],
                    deadlines[i], "", "A", "B", rows[i][1], "", rows[i][0], 0, null);
        }
        db.insertTaskLog(past, past, 2, 2, "", "TASK_COMPLETED", "done");
        db.insertTaskLog(past, past, 2, 5, "", "REPLY", "ok");

        assertEquals(1, db.getDelayedTaskCount()); // task 1: past, pending, no completion log
        assertEquals(3, db.getUnrespondedTasks().getCount()); // tasks 1, 3, 4 have no log
        assertEquals(50, db.getTaskCompletionPercentage()); // due today: 4 completed, 5 pending
    }
}
