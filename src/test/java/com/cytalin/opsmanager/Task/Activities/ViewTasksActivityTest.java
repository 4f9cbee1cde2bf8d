/*
 * Robolectric tests of the task lists: ViewTasksActivity for pending and unresponded tasks, plus
 * the tasks tab and status-tracking screen inside MainActivity. setUp adds one task sent to two
 * recipients as a group and loads everything for asha. Row counts are not hard-coded. expected
 * derives them from Host.backend.tasks() with a predicate, counting either every copy or one per
 * group_id. assertSortsApply then walks the sort spinner and checks adjacent rows pair by pair.
 */
package com.cytalin.opsmanager.Task.Activities;

import static com.cytalin.opsmanager.Task.TaskData.row;
import static com.cytalin.opsmanager.Task.TaskData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Task.TaskData;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ViewTasksActivityTest {
    /**
     * Unique title of the grouped task, used to find its row.
     */
    private String group;

    @Before
    public void setUp() throws Exception {
        Host.start();
        String token = Host.signIn("asha@ops.test", "asha123");
        group = "Group task " + System.nanoTime();
        // Assigned now, due in a day: its assignment and deadline orders differ from the seed's.
        TaskData.add(token, group, System.currentTimeMillis() + 86_400_000L, "Intermediate", new ArrayList<>(), 2, 3);
        TaskData.load(token);
    }

    private static List<TaskListModel> rows(ListView list) {
        List<TaskListModel> rows = new ArrayList<>();
        // The null-adapter check makes a list with no adapter read as empty instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add((TaskListModel) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Stand-in task copies the condition holds for, one per group when grouped. */
    private static int expected(Predicate<JsonObject> condition, boolean grouped) {
        // groups.add returns false for a group_id already seen, so later copies are not counted;
        // when grouped is false, the short-circuit skips the set. Example: matching copies in
        // groups g1, g1 and g2 count 2 grouped and 3 ungrouped.
        Set<String> groups = new HashSet<>();
        int count = 0;
        for (JsonElement e : Host.backend.tasks()) {
            JsonObject t = e.getAsJsonObject();
            if (condition.test(t) && (!grouped || groups.add(t.get("group_id").getAsString()))) count++;
        }
        return count;
    }

    /** Picks each sort in turn and checks the rows follow it: assigned latest, oldest, deadline nearest, farthest. */
    private static void assertSortsApply(Spinner spinner, ListView list) {
        for (int position = 0; position < 4; position++) {
            spinner.setSelection(position);
            // A short idle lets the spinner's selection listener re-sort the adapter before rows
            // are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<TaskListModel> rows = rows(list);
            for (int i = 1; i < rows.size(); i++) {
                TaskListModel a = rows.get(i - 1), b = rows.get(i);
                // Positions 0 and 1 compare creation times, and positions 2 and 3 compare
                // deadlines.
                int c = position < 2 ? a.getCreatedAt().compareTo(b.getCreatedAt()) : a.getDeadline_time().compareTo(b.getDeadline_time());
                // Positions 0 and 3 must be non-increasing, and 1 and 2 non-decreasing. For
                // example, at position 3 every row's deadline is at least the next row's, so equal
                // keys pass in either order.
                assertTrue(position == 0 || position == 3 ? c >= 0 : c <= 0);
            }
        }
    }

    @Test
    public void pendingListShowsGroupedRowsPerTabInEachSort() {
        ViewTasksActivity activity = Robolectric.buildActivity(ViewTasksActivity.class,
                new Intent().putExtra("tasksType", "Pending Tasks")).setup().get();
        ListView list = activity.findViewById(R.id.viewTaskListView);

        // The outgoing tab is expected to count pending tasks with from_user 1, one per group.
        assertEquals(expected(t -> t.get("status").getAsInt() == 0 && t.get("from_user").getAsInt() == 1, true), rows(list).size());
        View groupRow = row(list, group);
        assertEquals("Asha Menon -> Ravi Kumar, Meera Das", text(groupRow, R.id.task_assignment));
        // Priority appears as one letter: "Intermediate" gives "M" here and "High" gives "H"
        // below.
        assertEquals("M", text(groupRow, R.id.priorityText));
        // The second avatar sits right of the first, inside the row.
        ViewGroup avatars = groupRow.findViewById(R.id.to_user_avatars_container);
        assertTrue(((ViewGroup.MarginLayoutParams) avatars.getChildAt(1).getLayoutParams()).leftMargin > 0);
        assertEquals("H", text(row(list, "Prepare weekly report"), R.id.priorityText));
        assertSortsApply(activity.findViewById(R.id.viewTasksSortSpinner), list);

        ((TabLayout) activity.findViewById(R.id.view_tasks_tabs)).getTabAt(1).select();
        // Tab 1 switches to pending tasks whose to_user is 1, again counted one per group.
        assertEquals(expected(t -> t.get("status").getAsInt() == 0 && t.get("to_user").getAsInt() == 1, true), rows(list).size());
        assertEquals(1, rows(list).get(0).getTo_user());
    }

    @Test
    public void unrespondedRowsKeepTheirTaskIdAndDatesAndOpenTheirDetail() {
        ViewTasksActivity activity = Robolectric.buildActivity(ViewTasksActivity.class,
                new Intent().putExtra("tasksType", "Unresponded Tasks")).setup().get();
        ListView list = activity.findViewById(R.id.viewTaskListView);

        // Seed task 2, assigned by asha, has no log.
        row(list, "Audit stock register").findViewById(R.id.custom_list_tile).performClick();
        // The tapped row passes its TaskListModel as the serializable extra "task". The id and
        // both dates must survive that round trip.
        TaskListModel task = (TaskListModel) shadowOf(activity).getNextStartedActivity().getSerializableExtra("task");
        assertEquals(2, task.getId());
        assertNotNull(task.getCreatedAt());
        assertNotNull(task.getDeadline_time());
    }

    @Test
    public void assignRequestTabsSearchAndSortsFilterTheStoredTasks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).setSelectedItemId(R.id.nav_tasks);
        // Idling lets the fragment transaction from the bottom navigation commit before its view
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View v = main.getSupportFragmentManager().findFragmentById(R.id.congtainer).getView();
        ListView list = v.findViewById(R.id.listView);

        // Here rows are not grouped, so every copy sent by user 1 counts.
        assertEquals(expected(t -> t.get("from_user").getAsInt() == 1, false), rows(list).size());
        assertSortsApply(v.findViewById(R.id.sortSpinner), list);

        ((TabLayout) v.findViewById(R.id.task_tabs)).getTabAt(1).select();
        assertEquals(expected(t -> t.get("to_user").getAsInt() == 1, false), rows(list).size());
        ((EditText) v.findViewById(R.id.searchBox)).setText("BUDG");
        assertEquals(1, rows(list).size());
        assertEquals("Approve budget", rows(list).get(0).getTitle());
        assertEquals("1", text(v, R.id.taskCount));

        // A task stored after 200 rows of other users' tasks is listed too.
        DBHandler db = new DBHandler(main);
        // The condition i <= 200 stores 201 rows. Rows 0 to 199 go to user 5, and only row 200
        // goes to user 1, with ids from 900,000 upward to avoid clashing with stored tasks.
        for (int i = 0; i <= 200; i++) {
            db.insertOrUpdateTask("", "", 4, i < 200 ? 5 : 1, "Other " + i, "", "", "", "", "John Paul", "Sara Iyer", 0, "", 900_000 + i, 2, null);
        }
        ((EditText) v.findViewById(R.id.searchBox)).setText("Other 200");
        // The search must find that last row among the rows for user 1.
        assertEquals(1, rows(list).size());
    }

    @Test
    public void statusTrackingListsTasksAssignedByTheUserGrouped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_status_tracking, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.congtainer).getView().findViewById(R.id.listView);

        // Grouped counting: the two copies of the setUp task give one row that names both
        // recipients.
        assertEquals(expected(t -> t.get("from_user").getAsInt() == 1, true), rows(list).size());
        assertEquals("Asha Menon -> Ravi Kumar, Meera Das", text(row(list, group), R.id.task_assignment));
    }
}
