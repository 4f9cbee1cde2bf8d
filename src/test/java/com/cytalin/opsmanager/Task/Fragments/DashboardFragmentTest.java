/*
 * Robolectric tests of the home dashboard and the admin dashboard. Counters are compared with
 * values computed from Host.backend tasks and logs. Other tests cover the home pending list and
 * its search, and keeping the chosen sort across pause and resume. Private fields of
 * DashboardFragment and TaskStatusManager are read and written by reflection to check that an
 * earlier status manager stops. The last test fills DBHandler directly and checks its delayed,
 * unresponded and completion queries.
 */
package com.cytalin.opsmanager.Task.Fragments;

import static com.cytalin.opsmanager.Task.TaskData.app;
import static com.cytalin.opsmanager.Task.TaskData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Activities.AdminDashboardActivity;
import com.cytalin.opsmanager.Task.Activities.ViewTasksActivity;
import com.cytalin.opsmanager.Task.Services.TaskStatusManager;
import com.cytalin.opsmanager.Task.TaskData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
        // The root view of whatever fragment the container currently holds.
        return main.getSupportFragmentManager().findFragmentById(R.id.congtainer).getView();
    }

    /**
     * Formats in UTC with the same "yyyy-MM-dd HH:mm:ss" layout as the deadlines, so plain String
     * comparison orders them by time.
     */
    private static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    @Test
    public void dashboardShowsCountersListsDepartmentsAndSelfTasks() throws Exception {
        String title = "Due soon " + System.nanoTime();
        // Due in 3,600,000 ms, one hour ahead, so it is expected among the priority tasks.
        TaskData.add(token, title, System.currentTimeMillis() + 3_600_000L, "High", new ArrayList<>(), 2);
        TaskData.load(token);
        new DBHandler(app()).insertUpdateMyTask("Asha Menon", "High", "2026-01-02", "Self " + title, "d", "Pending", "2026-01-01");

        View v = dashboard(Robolectric.buildActivity(MainActivity.class).setup().get());

        // Asha's tasks at the stand-in: status codes, logs, deadlines passed (as text, against UTC now).
        int[] n = new int[4]; // pending, completed, delayed, unresponded
        for (JsonElement e : Host.backend.tasks()) {
            JsonObject t = e.getAsJsonObject();
            // Only tasks that user 1 sent or received are counted.
            if (t.get("from_user").getAsInt() != 1 && t.get("to_user").getAsInt() != 1) continue;
            int status = t.get("status").getAsInt();
            // The action types of the task's logs are joined into one string, so contains and
            // isEmpty can test for them.
            String logs = "";
            for (JsonElement l : Host.backend.logs()) {
                if (l.getAsJsonObject().get("task_id").equals(t.get("id"))) logs += l.getAsJsonObject().get("action_type").getAsString();
            }
            // Status is used as the index: 0 counts as pending and 1 as completed.
            n[status] += 1;
            // Delayed means pending, with no TASK_COMPLETED log, and a deadline text earlier than
            // the current UTC time.
            n[2] += status == 0 && !logs.contains("TASK_COMPLETED") && t.get("deadline_time").getAsString().compareTo(utc(System.currentTimeMillis())) < 0 ? 1 : 0;
            // Unresponded means no log at all, whatever the status.
            n[3] += logs.isEmpty() ? 1 : 0;
        }
        int[] counters = {R.id.pendingTaskCounter, R.id.completedTaskCounter, R.id.delayedTaskCounter, R.id.unrespondedTaskCounter};
        for (int i = 0; i < 4; i++) assertEquals(String.valueOf(n[i]), text(v, counters[i]));
        assertEquals(String.valueOf(n[0]), text(v, R.id.unfinished_task));

        String priority = "";
        ViewGroup list = v.findViewById(R.id.priority_task_list);
        for (int i = 0; i < list.getChildCount(); i++) priority += text(list.getChildAt(i), R.id.priority_task_title) + "|";
        assertTrue(priority.contains(title + "|"));
        // The top pending section shows at most four rows.
        assertEquals(Math.min(4, n[0]), ((ViewGroup) v.findViewById(R.id.pendingTaskLL)).getChildCount());
        // One department entry is expected for each of three departments, and the single self task
        // inserted above fills the self-assigned grid.
        assertEquals(3, ((ViewGroup) v.findViewById(R.id.dept_stats_container)).getChildCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.self_assigned_section).getVisibility());
        assertEquals(1, ((ViewGroup) v.findViewById(R.id.self_assigned_tasks_grid)).getChildCount());
    }

    private static List<String> titles(View v, int listId, int titleId) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = v.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), titleId));
        return titles;
    }

    private static List<String> listed(View v) {
        return titles(v, R.id.pending_tasks_list, R.id.task_title);
    }

    @Test
    public void homeListShowsPendingTasksFromOthersAndSearchFiltersIt() throws Exception {
        String ravi = Host.signIn("ravi@ops.test", "ravi123");
        String open = "Zeta open " + System.nanoTime();
        String done = "Zeta done " + System.nanoTime();
        TaskData.add(ravi, open, System.currentTimeMillis() + 90_000_000L, "High", new ArrayList<>(), 1);
        // The id of the second task is kept so that a completion log can be posted for it.
        int doneId = TaskData.add(ravi, done, System.currentTimeMillis() + 90_000_000L, "High", new ArrayList<>(), 1).get(0).get("id").getAsInt();
        TaskData.log(ravi, doneId, "Finished", "TASK_COMPLETED");
        TaskData.load(token);
        String group = "Pair " + System.nanoTime();
        // to takes the values 1 and 3, giving two local rows with ids 800,001 and 800,003 that
        // share the group title as their group id. The dashboard lists them as one row with two
        // avatars.
        for (int to = 1; to <= 3; to += 2) {
            new DBHandler(app()).insertOrUpdateTask("2026-01-01 09:00:00", "", 2, to, group, "", "", "2030-01-01 09:00:00", "",
                    "Ravi Kumar", "", 0, "", 800_000 + to, 0, group);
        }
        View v = dashboard(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertTrue(listed(v).containsAll(Arrays.asList(open, "Approve budget")));
        // The TASK_COMPLETED log keeps the done task out of the pending list.
        assertFalse(listed(v).contains(done));
        // A group's second avatar sits right of the first, inside the row.
        ViewGroup avatars = ((ViewGroup) v.findViewById(R.id.pending_tasks_list)).getChildAt(listed(v).indexOf(group))
                .findViewById(R.id.to_user_avatars_container);
        assertEquals(2, avatars.getChildCount());
        assertTrue(((ViewGroup.MarginLayoutParams) avatars.getChildAt(1).getLayoutParams()).leftMargin > 0);
        EditText search = v.findViewById(R.id.searchBox);
        // The lower-case query matches "Zeta open", so search ignores case; clearing it restores
        // the full list.
        search.setText("zeta");
        assertEquals(Arrays.asList(open), listed(v));
        search.setText("");
        assertTrue(listed(v).containsAll(Arrays.asList(open, "Approve budget")));
    }

    private static List<String> top4(View v) {
        return titles(v, R.id.pendingTaskLL, R.id.pendingTaskTitle1);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // setAccessible lets the test read and write private fields of the fragment and the status
        // manager.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void returningHomeKeepsTheChosenSortAndStopsTheEarlierStatusManager() throws Exception {
        // Deadlines 25 hours and 250 hours ahead give sort position 3 a definite order.
        TaskData.add(token, "Sooner " + System.nanoTime(), System.currentTimeMillis() + 90_000_000L, "High", new ArrayList<>(), 2);
        TaskData.add(token, "Later " + System.nanoTime(), System.currentTimeMillis() + 900_000_000L, "High", new ArrayList<>(), 2);
        TaskData.load(token);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment home = screen.get().getSupportFragmentManager().findFragmentById(R.id.congtainer);
        ((Spinner) home.getView().findViewById(R.id.pendingSortSpinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> farthestFirst = top4(home.getView());
        field(DashboardFragment.class, "lastRefreshTime").set(home, 0L); // as 5 s passing would
        // Pause and resume run the refresh that the zeroed lastRefreshTime allows, and the top
        // four must still follow the chosen sort.
        screen.pause().resume();
        assertEquals(farthestFirst, top4(home.getView()));

        Object first = field(DashboardFragment.class, "taskStatusManager").get(home);
        // Leaving for "view all" and popping back rebuilds the dashboard's view. It must create a
        // new status manager, and the old one's isRunning must be false.
        home.getView().findViewById(R.id.view_all_text_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().getSupportFragmentManager().popBackStackImmediate();
        assertNotSame(first, field(DashboardFragment.class, "taskStatusManager").get(home));
        assertEquals(false, field(TaskStatusManager.class, "isRunning").get(first));
    }

    @Test
    public void countersOpenTheirTaskListsAndAdminDashboardShowsDepartmentsAndTeam() throws Exception {
        TaskData.load(token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = dashboard(main);
        int[] cards = {R.id.pending_tasks_card, R.id.completed_tasks_card, R.id.delayed_tasks_card, R.id.unresponded_tasks_card};
        String[] types = {"Pending Tasks", "Completed Tasks", "Delayed Tasks", "Unresponded Tasks"};
        // The cards and types arrays pair up by index; the class name and extra are joined so one
        // assertion checks both.
        for (int i = 0; i < cards.length; i++) {
            v.findViewById(cards[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(ViewTasksActivity.class.getName() + types[i], next.getComponent().getClassName() + next.getStringExtra("tasksType"));
        }

        v.findViewById(R.id.adminDashboardBtn).performClick();
        AdminDashboardActivity admin = Robolectric.buildActivity(AdminDashboardActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The admin total covers every task in Host.backend, not just the signed-in user's.
        assertEquals(String.valueOf(Host.backend.tasks().size()), text(admin.getWindow().getDecorView(), R.id.total_tasks_counter));
        assertEquals(3, ((ViewGroup) admin.findViewById(R.id.dept_stats_container)).getChildCount());
        ViewGroup teams = admin.findViewById(R.id.team_hierarchy_container);
        assertEquals(3, teams.getChildCount());
        // The third team section is department C; its members sit in the section's second child,
        // in the order checked.
        ViewGroup sectionC = (ViewGroup) teams.getChildAt(2);
        assertEquals("Department C", text(sectionC, R.id.tv_team_section_title));
        ViewGroup members = (ViewGroup) sectionC.getChildAt(1);
        assertEquals("Lata Shah", text(members.getChildAt(0), R.id.tv_name));
        assertEquals("Nikhil Rao", text(members.getChildAt(1), R.id.tv_name));
    }

    @Test
    public void delayedUnrespondedAndCompletionFollowStatusLogsAndDeadlines() {
        DBHandler db = new DBHandler(app());
        String past = "2020-01-01 09:00:00";
        // The day's last second, so task 5 is due today but not yet delayed while the test runs.
        String today = utc(System.currentTimeMillis()).substring(0, 11) + "23:59:59";
        int[] status = {0, 0, 1, 1, 0}; // tasks 1 to 5; 1 to 3 due in the past, 4 and 5 later today
        for (int id = 1; id <= 5; id++) {
            String due = id < 4 ? past : today;
            // The task id is passed last, so the logs below can refer to tasks 2 and 5.
            db.insertOrUpdateTask(past, past, 1, 2, "t" + id, "", due, due, "", "A", "B", status[id - 1], "", id, 0, null);
        }
        db.insertTaskLog(past, past, 2, 2, "", "TASK_COMPLETED", "done");
        db.insertTaskLog(past, past, 2, 5, "", "REPLY", "ok");

        // Task 2 is also pending and overdue, but its completion log keeps it out of the count;
        // task 3 is completed.
        assertEquals(1, db.getDelayedTaskCount()); // task 1: past, pending, no completion log
        assertEquals(3, db.getUnrespondedTasks().getCount()); // tasks 1, 3, 4 have no log
        assertEquals(50, db.getTaskCompletionPercentage()); // due today: 4 completed, 5 pending
    }
}
