/*
 * Checks TaskSortUtils.sortTasks on three tasks whose creation dates and deadlines differ in
 * order, with one task lacking a deadline. The test covers both directions of each sort key and
 * confirms that an unrecognised key leaves the order unchanged.
 */
package com.cytalin.opsmanager.Utils;

import static org.junit.Assert.assertEquals;

import com.cytalin.opsmanager.Task.Models.TaskListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskSortUtilsTest {

    private static TaskListModel task(int id, String createdAt, String deadline) {
        // createdAt fills both of the first two arguments and deadline both of the two deadline
        // slots, so each sort key sees a consistent value whichever field it reads.
        return new TaskListModel(createdAt, createdAt, 1, 2, "t" + id, "", "", deadline, deadline,
                "a", "b", 0, "", id, 0);
    }

    private static List<Integer> sorted(String key) {
        // Creation order is 2, 1, 3 (Jan 1, 2, 3); deadline order is 3 (Feb) then 1 (Mar), and
        // task 2 has none.
        List<TaskListModel> tasks = new ArrayList<>(Arrays.asList(
                task(1, "2026-01-02 10:00:00", "2026-03-01 09:00:00"),
                task(2, "2026-01-01 10:00:00", null),
                task(3, "2026-01-03 10:00:00", "2026-02-01 09:00:00")));
        TaskSortUtils.sortTasks(tasks, key);
        List<Integer> ids = new ArrayList<>();
        for (TaskListModel t : tasks) ids.add(t.getId());
        return ids;
    }

    @Test
    public void sortsByDeadlineAndAssignmentBothWays_missingDeadlineLastWhenAscending() {
        // Ascending deadline gives 3, 1 with the null deadline of 2 last. Descending puts 2 first.
        // The assigned_at keys follow the creation dates. An unknown key keeps the input order 1,
        // 2, 3.
        assertEquals(Arrays.asList(3, 1, 2), sorted("deadline_asc"));
        assertEquals(Arrays.asList(2, 1, 3), sorted("deadline_desc"));
        assertEquals(Arrays.asList(2, 1, 3), sorted("assigned_at_asc"));
        assertEquals(Arrays.asList(3, 1, 2), sorted("assigned_at_desc"));
        assertEquals(Arrays.asList(1, 2, 3), sorted("unknown"));
    }
}
