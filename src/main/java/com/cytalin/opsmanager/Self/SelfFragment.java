/*
 * Shows the user's self-assigned tasks in a list and adds new ones through a bottom-sheet form.
 * When the view is created, rows of my_task_table are read into taskList, which the adapter and
 * the empty-state toggle both use. The add button opens the form, whose due-date field is filled
 * by a date picker followed by a time picker. Saving checks the form, then appends the task to
 * taskList and the database, records two timeline events and enqueues a periodic WorkManager
 * reminder. The reminder interval depends on how far away the due date is. updateEmptyState runs
 * after the first load and after each successful save.
 */
package com.cytalin.opsmanager.Self;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SelfFragment extends Fragment {

    /**
     * Filled from the database before the adapter is built, then appended to on each successful
     * save, followed by notifyItemInserted on the adapter.
     */
    private ArrayList<MyTaskModel> taskList;
    private MyTaskAdapter adapter;
    private RecyclerView recyclerView;

    private View emptyStateView;
    private TextView emptyStateMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_self, container, false);

        //Hooks
        recyclerView = view.findViewById(R.id.recyclerView);
        ImageView addTaskButton = view.findViewById(R.id.addTaskBtn);
        emptyStateView = view.findViewById(R.id.emptyStateView);
        emptyStateMessage = view.findViewById(R.id.emptyStateMessage);

        // Each task gets the time its save button is tapped as its assign date.
        SimpleDateFormat assignDateFormat = new SimpleDateFormat("dd MMMM, yyyy hh:mma", Locale.getDefault());

        taskList = new ArrayList<>();
        // One handler is made per created view and captured by the add-button lambda, so every
        // dialog opened from this view uses this same instance.
        DBHandler dbHandler = new DBHandler(getContext());

        // Load tasks from the database
        loadTasksFromDatabase(dbHandler);

        // Built after loadTasksFromDatabase, so stored tasks are in taskList when the adapter
        // first binds.
        adapter = new MyTaskAdapter(getContext(), taskList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Check if the list is empty and update the empty state visibility
        updateEmptyState();

        // Show Add Task Dialog
        addTaskButton.setOnClickListener(v -> showAddTaskDialog(dbHandler, assignDateFormat));

        return view;
    }

    /**
     * Appends one MyTaskModel per row of the cursor, in cursor order, without clearing taskList
     * first. A null or empty cursor is only logged. An exception mid-read is logged and shown as a
     * toast, and it keeps the rows added before the failure. The cursor is closed in every case.
     */
    private void loadTasksFromDatabase(DBHandler dbHandler) {
        // Fetch task data from the database
        Cursor cursor = dbHandler.getDataFromTable("my_task_table", 500000);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getColumnIndex returns -1 for a column the cursor lacks, which makes
                    // getString throw and ends the loop in the catch below.
                    String dbassignedBy = cursor.getString(cursor.getColumnIndex("assigned_by"));
                    String dbtaskTitle = cursor.getString(cursor.getColumnIndex("task_title"));
                    String dbtaskDescription = cursor.getString(cursor.getColumnIndex("task_description"));
                    String dbtaskStatus = cursor.getString(cursor.getColumnIndex("task_status"));
                    String dbtaskPriority = cursor.getString(cursor.getColumnIndex("task_priority"));
                    String dbtaskDueDate = cursor.getString(cursor.getColumnIndex("due_date"));
                    String dbassignDate = cursor.getString(cursor.getColumnIndex("assign_date"));
                    // The MyTaskModel constructor takes priority and due date before title, so the
                    // arguments are reordered from the read order above.
                    taskList.add(new MyTaskModel(dbassignedBy, dbtaskPriority, dbtaskDueDate, dbtaskTitle, dbtaskDescription, dbtaskStatus, dbassignDate));
                } while (cursor.moveToNext());


            } else {
                Log.d("Self", "No Tasks");
            }
        } catch (Exception e) {
            Log.e("DBHandler","Error during data transfer", e);
            Toast.makeText(getContext(), "Error loading tasks", Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    // Method to update the visibility of the empty state view
    private void updateEmptyState() {
        // Exactly one of the list and the empty view is visible; callers must re-run this after
        // taskList changes, since nothing here observes the list.
        if (taskList.isEmpty()) {
            recyclerView.setVisibility(View.GONE); // Hide RecyclerView
            emptyStateView.setVisibility(View.VISIBLE); // Show empty state
        } else {
            recyclerView.setVisibility(View.VISIBLE); // Show RecyclerView
            emptyStateView.setVisibility(View.GONE); // Hide empty state
        }
    }

    private void showAddTaskDialog(DBHandler dbHandler, SimpleDateFormat assignDateFormat) {

        // Inflate the Dialog view from res
        LayoutInflater dialogInflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the dialog becomes the parent when the view is set as its
        // content.
        View dialogView = dialogInflater.inflate(R.layout.dialog_add_task, null);

        // Create the BottomSheetDialog and set the inflated view
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(dialogView);

        // Find views inside the inflated dialogView
        Spinner assignedBySpinner = dialogView.findViewById(R.id.whoAssignedtheTaskSpinner);
        Spinner taskPrioritySpinner = dialogView.findViewById(R.id.taskPriority);
        TextInputEditText dueDate = dialogView.findViewById(R.id.dueDate);
        TextInputEditText addTaskTitle = dialogView.findViewById(R.id.addTaskTitle);
        TextInputEditText addTaskDescription = dialogView.findViewById(R.id.addTaskDescription);
        AppCompatButton saveTaskButton = dialogView.findViewById(R.id.addTaskBtn2);
        ImageView crossCardIV = dialogView.findViewById(R.id.crossCardIV);

        // Set click listener to dismiss the dialog
        crossCardIV.setOnClickListener(v -> bottomSheetDialog.dismiss());

        // Setup Date Picker with time
        setupDatePicker(dueDate);

        // Handle save button click
        saveTaskButton.setOnClickListener(v -> {
            // Only a successful save can change whether the list is empty, so the toggle is re-run
            // only on true. On a failed check the dialog stays open with the entered values.
            if (validateAndAddTask(assignedBySpinner, taskPrioritySpinner, dueDate, addTaskTitle, addTaskDescription, dbHandler, assignDateFormat.format(new Date()), bottomSheetDialog)) {
                updateEmptyState();
            }
        });

        // Show the dialog
        bottomSheetDialog.show();
    }

    /**
     * Each tap on the field captures the current time, opens a date picker, and on a date pick
     * opens a 12-hour time picker preset to that captured time. The text is set only if the chosen
     * moment is at least one hour after the tap. For example, tapping at 10:00 and choosing 10:45
     * today gives 2700000 ms, which shows the toast and leaves the field as it was. Choosing 11:00
     * gives exactly 3600000 ms and is accepted.
     */
    private void setupDatePicker(TextInputEditText dueDate) {
        dueDate.setOnClickListener(view -> {
            final Calendar currentDate = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext());

            datePickerDialog.setOnDateSetListener((datePicker, year, month, day) -> {
                // Starts from the current time, so seconds and milliseconds stay from the moment
                // the date was chosen; the picker's zero-based month is passed through unchanged.
                final Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.MONTH, month);
                selectedDate.set(Calendar.DAY_OF_MONTH, day);

                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getContext(),
                        (timePicker, hourOfDay, minute) -> {
                            selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            selectedDate.set(Calendar.MINUTE, minute);

                            long currentTimeMillis = currentDate.getTimeInMillis();
                            long selectedTimeMillis = selectedDate.getTimeInMillis();

                            if (selectedTimeMillis - currentTimeMillis >= 3600000L) {
                                // validateAndAddTask parses the field with this same pattern. If
                                // only one of the two patterns changes, parsing fails and no
                                // reminder is scheduled.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM, yyyy hh:mm a", Locale.getDefault());
                                String dateToShow = dateFormat.format(selectedDate.getTime());
                                dueDate.setText(dateToShow);
                            } else {
                                Toast.makeText(getContext(), "Deadline must be at least 1 hour from now!", Toast.LENGTH_SHORT).show();
                            }
                        },
                        currentDate.get(Calendar.HOUR_OF_DAY),
                        currentDate.get(Calendar.MINUTE),
                        false
                );

                timePickerDialog.show();
            });

            // This bars only earlier days; earlier times on the current day are rejected by the
            // one-hour check in the time callback.
            datePickerDialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
            datePickerDialog.show();
        });
    }

    /**
     * Runs the checks in order: assignee, priority, due date, title, then description. The first
     * failure shows a toast or a field error and returns false, before anything is stored. On
     * success it appends to the list, writes the database and refreshes the new row. It then
     * schedules a reminder, adds the Task Created and Deadline timeline events, and closes the
     * dialog.
     */
    private boolean validateAndAddTask(Spinner assignedBySpinner, Spinner taskPrioritySpinner, TextInputEditText dueDate, TextInputEditText addTaskTitle, TextInputEditText addTaskDescription, DBHandler dbHandler, String assignDate, BottomSheetDialog bottomSheetDialog) {
        String addTaskTitleText = addTaskTitle.getText().toString().trim();
        String addTaskDescriptionText = addTaskDescription.getText().toString().trim();
        String assignedByText = assignedBySpinner.getSelectedItem().toString();
        String taskPriorityText = taskPrioritySpinner.getSelectedItem().toString();
        // Not trimmed; the field's text only comes from the date picker callback in the code
        // shown.
        String dueDateText = dueDate.getText().toString();
        String status = "Incomplete";

        // The placeholder is matched by exact text, so renaming the spinner's first entry means
        // changing this literal too; the same holds for the priority check below.
        if (assignedByText.equals("Who Assigned this Task")) {
            Toast.makeText(getContext(), "Please select an assignee", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (taskPriorityText.equals("Select Task Priority")) {
            Toast.makeText(getContext(), "Please select task priority", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (dueDateText.isEmpty()) {
            dueDate.setError("Please select due date");
            return false;
        }

        if (addTaskTitleText.isEmpty()) {
            addTaskTitle.setError("Task title cannot be empty");
            return false;
        }

        if (addTaskDescriptionText.isEmpty()) {
            addTaskDescription.setError("Task description cannot be empty");
            return false;
        }

        MyTaskModel newTask = new MyTaskModel(assignedByText, taskPriorityText, dueDateText, addTaskTitleText, addTaskDescriptionText, status, assignDate);
        taskList.add(newTask);

        dbHandler.insertUpdateMyTask(assignedByText, taskPriorityText, dueDateText, addTaskTitleText, addTaskDescriptionText, status, assignDate);

        // The new task was just appended, so it sits at the last index.
        adapter.notifyItemInserted(taskList.size() - 1);

        // A parse failure is only logged. The task is still saved, its timeline events are written
        // and true is returned, but no reminder is enqueued.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM, yyyy hh:mm a", Locale.getDefault());
            Date parsedDate = dateFormat.parse(dueDateText);

            if (parsedDate != null) {
                long dueDateMillis = parsedDate.getTime();
                scheduleNotifications(dueDateMillis, assignedByText, addTaskTitleText,taskPriorityText);
            }
        } catch (Exception e) {
            Log.e("SelfFragment", "Error parsing due date", e);
        }

        Toast.makeText(getContext(), "Task added successfully!", Toast.LENGTH_SHORT).show();
        // Both events are keyed by the task title, with the assign date and due-date text as their
        // times.
        dbHandler.insertOrUpdateTimelineEvent(newTask.getTaskTitle(),"Task Created" ,assignDate);
        dbHandler.insertOrUpdateTimelineEvent(newTask.getTaskTitle(),"Deadline" ,dueDateText);
        bottomSheetDialog.dismiss();

        return true; // Indicating success
    }


    /**
     * Chooses the reminder period from the time left until the due date. More than 86400000 ms
     * enqueues a daily worker. Between 1 ms and 86400000 ms inclusive enqueues an hourly one. Zero
     * or less only logs. For example, a due date 30 hours away gives 108000000 ms and the daily
     * worker; one 5 hours away gives 18000000 ms and the hourly worker. Each call enqueues a new,
     * unnamed periodic request, and this method never cancels it.
     */
    public void scheduleNotifications(long dueDateMillis, String assignedBy, String taskName, String priority) {
        long currentTimeMillis = System.currentTimeMillis();
        long timeDiff = dueDateMillis - currentTimeMillis;

        if (timeDiff > 24 * 60 * 60 * 1000) { // More than 24 hours
            // Daily reminder
            Data data = new Data.Builder()
                    .putString("taskName", taskName)
                    .putString("assignedBy", assignedBy)
                    .putLong("dueDate", dueDateMillis)
                    .putString("priority", priority)
                    .build();

            // The worker reads its task details from this input data, so the keys taskName,
            // assignedBy, dueDate and priority must match what DailyNotificationWorker expects.
            PeriodicWorkRequest dailyWorkRequest = new PeriodicWorkRequest.Builder(DailyNotificationWorker.class, 1, TimeUnit.DAYS)
                    .setInputData(data)
                    .build();

            // requireContext throws if the fragment is no longer attached when this runs.
            WorkManager.getInstance(requireContext()).enqueue(dailyWorkRequest);

        } else if (timeDiff <= 24 * 60 * 60 * 1000 && timeDiff > 0) { // Within 24 hours
            // Hourly reminder
            Data data = new Data.Builder()
                    .putString("taskName", taskName)
                    .putString("assignedBy", assignedBy)
                    .putLong("dueDate", dueDateMillis)
                    .putString("priority", priority)
                    .build();

            PeriodicWorkRequest hourlyWorkRequest = new PeriodicWorkRequest.Builder(HourlyNotificationWorker.class, 1, TimeUnit.HOURS)
                    .setInputData(data)
                    .build();

            WorkManager.getInstance(requireContext()).enqueue(hourlyWorkRequest);

        } else {
            // Handle case where the due date is in the past
            Log.e("SelfFragment", "Due date is in the past. No notification scheduled.");
        }
    }
}
