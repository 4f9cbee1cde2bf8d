/*
 * Shows one category of tasks, chosen by the "tasksType" intent extra, as a list that can be
 * narrowed by two tabs and reordered by a sort spinner. Each reload uses getTaskCursor to pick the
 * database query for the category and extractTaskFromCursor to turn each row into a TaskListModel.
 * It then uses passesAssignmentFilter to keep rows that match the selected tab against the current
 * user id, and TaskSortUtils to order the result by currentSort. The tab and spinner listeners
 * only update currentFilter or currentSort and then reload, so those two fields are the shared
 * state that every reload reads. An empty result swaps the list for the empty-state layout.
 */
package com.cytalin.opsmanager.Task.Activities;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Adapters.TaskListAdapter;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Utils.TaskSortUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ViewTasksActivity extends AppCompatActivity {

    TextView heading;
    ListView listView;
    LinearLayout noTasksLayout;
    /**
     * Created once in onCreate and used both for the task queries and for resolving the current
     * user id.
     */
    DBHandler dbHandler;

    TabLayout tabLayout;

    // assigned filter: null = no assignment-based filter, otherwise "assigned_to_me" or "assigned_by_me"
    String currentFilter = null;

    // current sort key (defaults to latest by assigned_at)
    String currentSort = "assigned_at_desc";
    Spinner sortSpinner;
    
    /**
     * Optional in the layout: every write is guarded by a null check, so a layout without this
     * view still loads tasks.
     */
    TextView taskCountTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_tasks);

        dbHandler = new DBHandler(this);
        heading = findViewById(R.id.heading);
        listView = findViewById(R.id.viewTaskListView);
        noTasksLayout = findViewById(R.id.noTasksLayout);
        tabLayout = findViewById(R.id.view_tasks_tabs);
        sortSpinner = findViewById(R.id.viewTasksSortSpinner);
        taskCountTV = findViewById(R.id.taskCount);

        // The back button is optional too; when present it behaves like the system back action.
        ImageView backButton = findViewById(R.id.backButton);
        if(backButton != null) {
            backButton.setOnClickListener(v -> onBackPressed());
        }

        // Read once here and captured by the tab listener; a null value leaves the heading
        // unchanged and skips the initial load below.
        String tasksType = getIntent().getStringExtra("tasksType");

        // set up tabs: if none exist add two tabs (Assigned by me / Assigned to me)
        if (tabLayout != null) {
            // Tabs are only added when the layout declares none, so tabs defined in XML keep their
            // own labels, but position 0 must still mean "by me" and position 1 "to me" for the
            // listener below.
            if (tabLayout.getTabCount() == 0) {
                tabLayout.addTab(tabLayout.newTab().setText("Assigned by me"));
                tabLayout.addTab(tabLayout.newTab().setText("Assigned to me"));
            }
            // select first tab by default
            tabLayout.selectTab(tabLayout.getTabAt(0));

            // The listener is attached after the first tab is selected, so that initial selection
            // does not reload; the matching filter is set explicitly further down instead.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Any position other than 0 maps to assigned_to_me; for example, position 1
                    // does.
                    currentFilter = tab.getPosition() == 0 ? "assigned_by_me" : "assigned_to_me";
                    // reload list based on new filter
                    loadTasks(tasksType);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        // default filter
        if (currentFilter == null) {
            // Matches the default selection of tab 0, and also applies when the layout has no tab
            // view, so the list is still filtered to tasks the user assigned.
            currentFilter = "assigned_by_me";
        }

        // sort spinner setup
        if (sortSpinner != null) {
            // The order of these labels must match the position-to-key mapping in onItemSelected
            // below.
            String[] sortOptions = new String[]{
                    "Assigned time: Latest first",
                    "Assigned time: Oldest first",
                    "Deadline: Nearest first",
                    "Deadline: Farthest first"
            };
            // The anonymous subclass recolours the shared text1 view: white for the closed
            // spinner, black in the open dropdown.
            ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item,
                    sortOptions) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = v.findViewById(android.R.id.text1);
                    tv.setTextColor(getResources().getColor(android.R.color.white));
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    TextView tv = v.findViewById(android.R.id.text1);
                    tv.setTextColor(getResources().getColor(android.R.color.black));
                    return v;
                }
            };

            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setSelection(0);

            // listener sets currentSort and reloads
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A position outside 0-3 leaves currentSort unchanged but still reloads.
                    switch (position) {
                        case 0:
                            currentSort = "assigned_at_desc";
                            break;
                        case 1:
                            currentSort = "assigned_at_asc";
                            break;
                        case 2:
                            currentSort = "deadline_asc";
                            break;
                        case 3:
                            currentSort = "deadline_desc";
                            break;
                    }
                    // reload tasks with the chosen sort
                    loadTasks(getIntent().getStringExtra("tasksType"));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { /* no-op */ }
            });
        }

        // Without a tasksType no initial load runs and the heading keeps its layout text.
        if (tasksType != null) {
            heading.setText(tasksType);
            loadTasks(tasksType);
        }
    }

    /**
     * Rebuilds the whole list on each call: it queries, filters row by row, sorts, then replaces
     * the adapter. A null cursor (null or unknown type) yields an empty list and the empty state,
     * and the cursor is closed on both the filled and the empty path.
     */
    private void loadTasks(String tasksType) {
        ArrayList<TaskListModel> taskListModels = new ArrayList<>();
        Cursor taskCursor = getTaskCursor(tasksType);

        // moveToFirst returns false on an empty result, so the do-while body only runs when at
        // least one row exists.
        if (taskCursor != null && taskCursor.moveToFirst()) {
            do {
                TaskListModel model = extractTaskFromCursor(taskCursor);
                // apply assignment filter (assigned_to_me / assigned_by_me)
                if (passesAssignmentFilter(model)) {
                    taskListModels.add(model);
                }
            } while (taskCursor.moveToNext());
            taskCursor.close();
        } else if (taskCursor != null) {
            taskCursor.close();
        }

        // Apply sorting after loading using currentSort utils
        TaskSortUtils.sortTasks(taskListModels, currentSort);

        // Shows the filtered count, for example 0 for an empty result, before the empty-state
        // branch is chosen.
        if(taskCountTV != null) taskCountTV.setText(String.valueOf(taskListModels.size()));

        // show empty state if no tasks after filtering
        if (taskListModels.isEmpty()) {
            listView.setVisibility(View.GONE);
            noTasksLayout.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noTasksLayout.setVisibility(View.GONE);
            TaskListAdapter taskListAdapter = new TaskListAdapter(this, taskListModels, getSupportFragmentManager());
            listView.setAdapter(taskListAdapter);
            if(taskCountTV != null) taskCountTV.setText(String.valueOf(taskListAdapter.getCount()));
        }
    }

    private String safeString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Every column except group_id is looked up with getColumnIndexOrThrow, so a query lacking any
     * of them throws IllegalArgumentException. group_id is optional: it stays null when the column
     * is absent or SQL NULL, and any error while reading it is swallowed.
     */
    private TaskListModel extractTaskFromCursor(Cursor cursor) {
        String gid = null;
        try {
            int idx = cursor.getColumnIndex("group_id");
            if(idx >= 0 && !cursor.isNull(idx)) gid = cursor.getString(idx);
        } catch(Exception ignored){}

        return new TaskListModel(
                cursor.getString(cursor.getColumnIndexOrThrow("created_at")),
                cursor.getString(cursor.getColumnIndexOrThrow("updated_at")),
                cursor.getInt(cursor.getColumnIndexOrThrow("from_user")),
                cursor.getInt(cursor.getColumnIndexOrThrow("to_user")),
                cursor.getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getString(cursor.getColumnIndexOrThrow("description")),
                cursor.getString(cursor.getColumnIndexOrThrow("link_if_any")),
                cursor.getString(cursor.getColumnIndexOrThrow("given_deadline")),
                cursor.getString(cursor.getColumnIndexOrThrow("deadline_time")),
                cursor.getString(cursor.getColumnIndexOrThrow("from_user_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("to_user_name")),
                cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                cursor.getString(cursor.getColumnIndexOrThrow("file_links")),
                cursor.getInt(cursor.getColumnIndexOrThrow("task_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("priority")),
                gid
        );
    }

    // Filtering function: uses currentFilter to decide whether task should be included
    private boolean passesAssignmentFilter(TaskListModel t) {
        // Keeps the task whenever filtering cannot be applied: no filter, unknown user, or an
        // unrecognised filter key. For example, with assigned_by_me and user id 7, a task whose
        // from_user is 7 passes and one from user 3 is dropped.
        if (currentFilter == null) return true; // no filtering

        int currentUserId = getCurrentUserId();
        if (currentUserId == -1) return true; // can't determine user -> don't filter

        if ("assigned_to_me".equals(currentFilter)) {
            return t.getTo_user() == currentUserId;
        } else if ("assigned_by_me".equals(currentFilter)) {
            return t.getFrom_user() == currentUserId;
        }
        return true;
    }

    // Try to get current user id. First try DBHandler private method via reflection; if that fails, fall back to app_user table first row.
    private int getCurrentUserId() {
        // The reflective call is tried first, and the app_user fallback only runs if reflection
        // throws (no such method, access or invocation failure). If the call succeeds but returns
        // something other than an Integer, neither path returns and -1 results. The fallback reads
        // id from the first row and closes the cursor on both paths.
        try {
            // try private method getCurrentUserId via reflection
            Method m = DBHandler.class.getDeclaredMethod("getCurrentUserId");
            // Lets invoke reach the method even if it is not public.
            m.setAccessible(true);
            Object res = m.invoke(dbHandler);
            if (res instanceof Integer) return (Integer) res;
        } catch (Exception ignored) {
            try {
                Cursor c = dbHandler.getDataFromTable("app_user", 1);
                if (c != null && c.moveToFirst()) {
                    int id = c.getInt(c.getColumnIndexOrThrow("id"));
                    c.close();
                    return id;
                }
                if (c != null) c.close();
            } catch (Exception ignoredFallback) {}
        }

        // -1 tells passesAssignmentFilter to skip filtering, so every row is shown.
        return -1; // unknown
    }

    /**
     * Maps the heading label to a query: Pending and Completed select task_lists rows with status
     * 0 and 1, and the other two use dedicated DBHandler queries. Labels must match exactly, case
     * included; anything else, or null, is logged and returns null, which loadTasks treats as an
     * empty list.
     */
    private Cursor getTaskCursor(String tasksType) {
        Cursor cursor = null;

        Log.d("MYPA_DIAGNOSTIC", "Fetching tasks for: " + tasksType);

        if (tasksType == null) {
            Log.e("MYPA_DIAGNOSTIC", "Unknown task type: " + tasksType);
            return null;
        }

        switch (tasksType) {
            case "Pending Tasks":
                cursor = dbHandler.getDataFromTableFromCondition("task_lists", "status", 0);
                break;

            case "Completed Tasks":
                cursor = dbHandler.getDataFromTableFromCondition("task_lists", "status", 1);
                break;

            case "Delayed Tasks":
                cursor = dbHandler.getDelayedTasks();
                break;

            case "Unresponded Tasks":
                cursor = dbHandler.getUnrespondedTasks();
                break;

            default:
                Log.e("MYPA_DIAGNOSTIC", "Unknown task type: " + tasksType);
                break;
        }

        return cursor;
    }
}
