/*
 * Lists stored tasks in two tabs: tasks the current user assigned to others, and tasks assigned to
 * the current user. The list can also be narrowed by a title search and ordered by a sort option.
 * A change of tab, sort option or search text calls loadTasks. loadTasks rereads the whole
 * task_lists table and keeps the rows that match currentFilter and the search text. It then orders
 * them by currentSort through TaskSortUtils and refills the one adapter made in onCreateView.
 * Listeners must set currentFilter or currentSort before calling loadTasks, because passesFilters
 * and sortTasks read those fields.
 */
package com.cytalin.opsmanager.Task.Fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Adapters.TaskListAdapter;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Utils.TaskSortUtils;

import java.util.ArrayList;

public class AssignRequestFragment extends Fragment {

    /**
     * Created in onCreateView. loadTasks and getCurrentUserId both use it, so neither may run
     * before onCreateView.
     */
    private DBHandler dbHandler;
    /**
     * Created once and refilled in place by loadTasks, so the ListView keeps the same adapter for
     * the fragment's whole view lifetime.
     */
    private TaskListAdapter adapter;
    /**
     * Holds one of the two codes that passesFilters compares against. The default matches tab
     * position 0, so the first load agrees with the selected tab.
     */
    private String currentFilter = "assigned_by_me";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assign_request, container, false);

        dbHandler = new DBHandler(getContext());

        ListView listView = view.findViewById(R.id.listView);
        ProgressBar listProgress = view.findViewById(R.id.task_list_loader);
        LinearLayout noData = view.findViewById(R.id.no_data_layout);
        EditText searchBox = view.findViewById(R.id.searchBox);
        TabLayout tabLayout = view.findViewById(R.id.task_tabs);
        Spinner sortSpinner = view.findViewById(R.id.sortSpinner);

        // Initialize adapter
        adapter = new TaskListAdapter(getContext(), new ArrayList<>(), getParentFragmentManager());
        listView.setAdapter(adapter);

        // -------------------------------
        // Tabs
        // -------------------------------
        if (tabLayout.getTabCount() == 0) {
            tabLayout.addTab(tabLayout.newTab().setText("Assigned by me"));
            tabLayout.addTab(tabLayout.newTab().setText("Assigned to me"));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 gives assigned_by_me and any other position gives assigned_to_me.
                currentFilter = tab.getPosition() == 0 ? "assigned_by_me" : "assigned_to_me";
                // The current search text is passed along, so switching tabs keeps the search
                // applied.
                loadTasks(noData, listProgress, searchBox.getText().toString().trim(), listView, view.findViewById(R.id.taskCount));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // -------------------------------
        // Sort Spinner
        // -------------------------------
        String[] sortOptions = {
                "Assigned time: Latest first",
                "Assigned time: Oldest first",
                "Deadline: Nearest first",
                "Deadline: Farthest first"
        };

        // The two overrides give the closed spinner white text and the open dropdown rows black
        // text, on the default Android item layouts.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(requireContext(),
                android.R.layout.simple_spinner_item, sortOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(getResources().getColor(android.R.color.white)); // Spinner text color
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(getResources().getColor(android.R.color.black)); // Dropdown text color
                return view;
            }
        };

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(spinnerAdapter);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // These codes must stay in the same order as sortOptions. For example, position 2,
                // "Deadline: Nearest first", maps to deadline_asc.
                String[] sortCodes = {"assigned_at_desc", "assigned_at_asc", "deadline_asc", "deadline_desc"};
                currentSort = sortCodes[position];
                loadTasks(noData, listProgress, searchBox.getText().toString().trim(), listView,
                        AssignRequestFragment.this.getView().findViewById(R.id.taskCount));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // -------------------------------
        // Search
        // -------------------------------
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reloads on every keystroke with the trimmed text, so each change rereads and
                // refilters the whole table.
                loadTasks(noData, listProgress, s.toString().trim(), listView, view.findViewById(R.id.taskCount));
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // -------------------------------
        // Initial load
        // -------------------------------
        loadTasks(noData, listProgress, null, listView, view.findViewById(R.id.taskCount));

        return view;
    }

    /**
     * The default matches spinner position 0, "Assigned time: Latest first".
     */
    private String currentSort = "assigned_at_desc"; // default

    /**
     * Runs synchronously on the caller's thread: it shows the loader, reads and filters rows,
     * sorts them, refills the adapter, then sets the empty-state and list visibility. It finishes
     * by updating the count.
     */
    private void loadTasks(LinearLayout noData, ProgressBar listProgress, String searchText, ListView listView, TextView countView) {
        listProgress.setVisibility(View.VISIBLE);
        noData.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        ArrayList<TaskListModel> tasks = new ArrayList<>();

        // Every stored row is read and then filtered. If a row fails, the rows already collected
        // are still sorted and shown.
        try (Cursor cursor = dbHandler.getDataFromTable("task_lists", null)) {
            // moveToFirst returns false on an empty table, so the list stays empty and the no-data
            // layout is shown.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    TaskListModel task = extractTaskFromCursor(cursor);
                    // Each row is built into a model first and then tested. The tab test looks up
                    // the user id again for every row.
                    if (passesFilters(task, searchText)) tasks.add(task);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("AssignRequestFragment", "Error loading tasks", e);
        }

        // Sorting runs on the filtered rows only, using whatever currentSort held when loadTasks
        // was called.
        sortTasks(tasks);

        adapter.clear();
        adapter.addAll(tasks);
        adapter.notifyDataSetChanged();

        listProgress.setVisibility(View.GONE);
        if (tasks.isEmpty()) {
            noData.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // The count is taken from the adapter after the refill, so it equals the number of rows
        // that passed the filters.
        if (countView != null) {
            countView.setText(String.valueOf(adapter.getCount()));
        }
    }

    private TaskListModel extractTaskFromCursor(Cursor cursor) {
        String groupId = null;
        // getColumnIndex returns -1 for a missing column, so a table without group_id gives a null
        // group id. The other columns use getColumnIndexOrThrow, which throws when a column is
        // missing, and loadTasks catches that.
        int groupIndex = cursor.getColumnIndex("group_id");
        if (groupIndex >= 0 && !cursor.isNull(groupIndex)) groupId = cursor.getString(groupIndex);

        // Arguments are passed by position, so this order must match the TaskListModel
        // constructor.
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
                groupId
        );
    }

    private boolean passesFilters(TaskListModel task, String searchText) {
        // The id comes from getCurrentUserId, which returns -1 when there is no user row. In that
        // case only tasks whose user column holds -1 pass the tab test.
        int userId = getCurrentUserId();
        boolean tabMatch = (("assigned_to_me".equals(currentFilter) && task.getTo_user() == userId) ||
                ("assigned_by_me".equals(currentFilter) && task.getFrom_user() == userId));

        boolean searchMatch = true;
        if (searchText != null && !searchText.isEmpty()) {
            // The match is a case-insensitive substring test. For example, "rep" matches "Monthly
            // Report". A null title never matches a non-empty search.
            searchMatch = task.getTitle() != null && task.getTitle().toLowerCase().contains(searchText.toLowerCase());
        }

        return tabMatch && searchMatch;
    }

    private void sortTasks(ArrayList<TaskListModel> tasks) {
        // Delegates to TaskSortUtils with one of the four codes set by the spinner listener.
        TaskSortUtils.sortTasks(tasks, currentSort);
    }

    private String safeString(String value) {
        return value != null ? value : "";
    }

    /**
     * Reads the id column of the first app_user row. Returns -1 when the cursor is null or empty,
     * or when reading fails.
     */
    private int getCurrentUserId() {
        try (Cursor cursor = dbHandler.getDataFromTable("app_user", 1)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        } catch (Exception e) {
            Log.e("AssignRequestFragment", "Error getting current user ID", e);
        }
        return -1;
    }
}
