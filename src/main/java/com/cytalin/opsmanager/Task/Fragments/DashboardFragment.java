/*
 * Builds a task dashboard from the local database through DBHandler: status counters, a completion
 * percentage, top-priority cards, a sortable list of the top four pending tasks, per-department
 * progress cards, a searchable list of pending tasks assigned by other users, and a grid of tasks
 * the current user assigned. onCreateView binds the views, starts a TaskStatusManager and fills
 * most sections once. onResume then re-runs the refresh helpers, throttled to one pass per five
 * seconds. Each section follows the same path: read a cursor, build models or values, clear a
 * LinearLayout, and add freshly inflated or hand-built views. The refresh helpers depend on the
 * view fields and dbHandler that onCreateView sets, so it must run first.
 */
package com.cytalin.opsmanager.Task.Fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Self.MyTaskModel;
import com.cytalin.opsmanager.Self.SelfFragment;
import com.cytalin.opsmanager.Task.Activities.AdminDashboardActivity;
import com.cytalin.opsmanager.Task.Activities.TaskDetailActivity;
import com.cytalin.opsmanager.Task.Activities.ViewTasksActivity;
import com.cytalin.opsmanager.Task.Adapters.TaskListAdapter;
import com.cytalin.opsmanager.Task.Models.DepartmentStats;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Task.Services.TaskStatusManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * View references are stored once in onCreateView and reused by the refresh methods. onResume can
 * run those methods at any later time, so most of them null-check the views before writing.
 */
public class DashboardFragment extends Fragment {

    /**
     * Shown only when the current user assigned at least one row of my_task_table.
     * loadSelfAssignedTasks hides it when there are none or when loading fails.
     */
    private LinearLayout selfAssignedSection;
    /**
     * Receives horizontal rows, each holding two equal-weight cards or one card plus an empty
     * spacer.
     */
    private LinearLayout selfAssignedTasksGrid;

    /**
     * Shows the name column of the first app_user row. If the read throws, it shows the exception
     * message instead.
     */
    TextView sidebarName;

    /**
     * pendingTasksCounter and unfinishedTaskCounter both get the count of status-0 rows,
     * completedTasksCounter the count of status-1 rows, and completionPercentage the value from
     * DBHandler.
     */
    TextView pendingTasksCounter, completedTasksCounter,delayedTasksCounter,unrespondedTasksCounter, unfinishedTaskCounter, completionPercentage;
    /**
     * pendingTaskLL holds the top-four cards. noPendingTask is the empty-state layout, and both
     * the full pending list and the top-four refresh toggle it, so whichever runs last decides its
     * visibility.
     */
    LinearLayout pendingTaskLL, linearLayoutPendingTitle,priorityTaskLL,noPendingTask;

    AppCompatButton viewAllButton,viewAllSelfAssignedButton;
    /**
     * Each card opens ViewTasksActivity. The tasksType extra is the only thing that differs
     * between the four handlers.
     */
    CardView pendingTasksCard, completedTasksCard,delayedTasksCard,unrespondedTasksCard;
    /**
     * Created anew on every onCreateView. getPendingTaskList uses a local instance instead of this
     * one.
     */
    private DBHandler dbHandler;


    /**
     * Only getName assigns this, and it closes the cursor in its finally block, so the field is
     * left holding a closed cursor between calls.
     */
    private Cursor userCursor;
    /**
     * Used once in onCreateView to read the user name and closed right after.
     */
    private Cursor taskCursor;

    /**
     * Receives one tile per pending task, or one tile per group, from getPendingTaskList.
     */
    private LinearLayout pendingTaskList;

    /**
     * Must be bound before loadDepartmentStats runs, because that method clears it first.
     */
    private LinearLayout deptStatsContainer;

    // Auto-refresh components
    private TaskStatusManager taskStatusManager;
    /**
     * Wall-clock millis of the last refresh that got past the throttle. Starting at 0 lets the
     * first onResume through.
     */
    private long lastRefreshTime = 0;
    private static final long MIN_REFRESH_INTERVAL_MS = 5000; // 5 seconds minimum between refreshes

    /**
     * Stops the manager started in onCreateView. onCreateView also stops any earlier manager
     * before creating a new one, so each view rebuild leaves only the newest manager running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop TaskStatusManager to prevent memory leaks
        if (taskStatusManager != null) {
            taskStatusManager.stop();
            Log.d("MYPA_DIAGNOSTIC", "DashboardFragment: TaskStatusManager stopped");
        }
    }

    /**
     * Every text change rebuilds the pending list, filtered by the trimmed text.
     */
    EditText searchInput;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DashboardFragment() {

    }

    /**
     * No setup here. Views, the database handler and the status manager are all created in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Example of the throttle: with the last refresh at 10,000 ms, a resume at 13,000 gives 3,000,
     * which is under 5,000, so it is skipped. A resume at 15,000 gives exactly 5,000, which is not
     * less, so it refreshes. Because lastRefreshTime lives on the fragment, a view rebuilt within
     * five seconds of the last refresh also skips this pass.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("MYPA_DIAGNOSTIC", "DashboardFragment: onResume called");

        // Check if enough time has passed since last refresh to avoid excessive refreshing
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRefreshTime < MIN_REFRESH_INTERVAL_MS) {
            Log.d("MYPA_DIAGNOSTIC", "DashboardFragment: Refresh throttled, skipping");
            return;
        }

        // The timestamp is recorded before refreshing, so a refresh that fails still counts toward
        // the throttle.
        lastRefreshTime = currentTime;

        // Both views are bound in onCreateView, so this only skips the load when onResume runs
        // before any view was created.
        if (selfAssignedSection != null && selfAssignedTasksGrid != null) {
            // Refresh self-assigned tasks
            loadSelfAssignedTasks();
        }

        // Refresh all dashboard data without recreating fragment
        refreshDashboardData();
    }

    /**
     * Refreshes all dashboard data including counters, task lists, and priority tasks
     */
    private void refreshDashboardData() {
        // All steps share one try, so an exception in any step, for example from getView()
        // returning null, skips every step after it and is only logged.
        try {
            Log.d("MYPA_DIAGNOSTIC", "DashboardFragment: Refreshing dashboard data");
            
            // Refresh task counters
            refreshTaskCounts();
            
            // Refresh pending task list
            if (pendingTaskList != null && noPendingTask != null) {
                // Null as the search value means no title filter, so this rebuild ignores any text
                // left in the search box.
                getPendingTaskList(noPendingTask, getView(), pendingTaskList, null);
            }
            
            // Refresh priority tasks
            refreshPriorityTasks();
            
            // Refresh top 4 pending tasks in the order the sort spinner shows
            Spinner pendingSortSpinner = getView().findViewById(R.id.pendingSortSpinner);
            // Passes the spinner's current position, so the sort order the user picked survives
            // the refresh.
            refreshTop4Pending(getView(), noPendingTask, pendingSortSpinner.getSelectedItemPosition());
            
            Log.d("MYPA_DIAGNOSTIC", "DashboardFragment: Dashboard data refresh completed");
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "DashboardFragment: Error refreshing dashboard data", e);
        }
    }

    /**
     * Refreshes task count counters (pending, completed, delayed, unresponded)
     */
    private void refreshTaskCounts() {
        // fetchAndSetTaskCount catches its own errors and writes "0". Only the delayed,
        // unresponded and percentage steps can reach the outer catch, and that catch resets four
        // counters but leaves unfinishedTaskCounter and the percentage as they were.
        try {
            // Fetch and set each counter individually
            fetchAndSetTaskCount("task_lists", "status", 0, pendingTasksCounter, "Pending");
            // Shows the same status-0 count as pendingTasksCounter, in a second place on the
            // screen.
            fetchAndSetTaskCount("task_lists", "status", 0, unfinishedTaskCounter, "Pending");
            fetchAndSetTaskCount("task_lists", "status", 1, completedTasksCounter, "Completed");
            
            // Delayed tasks count
            int delayedCount = dbHandler.getDelayedTaskCount();
            if (delayedTasksCounter != null) {
                delayedTasksCounter.setText(String.valueOf(delayedCount));
            }
            
            // Unresponded tasks count
            Cursor unrespondedCursor = dbHandler.getUnrespondedTasks();
            if (unrespondedCursor != null) {
                int rowCount = unrespondedCursor.getCount();
                if (unrespondedTasksCounter != null) {
                    unrespondedTasksCounter.setText(String.valueOf(rowCount));
                }
                unrespondedCursor.close();
            } else {
                if (unrespondedTasksCounter != null) {
                    unrespondedTasksCounter.setText("0");
                }
            }
            
            // Completion percentage
            try {
                int percentage = dbHandler.getTaskCompletionPercentage();
                if (completionPercentage != null) {
                    completionPercentage.setText(String.valueOf(percentage));
                }
            } catch (Exception e) {
                Log.e("MYPA_DIAGNOSTIC", "DashboardFragment: Error setting task completion percentage", e);
                if (completionPercentage != null) {
                    completionPercentage.setText("0");
                }
            }
            
            Log.d("MYPA_DIAGNOSTIC", "DashboardFragment: Task counts refreshed");
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "DashboardFragment: Error refreshing task counts", e);
            if (pendingTasksCounter != null) pendingTasksCounter.setText("0");
            if (completedTasksCounter != null) completedTasksCounter.setText("0");
            if (delayedTasksCounter != null) delayedTasksCounter.setText("0");
            if (unrespondedTasksCounter != null) unrespondedTasksCounter.setText("0");
        }
    }

    /**
     * Refreshes priority tasks display
     */
    private void refreshPriorityTasks() {
        // The list is cleared only when the query returns rows. An empty or null cursor leaves the
        // previous cards on screen. The finally block closes the cursor even if inflating a card
        // throws.
        Cursor priorityTaskCurser = null;
        try {
            priorityTaskCurser = dbHandler.getTopPriorityTasks();
            if (priorityTaskCurser != null && priorityTaskCurser.getCount() > 0 && priorityTaskLL != null) {
                priorityTaskLL.removeAllViews();
                if (priorityTaskCurser.moveToFirst()) {
                    do {
                        // attachToRoot is false so the inflated card keeps priorityTaskLL's
                        // LayoutParams type. It is attached by addView below.
                        View taskView = LayoutInflater.from(getContext()).inflate(R.layout.top_priority_tasks_card, priorityTaskLL, false);
                        TextView title = taskView.findViewById(R.id.priority_task_title);
                        TextView date = taskView.findViewById(R.id.priority_task_time);

                        String taskTitleText = priorityTaskCurser.getString(priorityTaskCurser.getColumnIndex("title"));
                        // deadline_time goes through formatDeadline, so a row with a value that
                        // cannot be parsed shows "Invalid Date".
                        String taskDateText = formatDeadline(priorityTaskCurser.getString(priorityTaskCurser.getColumnIndex("deadline_time")));

                        if (title != null) {
                            title.setText(taskTitleText);
                        }
                        if (date != null) {
                            date.setText(taskDateText);
                        }

                        // Replaces whatever size the card layout declares with wrap-content in
                        // both directions.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        taskView.setLayoutParams(layoutParams);
                        priorityTaskLL.addView(taskView);
                    } while (priorityTaskCurser.moveToNext());
                }
                Log.d("MYPA_DIAGNOSTIC", "DashboardFragment: Priority tasks refreshed");
            }
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "DashboardFragment: Error refreshing priority tasks", e);
        } finally {
            if (priorityTaskCurser != null) {
                priorityTaskCurser.close();
            }
        }
    }

    /**
     * Order matters here. dbHandler is created before any section loads, and each container is
     * bound before the method that fills it. The counters and the priority list are bound later
     * and filled only by the blocks below. The full pending list is not built in this method. It
     * first appears from the onResume refresh or when text is typed into the search box.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        
        // Every section loaded below reads through this handler, so it must be created before
        // them.
        dbHandler = new DBHandler(getContext());

        // Initialize and start TaskStatusManager for auto-refresh. A rebuilt view replaces the
        // manager the previous view started, so that one is stopped first.
        if (taskStatusManager != null) taskStatusManager.stop();
        taskStatusManager = new TaskStatusManager(getContext());
        taskStatusManager.start();
        Log.d("MYPA_DIAGNOSTIC", "DashboardFragment: TaskStatusManager started");

        // Open the Admin Dashboard
        view.findViewById(R.id.adminDashboardBtn).setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), AdminDashboardActivity.class);
            startActivity(intent);
        });

        // Opens AssignRequestFragment through loadFragment, which replaces the host container and
        // adds a back-stack entry.
        viewAllButton = view.findViewById(R.id.view_all_text_button);
        viewAllSelfAssignedButton = view.findViewById(R.id.view_all_self_assigned_button);

        sidebarName = view.findViewById(R.id.dashboard_username);

        pendingTaskList = view.findViewById(R.id.pending_tasks_list);

        noPendingTask = view.findViewById(R.id.no_data_layout);

        // Department-wise Stats
        deptStatsContainer = view.findViewById(R.id.dept_stats_container);
        // Runs once per view creation. The onResume refresh does not reload department stats.
        loadDepartmentStats();

        // Setup Pending Tasks sorting dropdown with single spinner
        Spinner pendingSortSpinner = view.findViewById(R.id.pendingSortSpinner);

        // Without the spinner there is no sort control, but the top-four list is still filled
        // below with sort index 0.
        if (pendingSortSpinner != null) {
            // The index of each label must match the case numbers in refreshTop4Pending's
            // comparator: 0 latest assigned, 1 oldest assigned, 2 nearest deadline, 3 farthest
            // deadline.
            String[] options = new String[]{
                "Assigned time: Latest first",
                "Assigned time: Oldest first",
                "Deadline: Nearest first",
                "Deadline: Farthest first"
            };

            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            pendingSortSpinner.setAdapter(adapter);
            // Position 0 matches the sort index used by the first population call below.
            pendingSortSpinner.setSelection(0);

            // Uses the view captured from this onCreateView call to find the top-four container.
            pendingSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Refresh Top-4 with selected sort
                    refreshTop4Pending(view, noPendingTask, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }
        
        // Initial population
        refreshTop4Pending(view, noPendingTask, 0);

        // Initialize self-assigned tasks section
        selfAssignedSection = view.findViewById(R.id.self_assigned_section);
        selfAssignedTasksGrid = view.findViewById(R.id.self_assigned_tasks_grid);
        // Both section fields are set just above, since loadSelfAssignedTasks writes to them
        // without null checks.
        loadSelfAssignedTasks();
        searchInput = view.findViewById(R.id.searchBox);
        // Each change reloads every status-0 row from the database and rebuilds all tiles.
        // Clearing the box gives an empty string, and every title starts with the empty string, so
        // all tasks come back.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means "  rep " searches for "rep". A box holding only spaces therefore
                // matches every title.
                getPendingTaskList(noPendingTask, view, pendingTaskList, s.toString().trim());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        ImageView nodataImage = view.findViewById(R.id.nodataImage);
        String noDataImageUrl = "https://cdn-icons-png.flaticon.com/512/7486/7486754.png";
        // Glide shows the local placeholder drawable until the remote image finishes loading.
        Glide.with(this).load(noDataImageUrl).placeholder(R.drawable.ic_attachment_icon).into(nodataImage);


        // The counters and layouts are bound here, after the sections above were filled.
        // Everything below assumes these lookups succeeded.
        pendingTasksCounter = view.findViewById(R.id.pendingTaskCounter);
        completedTasksCounter = view.findViewById(R.id.completedTaskCounter);
        delayedTasksCounter = view.findViewById(R.id.delayedTaskCounter);
        unrespondedTasksCounter = view.findViewById(R.id.unrespondedTaskCounter);

        pendingTaskLL = view.findViewById(R.id.pendingTaskLL);
        linearLayoutPendingTitle = view.findViewById(R.id.linearLayoutPendingTitle);
        priorityTaskLL = view.findViewById(R.id.priority_task_list);

        pendingTasksCard = view.findViewById(R.id.pending_tasks_card);
        completedTasksCard = view.findViewById(R.id.completed_tasks_card);
        delayedTasksCard = view.findViewById(R.id.delayed_tasks_card);
        unrespondedTasksCard = view.findViewById(R.id.unresponded_tasks_card);
        unfinishedTaskCounter = view.findViewById(R.id.unfinished_task);
        completionPercentage = view.findViewById(R.id.statusPercent);
        
        // Set task completion percentage with safety check
        try {
            int percentage = dbHandler.getTaskCompletionPercentage();
            completionPercentage.setText(String.valueOf(percentage));
        } catch (Exception e) {
            Log.e("TaskCompletion", "Error setting task completion percentage", e);
            if (completionPercentage != null) {
                completionPercentage.setText("0");
            }
        }

        viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 loadFragment(new AssignRequestFragment());
            }
        });

        viewAllSelfAssignedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(new SelfFragment());
            }
        });

        // Only the first row of app_user is read. getColumnIndexOrThrow throws if the name column
        // is missing, and the catch then puts the exception message into the name view.
        try {
            taskCursor = dbHandler.getDataFromTable("app_user",null);
            if (taskCursor != null && taskCursor.moveToFirst()) {
                Log.e("DBhandler", String.valueOf(taskCursor.getCount()));
                @SuppressLint("Range") String name = taskCursor.getString(taskCursor.getColumnIndexOrThrow("name"));
                if (sidebarName != null) {
                    sidebarName.setText(name);
                }
            } else {
                Log.e("DBhandler", "Cursor is null or empty");
            }
        } catch (Exception e) {
            // Handle any exceptions during database operations
            Log.e("HomeActivity User Retrieve", "Error retrieving data from the database", e);
            sidebarName.setText(e.getMessage());
        } finally {
            // Close the cursor to avoid memory leaks
            if (taskCursor != null) {
                taskCursor.close();
            }
        }


        // Same rendering as refreshPriorityTasks, but the views are used without null checks, so a
        // missing view id throws into the catch and stops adding cards.
        Cursor priorityTaskCurser = null;
        try {
            priorityTaskCurser = dbHandler.getTopPriorityTasks();
            if (priorityTaskCurser != null && priorityTaskCurser.getCount() > 0) {
                priorityTaskLL.removeAllViews();  // Remove previous views
                if (priorityTaskCurser.moveToFirst()) {
                    do {
                        View taskView = LayoutInflater.from(getContext()).inflate(R.layout.top_priority_tasks_card, priorityTaskLL, false);
                        TextView title = taskView.findViewById(R.id.priority_task_title);
                        TextView date = taskView.findViewById(R.id.priority_task_time);

                        String taskTitle = priorityTaskCurser.getString(priorityTaskCurser.getColumnIndex("title"));
                        String taskDate = formatDeadline(priorityTaskCurser.getString(priorityTaskCurser.getColumnIndex("deadline_time")));

                        Log.d("priority", "title" + taskTitle);

                        title.setText(taskTitle);
                        date.setText(taskDate);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        taskView.setLayoutParams(layoutParams);
                        priorityTaskLL.addView(taskView);

                    } while (priorityTaskCurser.moveToNext());
                }
            }
        }catch (Exception e) {
            Log.e("DB Error", "Error fetching tasks", e);
        }finally {
            if(priorityTaskCurser != null) {
                priorityTaskCurser.close();
            }
        }

        // Safely fetch and display task counts
        try {
            // Fetch and set each counter individually
            fetchAndSetTaskCount("task_lists", "status", 0, pendingTasksCounter, "Pending");
            fetchAndSetTaskCount("task_lists", "status", 0, unfinishedTaskCounter, "Pending");
            fetchAndSetTaskCount("task_lists", "status", 1, completedTasksCounter, "Completed");
            
            // Delayed tasks count
            int delayedCount = dbHandler.getDelayedTaskCount();
            delayedTasksCounter.setText(String.valueOf(delayedCount));
            
            // Unresponded tasks count
            Cursor unrespondedCursor = dbHandler.getUnrespondedTasks();
            if (unrespondedCursor != null) {
                int rowCount = unrespondedCursor.getCount();
                unrespondedTasksCounter.setText(String.valueOf(rowCount));
                unrespondedCursor.close();
            } else {
                unrespondedTasksCounter.setText("0");
            }
        } catch (Exception e) {
            Log.e("HomeActivity", "Error retrieving task counts", e);
            // Set default values on error
            pendingTasksCounter.setText("0");
            completedTasksCounter.setText("0");
            delayedTasksCounter.setText("0");
            unrespondedTasksCounter.setText("0");
        }

        // Renders the first rows of getTop4Tasks in the order the query returns them. When rows
        // exist it clears pendingTaskLL, replacing the sorted cards added by refreshTop4Pending.
        // When there are none it only hides the title row.
        Cursor cursor = null;
        try {
            cursor = dbHandler.getTop4Tasks();

            if (cursor != null && cursor.getCount() > 0) {
                linearLayoutPendingTitle.setVisibility(View.VISIBLE);

                pendingTaskLL.removeAllViews();  // Remove previous views

                if (cursor.moveToFirst()) {
                    do {

                        View taskView = LayoutInflater.from(getContext()).inflate(R.layout.pending_task_list_home_page, pendingTaskLL, false);
                        TextView taskTextView = taskView.findViewById(R.id.pendingTaskTitle1);
                        TextView taskDateTextView = taskView.findViewById(R.id.pendingTaskDate1);

                        String tasktitle = cursor.getString(cursor.getColumnIndex("title"));
                        String taskDeadline = formatDeadline(cursor.getString(cursor.getColumnIndex("deadline_time")));

                        taskTextView.setText(tasktitle);
                        taskDateTextView.setText(taskDeadline);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        // setMargins takes raw pixels, so 16 px sides and 8 px vertical spacing
                        // look smaller on denser screens.
                        layoutParams.setMargins(16, 8, 16, 8);
                        taskView.setLayoutParams(layoutParams);
                        pendingTaskLL.addView(taskView);


                    } while (cursor.moveToNext());
                }
            } else {
                Log.e("DB Error", "Error fetching tasks" + cursor.toString());
                linearLayoutPendingTitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("DB Error", "Error fetching tasks", e);
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // These handlers run only on click, so they can be set after the data loads without losing
        // any events.
        pendingTasksCard.setOnClickListener(v -> {

            Intent intent = new Intent(getContext(), ViewTasksActivity.class);
            intent.putExtra("tasksType","Pending Tasks");
            startActivity(intent);

        });

        completedTasksCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ViewTasksActivity.class);
                intent.putExtra("tasksType","Completed Tasks");
                startActivity(intent);
            }
        });

        delayedTasksCard.setOnClickListener(v -> {

            Intent intent = new Intent(getContext(), ViewTasksActivity.class);
            intent.putExtra("tasksType","Delayed Tasks");
            startActivity(intent);

        });

        unrespondedTasksCard.setOnClickListener(v -> {

            Intent intent = new Intent(getContext(), ViewTasksActivity.class);
            intent.putExtra("tasksType","Unresponded Tasks");
            startActivity(intent);

        });


        return view;
    }

    /**
     * Builds a card per department from the name, total, pending and completed columns. inProgress
     * is derived, for example total 10, pending 4, completed 3 gives 3. When pending plus
     * completed exceeds total, as with 5, 4, 3, the result is clamped from -2 to 0. If reading
     * fails partway, the stats gathered before the failure are still shown as cards.
     */
    private void loadDepartmentStats() {
        deptStatsContainer.removeAllViews();

        // Build department stats dynamically from DB
        List<DepartmentStats> stats = new ArrayList<>();

        // try-with-resources closes the cursor on every exit, and a null cursor is allowed because
        // Java skips close on a null resource.
        try (Cursor c = dbHandler.getAllDepartmentStats()) {
            if (c != null && c.moveToFirst()) {
                do {
                    String deptName = c.getString(c.getColumnIndexOrThrow("name"));
                    int total = c.getInt(c.getColumnIndexOrThrow("total"));
                    int pending = c.getInt(c.getColumnIndexOrThrow("pending"));
                    int completed = c.getInt(c.getColumnIndexOrThrow("completed"));
                    int inProgress = Math.max(0, total - pending - completed);
                    // The department query returns no delayed column, so every card shows
                    // "Delayed: 0".
                    int delayed = 0; // Delayed count is not tracked per department
                    
                    // Create simple department stats (department name is used as the identifier)
                    stats.add(new DepartmentStats("", deptName, pending, completed, delayed, inProgress, total));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DASHBOARD", "Error loading department stats from DB", e);
        }

        for (DepartmentStats ds : stats) {
            View deptCard = inflateDepartmentCard(ds);
            deptStatsContainer.addView(deptCard);
        }
    }

    /**
     * Both the percentage and the bar width divide completed by max(1, total), so a department
     * with total 0 shows 0% instead of dividing by zero. Example: 3 of 8 gives 0.375, which rounds
     * to 38%. At density 2 the bar is 0.375 × 600 px = 225 px wide.
     */
    private View inflateDepartmentCard(DepartmentStats ds) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_department_stat, deptStatsContainer, false);

        TextView name = v.findViewById(R.id.tv_dept_name);
        TextView total = v.findViewById(R.id.tv_total_count);
        TextView pending = v.findViewById(R.id.tv_pending);
        TextView completed = v.findViewById(R.id.tv_completed);
        TextView delayed = v.findViewById(R.id.tv_delayed);
        FrameLayout progressFill = v.findViewById(R.id.progress_fill);
        TextView progressText = v.findViewById(R.id.tv_progress_text);

        name.setText(ds.getName());
        total.setText(String.valueOf(ds.getTotal()));

        pending.setText("Pending: " + ds.getPending());
        completed.setText("Completed: " + ds.getCompleted());
        delayed.setText("Delayed: " + ds.getDelayed());

        int totalSafe = Math.max(1, ds.getTotal());
        // Math.round on the float gives half-up rounding, so 37.5 becomes 38.
        int percent = Math.round(ds.getCompleted() / (float) totalSafe * 100f);

        // The width is cut down by the int cast rather than rounded, and it scales against a 300
        // dp track.
        int width = (int) ((ds.getCompleted() / (float) totalSafe) * dpToPx(300));
        // The cast requires that progress_fill's parent in item_department_stat is a FrameLayout.
        // Otherwise it throws ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressFill.getLayoutParams();
        lp.width = width;
        progressFill.setLayoutParams(lp);
        progressText.setText(percent + "% Completed");

        return v;
    }

    /**
     * Loads every status-0 row with no filter by assigner, sorts by the chosen option, keeps the
     * first four and rebuilds the container. If any row is missing a required column,
     * getColumnIndexOrThrow throws before the container is cleared, so the old cards stay.
     */
    private void refreshTop4Pending(View view, LinearLayout noDataLL, int sortOptionIndex) {
        LinearLayout container = view.findViewById(R.id.pendingTaskLL);
        Cursor cursor = null;
        try {
            cursor = dbHandler.getDataFromTableFromCondition("task_lists", "status", 0);
            List<TaskListModel> tasks = new ArrayList<>();
            // All rows are read into models before sorting, because the sort order is applied in
            // memory rather than in the query.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Safely get group_id if it exists
                    String groupId = null;
                    try {
                        // getColumnIndex returns -1 for an absent column, so tables without
                        // group_id produce a null groupId instead of an error.
                        int groupIdIndex = cursor.getColumnIndex("group_id");
                        if (groupIdIndex >= 0 && !cursor.isNull(groupIdIndex)) {
                            groupId = cursor.getString(groupIdIndex);
                        }
                    } catch (Exception e) {
                        // Column doesn't exist yet - will be null
                        groupId = null;
                    }
                    
                    TaskListModel task = new TaskListModel(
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
                    tasks.add(task);
                } while (cursor.moveToNext());
            }
            // Apply sort options
            Collections.sort(tasks, new Comparator<TaskListModel>() {
                @Override
                public int compare(TaskListModel a, TaskListModel b) {
                    switch (sortOptionIndex) {
                        case 1: // Assigned time: Oldest first
                            return safe(a.getCreatedAt()).compareTo(safe(b.getCreatedAt()));
                        case 2: // Deadline: Nearest first
                            return safe(a.getDeadline_time()).compareTo(safe(b.getDeadline_time()));
                        case 3: // Deadline: Farthest first
                            return safe(b.getDeadline_time()).compareTo(safe(a.getDeadline_time()));
                        case 0:
                        default: // Assigned time: Latest first
                            return safe(b.getCreatedAt()).compareTo(safe(a.getCreatedAt()));
                    }
                }
            });

            // Example: 7 pending tasks leave the four that sort first. With four or fewer, the
            // list is kept whole.
            if (tasks.size() > 4) {
                tasks = tasks.subList(0, 4);
            }

            // Cleared only after the load and sort succeed, so a failure keeps the previous cards.
            container.removeAllViews();
            if (!tasks.isEmpty()) {
                if (noDataLL != null) noDataLL.setVisibility(View.GONE);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (TaskListModel t : tasks) {
                    View item = inflater.inflate(R.layout.pending_task_list_home_page, container, false);
                    TextView titleTv = item.findViewById(R.id.pendingTaskTitle1);
                    TextView dateTv = item.findViewById(R.id.pendingTaskDate1);
                    if (titleTv != null) titleTv.setText(t.getTitle());
                    if (dateTv != null) dateTv.setText(formatDeadline(t.getDeadline_time()));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    p.setMargins(16, 8, 16, 8);
                    item.setLayoutParams(p);
                    container.addView(item);
                }
            } else {
                // An empty result leaves the container empty and shows the shared empty-state
                // layout.
                if (noDataLL != null) noDataLL.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "DashboardFragment: Error refreshing sorted top 4", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Lets the comparator call compareTo without a null check and places null dates at a fixed end
     * of the order.
     */
    private String safe(String s) { return s == null ? "" : s; }

    /**
     * Uses the parent fragment manager, so the new fragment replaces whatever sits in
     * R.id.congtainer of the host. The back-stack entry lets Back pop the transaction and bring
     * the dashboard back.
     */
    private void loadFragment(Fragment fragment) {
        // Here, we are creating a fragment transaction
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Replace whatever is in the container with the new fragment
        fragmentTransaction.replace(R.id.congtainer, fragment);
        fragmentTransaction.addToBackStack(null);  // Adds the transaction to back stack so user can press back

        // Commit the transaction
        fragmentTransaction.commit();
    }

    /**
     * This uses its own DBHandler, which shadows the field. It reads rows with status 0, drops
     * those assigned by the current user, and, when searchValue is set, keeps only titles that
     * start with it, ignoring case.
     */
    private void getPendingTaskList(LinearLayout noPendingTaskView, View view, LinearLayout pendingTaskList, String searchValue) {
        // A fresh handler per call means the avatar lookups below go through this instance rather
        // than the field.
        DBHandler dbHandler = new DBHandler(getContext());

        List<TaskListModel> taskListModelList = new ArrayList<>();
        // The query runs outside the try, so an exception it throws reaches the caller.
        // refreshDashboardData catches it, but the search TextWatcher does not.
        Cursor cursor = dbHandler.getDataFromTableFromCondition("task_lists", "status", 0);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    String linkIfAny = cursor.getString(cursor.getColumnIndexOrThrow("link_if_any"));
                    String givenDeadline = cursor.getString(cursor.getColumnIndexOrThrow("given_deadline"));
                    String deadlineTime = cursor.getString(cursor.getColumnIndexOrThrow("deadline_time"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    String from_user_name = cursor.getString(cursor.getColumnIndexOrThrow("from_user_name"));
                    String to_user_name = cursor.getString(cursor.getColumnIndexOrThrow("to_user_name"));
                    String fileLinks = cursor.getString(cursor.getColumnIndexOrThrow("file_links"));

                    int taskId = cursor.getInt(cursor.getColumnIndexOrThrow("task_id"));
                    int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));

                    // Safely get group_id if it exists
                    String groupId = null;
                    try {
                        int groupIdIndex = cursor.getColumnIndex("group_id");
                        if (groupIdIndex >= 0 && !cursor.isNull(groupIdIndex)) {
                            groupId = cursor.getString(groupIdIndex);
                        }
                    } catch (Exception e) {
                        // Column doesn't exist yet - will be null
                        groupId = null;
                    }
                    
                    // The full model is built for every row before the filters, so every
                    // TaskListModel field is populated for the detail screen.
                    TaskListModel taskListModel = new TaskListModel(
                            cursor.getString(cursor.getColumnIndexOrThrow("created_at")),
                            cursor.getString(cursor.getColumnIndexOrThrow("updated_at")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("from_user")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("to_user")),
                            title,
                            description,
                            linkIfAny,
                            givenDeadline,
                            deadlineTime,
                            from_user_name,
                            to_user_name,
                            status,
                            fileLinks,
                            taskId,
                            priority,
                            groupId
                    );

                    // Only tasks not assigned by the current user
                    if (!from_user_name.equals(getName())) {
                        if (searchValue != null) {
                            // Matching is a case-insensitive prefix test: "rep" matches "Report
                            // draft" but not "Prepare report".
                            if (title.toLowerCase().startsWith(searchValue.toLowerCase())) {
                                taskListModelList.add(taskListModel);
                            }
                        } else {
                            taskListModelList.add(taskListModel);
                        }
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("LOG_LOOP_ERROR", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Visibility follows the filtered list, so a search with no matches shows the empty-state
        // layout.
        if (taskListModelList.size() > 0) {
            noPendingTaskView.setVisibility(View.GONE);
        } else {
            noPendingTaskView.setVisibility(View.VISIBLE);
        }

        // Group tasks by group_id
        HashMap<String, ArrayList<TaskListModel>> groupMap = new HashMap<>();
        ArrayList<TaskListModel> displayList = new ArrayList<>();
        HashSet<String> addedGroups = new HashSet<>();
        
        for (TaskListModel task : taskListModelList) {
            String groupId = task.getGroup_id();
            if (groupId != null && !groupId.isEmpty()) {
                // Group task - add only if not already added
                if (!addedGroups.contains(groupId)) {
                    addedGroups.add(groupId);
                    displayList.add(task);
                }
                // Add to groupMap
                if (!groupMap.containsKey(groupId)) {
                    groupMap.put(groupId, new ArrayList<>());
                }
                groupMap.get(groupId).add(task);
            } else {
                // Individual task - add directly
                displayList.add(task);
            }
        }

        // Clearing first makes each call a full rebuild, so repeated searches do not stack tiles.
        pendingTaskList.removeAllViews();  // Remove previous views
        for (int i = 0; i < displayList.size(); i++) {
            View tileView = LayoutInflater.from(getContext()).inflate(R.layout.custom_list_tile, pendingTaskList, false);

            // Initialize views
            TextView titleTextView = tileView.findViewById(R.id.task_title);
            TextView assignMessageTextView = tileView.findViewById(R.id.task_subtitle);
            CardView listTileCardView = tileView.findViewById(R.id.custom_list_tile);
            TextView taskAssignment = tileView.findViewById(R.id.task_assignment);
            ImageView fromUserImageView = tileView.findViewById(R.id.from_user_avatar);
            FrameLayout toUserAvatarsContainer = tileView.findViewById(R.id.to_user_avatars_container);

            TaskListModel task = displayList.get(i);

            //setting Priority
            TextView priorityText = tileView.findViewById(R.id.priorityText);

            // Priority 0 shows "H" and 1 shows "M". Every other value, including negative numbers,
            // shows "L".
            if(task.getPriority() == 1) {
                priorityText.setText("M");
                priorityText.setVisibility(View.VISIBLE);
            }else if(task.getPriority() == 0) {
                priorityText.setText("H");
                priorityText.setVisibility(View.VISIBLE);
            }else {
                priorityText.setText("L");
                priorityText.setVisibility(View.VISIBLE);
            }

            if (task != null) {
                titleTextView.setText(task.getTitle());
                assignMessageTextView.setText("Deadline: " + task.getGiven_deadline());

                // Load from_user avatar with fallback
                String fromAvatarUrl = dbHandler.getMemberAvatar(task.getFrom_user());
                if (fromAvatarUrl == null) {
                    fromAvatarUrl = dbHandler.getUserAvatar(task.getFrom_user());
                }
                Glide.with(getContext()).load(fromAvatarUrl)
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .circleCrop()
                        .into(fromUserImageView);

                // Build assignee list
                String groupId = task.getGroup_id();
                ArrayList<TaskListAdapter.AssigneeInfo> assignees = new ArrayList<>();

                // A grouped tile lists every member of its group in list order. An ungrouped tile
                // lists only its own assignee.
                if (groupId != null && !groupId.isEmpty() && groupMap.containsKey(groupId)) {
                    // Group task - get all assignees from groupMap
                    ArrayList<TaskListModel> groupTasks = groupMap.get(groupId);
                    for (TaskListModel t : groupTasks) {
                        assignees.add(new TaskListAdapter.AssigneeInfo(t.getTo_user(), t.getTo_user_name()));
                    }
                } else {
                    // Individual task
                    assignees.add(new TaskListAdapter.AssigneeInfo(task.getTo_user(), task.getTo_user_name()));
                }

                // Build task assignment text
                StringBuilder names = new StringBuilder();
                // Names are joined with ", ", so A and B give "Sender -> A, B".
                for (int j = 0; j < assignees.size(); j++) {
                    if (j > 0) names.append(", ");
                    names.append(assignees.get(j).userName);
                }
                taskAssignment.setText(task.from_user_name + " -> " + names.toString());

                // Clear previous avatars
                toUserAvatarsContainer.removeAllViews();

                // Display avatars in container (max 5 visible)
                int maxVisible = 5;
                // Example: 7 assignees give 5 avatars and a "+2" badge. 3 assignees give 3 avatars
                // and no badge.
                int totalAssignees = assignees.size();
                int visibleCount = Math.min(totalAssignees, maxVisible);
                int remainingCount = Math.max(0, totalAssignees - maxVisible);

                // At density 2 an avatar is 48 px and the overlap is -16 px. Avatar j=3 then gets
                // leftMargin 96 px, and the badge after 5 avatars gets 160 px.
                float avatarSize = 24 * getResources().getDisplayMetrics().density; // Convert dp to pixels
                float overlap = -8 * getResources().getDisplayMetrics().density; // Negative margin for overlap

                for (int j = 0; j < visibleCount; j++) {
                    TaskListAdapter.AssigneeInfo assignee = assignees.get(j);

                    ImageView avatarView = new ImageView(getContext());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)avatarSize, (int)avatarSize);
                    params.leftMargin = (int)(j * (avatarSize + overlap));
                    avatarView.setLayoutParams(params);
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    String avatarUrl = dbHandler.getMemberAvatar(assignee.userId);
                    if (avatarUrl == null) {
                        avatarUrl = dbHandler.getUserAvatar(assignee.userId);
                    }

                    Glide.with(getContext()).load(avatarUrl)
                            .placeholder(R.drawable.user)
                            .error(R.drawable.user)
                            .circleCrop()
                            .into(avatarView);

                    toUserAvatarsContainer.addView(avatarView);
                }

                // Add indicator for remaining assignees if needed
                if (remainingCount > 0) {
                    TextView moreIndicator = new TextView(getContext());
                    FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams((int)avatarSize, (int)avatarSize);
                    // The badge takes the slot just after the last visible avatar, using the same
                    // step as the avatars.
                    indicatorParams.leftMargin = (int)(visibleCount * (avatarSize + overlap));
                    moreIndicator.setLayoutParams(indicatorParams);
                    moreIndicator.setText("+" + remainingCount);
                    moreIndicator.setTextSize(8);
                    moreIndicator.setTextColor(getResources().getColor(android.R.color.white));
                    moreIndicator.setGravity(android.view.Gravity.CENTER);
                    moreIndicator.setBackgroundResource(R.drawable.circle_background);
                    moreIndicator.setPadding((int)(4 * getResources().getDisplayMetrics().density), 0, (int)(4 * getResources().getDisplayMetrics().density), 0);
                    toUserAvatarsContainer.addView(moreIndicator);
                }

                // For a grouped tile only the first task of the group is passed. The putExtra call
                // compiles only because TaskListModel is Parcelable or Serializable.
                listTileCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), TaskDetailActivity.class);
                        intent.putExtra("task", task);
                        startActivity(intent);
                    }
                });
            }

            // Pixel margins again. Wrap-content width lets the tile size itself to its content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(16, 8, 16, 8);
            tileView.setLayoutParams(layoutParams);
            pendingTaskList.addView(tileView);
        }
    }

    /**
     * Returns the name column of the first app_user row, or "" when the table is empty or the read
     * fails. The finally block closes the cursor even on the early return from the catch. Both the
     * pending list and the self-assigned grid filter by this value.
     */
    public String getName(){

        String name = "";

        try {
            userCursor = dbHandler.getDataFromTable("app_user",null);
            if (userCursor != null && userCursor.moveToFirst()) {
                Log.e("DBhandler", String.valueOf(userCursor.getCount()));
                name = userCursor.getString(userCursor.getColumnIndexOrThrow("name"));
            } else {
                Log.e("DBhandler", "Cursor is null or empty");
            }
        } catch (Exception e) {
            Log.e("HomeActivity User Retrieve", "Error retrieving data from the database", e);
            return name;
        } finally {
            if (userCursor != null) {
                userCursor.close();
            }
        }

        return name;


    }

    /**
     * Helper method to safely fetch task count from database and set it to TextView
     */
    private void fetchAndSetTaskCount(String tableName, String columnName, int value, TextView textView, String taskType) {
        // The count is the cursor's row count. A query with no rows fails moveToFirst and writes
        // "0", the same text shown when the query throws.
        Cursor cursor = null;
        try {
            cursor = dbHandler.getDataFromTableFromCondition(tableName, columnName, value);
            if (cursor != null && cursor.moveToFirst()) {
                textView.setText(String.valueOf(cursor.getCount()));
            } else {
                Log.e("DBhandler", taskType + " cursor is null or empty");
                textView.setText("0");
            }
        } catch (Exception e) {
            Log.e("HomeActivity Task Retrieve", "Error retrieving " + taskType + " tasks", e);
            textView.setText("0");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Writes only for tNum 1 to 4. For example, 0 or 5 leaves both views unchanged.
     */
    public void updateTaskView(TextView titleTextView, TextView dateTextView, String taskTitle, String taskDate, int tNum) {
        // Update the task card if tNum is valid
        if (tNum > 0 && tNum <= 4) {
            titleTextView.setText(taskTitle);
            dateTextView.setText(taskDate);
        }
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss text into day, short month name, and hour:minute. Both formatters
     * use the default locale and time zone, so the time is not shifted and month names follow the
     * device language. Null or unparseable input throws inside the try and returns "Invalid Date".
     */
    public String formatDeadline(String deadline) {
        try {
            // Parse input string
            @SuppressLint("SimpleDateFormat") SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // parse(String) reads from the start of the string and ignores trailing characters, so
            // extra text after the seconds still parses.
            Date date = inputFormat.parse(deadline); // Parse the input string into a Date

            // Format to the desired output
            @SuppressLint("SimpleDateFormat") SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM - HH:mm");
            return outputFormat.format(date); // Output the formatted string
        } catch (Exception e) {
            e.printStackTrace();
            return "Invalid Date"; // Fallback for invalid input
        }
    }

    /**
     * Reads my_task_table through getDataFromTable with the argument 10, keeps rows whose
     * assigned_by equals getName(), and lays out at most six cards in rows of two. Example: 5
     * matches give rows (0,1), (2,3) and (4, spacer). 7 matches are capped at 6, giving rows
     * (0,1), (2,3) and (4,5).
     */
    private void loadSelfAssignedTasks() {
        Cursor taskCursor = null;
        try {
            String tableName = "my_task_table";
            String currentUserName = getName();
            taskCursor = dbHandler.getDataFromTable(tableName, 10);
            
            // Get all self-assigned tasks where current user is the assigner
            ArrayList<MyTaskModel> allSelfAssignedTasks = new ArrayList<>();
            
            if (taskCursor != null && taskCursor.moveToFirst()) {
                do {
                    String assignedBy = taskCursor.getString(taskCursor.getColumnIndex("assigned_by"));
                    String taskTitle = taskCursor.getString(taskCursor.getColumnIndex("task_title"));
                    String taskDes = taskCursor.getString(taskCursor.getColumnIndex("task_description"));
                    String taskStatus = taskCursor.getString(taskCursor.getColumnIndex("task_status"));
                    String taskPriority = taskCursor.getString(taskCursor.getColumnIndex("task_priority"));
                    String dueDate = taskCursor.getString(taskCursor.getColumnIndex("due_date"));
                    String assignDate = taskCursor.getString(taskCursor.getColumnIndex("assign_date"));
                    
                    // Strict filter: only tasks assigned by current user
                    if (assignedBy != null && assignedBy.equals(currentUserName)) {
                        MyTaskModel task = new MyTaskModel(assignedBy, taskPriority, dueDate, taskTitle, taskDes, taskStatus, assignDate);
                        allSelfAssignedTasks.add(task);
                    }
                } while (taskCursor.moveToNext());
            }

            // Show only if we have self-assigned tasks
            if (allSelfAssignedTasks.size() > 0) {
                selfAssignedSection.setVisibility(View.VISIBLE);
                
                // Clear any existing tasks first
                selfAssignedTasksGrid.removeAllViews();
                
                // Build rows of 2 cards, at most 6 cards
                int tasksToShow = Math.min(allSelfAssignedTasks.size(), 6);
                
                // tasksToShow is either the full size or the cap of 6, which is even. So the
                // second-card test against the full size can never add a seventh card.
                for (int i = 0; i < tasksToShow; i += 2) {
                    // Create a row for 2 cards
                    LinearLayout rowLayout = new LinearLayout(getContext());
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    
                    // Add first card in row
                    if (i < allSelfAssignedTasks.size()) {
                        // createTaskCard calls Resources.getFont, which exists from API 26 (O), so
                        // cards are built only on O or later.
                        View card = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createTaskCard(allSelfAssignedTasks.get(i)) : null;
                        rowLayout.addView(card);
                    }
                    
                    // Add second card in row
                    if (i + 1 < allSelfAssignedTasks.size()) {
                        View card = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createTaskCard(allSelfAssignedTasks.get(i + 1)) : null;
                        rowLayout.addView(card);
                    } else {
                        // If odd number of cards, add empty view to maintain layout
                        View emptyView = new View(getContext());
                        // Zero width with weight 1, the same as the card params, keeps a lone card
                        // at half the row width instead of stretching across it.
                        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        );
                        emptyView.setLayoutParams(emptyParams);
                        rowLayout.addView(emptyView);
                    }
                    
                    selfAssignedTasksGrid.addView(rowLayout);
                }
            } else {
                selfAssignedSection.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure, including one from building a card, hides the whole section rather than
            // showing a partial grid.
            Log.e("DashboardFragment", "Error loading self assigned tasks", e);
            selfAssignedSection.setVisibility(View.GONE);
        } finally {
            if (taskCursor != null) {
                taskCursor.close();
            }
        }
    }

    /**
     * Builds the card in code. A status of "Complete", in any letter case, gets the main
     * background, a green dot and the dark title color. Any other status gets the secondary
     * background, a red dot and white text. A null status throws on the first equalsIgnoreCase,
     * and the caller's catch hides the section.
     */
    private View createTaskCard(MyTaskModel task) {
        CardView cardView = new CardView(getContext());

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        // Margins and the 48 px corner radius are raw pixels, not dp.
        cardParams.setMargins(8, 8, 8, 8);
        cardView.setLayoutParams(cardParams);
        cardView.setRadius(48f);

        if (task.getTaskStatus().equalsIgnoreCase("Complete")) {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.colorBgMain));
        } else {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.secondryColor));
        }

        LinearLayout innerLayout = new LinearLayout(getContext());
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setPadding(24, 24, 24, 24);

        View statusDot = new View(getContext());
        // The dot is a fixed 36 × 36 px square shaped by its drawable.
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(36, 36);
        dotParams.setMargins(24, 0, 0, 16);
        statusDot.setLayoutParams(dotParams);
        
        if (task.getTaskStatus().equalsIgnoreCase("Complete")) {
            statusDot.setBackgroundResource(R.drawable.green_dot);
        } else {
            statusDot.setBackgroundResource(R.drawable.red_dot);
        }

        TextView titleText = new TextView(getContext());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(24, 0, 24, 0);
        titleText.setLayoutParams(titleParams);
        titleText.setText(task.getTaskTitle());
        titleText.setTextSize(11);
        titleText.setTypeface(getResources().getFont(R.font.poppins_semibold));
        // The title is limited to two lines, with an ellipsis at the end when it is longer.
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        
        if (task.getTaskStatus().equalsIgnoreCase("Complete")) {
            titleText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            titleText.setTextColor(getResources().getColor(R.color.white));
        }

        innerLayout.addView(statusDot);
        innerLayout.addView(titleText);
        cardView.addView(innerLayout);

        // Every card opens the same SelfFragment screen. The card's own task is not passed.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(new SelfFragment());
            }
        });

        return cardView;
    }

    /**
     * Rounds instead of truncating. For example, 300 dp at density 2.75 gives 825 px, and 1 dp at
     * 1.5 gives 2 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

}
