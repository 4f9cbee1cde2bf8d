/*
 * Shows the user's own tasks in a RecyclerView and lets each row toggle between Complete and
 * Incomplete. A toggle saves the new status through DBHandler and adds or removes the task's
 * Completed timeline event. Tapping a row opens a dialog with the task details, that task's
 * timeline loaded from the database, and a live countdown to the due time. The handler is created
 * in onCreateViewHolder, so it exists before any row is bound. The recyclerView, adapter and
 * timelineList fields always describe the most recently opened dialog.
 */
package com.cytalin.opsmanager.Self;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Timeline.TimelineAdapter;
import com.cytalin.opsmanager.Timeline.TimelineItem;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyTaskAdapter extends RecyclerView.Adapter<MyTaskAdapter.viewHolder>{
    /**
     * Set to the open dialog's timeline list before loadTimelineData runs, because that method
     * attaches its adapter here.
     */
    RecyclerView recyclerView;
    TimelineAdapter adapter;
    List<TimelineItem> timelineList;
    /**
     * Assigned in onCreateViewHolder rather than the constructor, and replaced each time a holder
     * is created.
     */
    DBHandler dbHandler;
    Context context;
    ArrayList<MyTaskModel> list;

    public MyTaskAdapter(Context context, ArrayList<MyTaskModel> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_tasks_rv,parent,false);
        dbHandler = new DBHandler(context);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyTaskAdapter.viewHolder holder, @SuppressLint("RecyclerView") int position) {
        MyTaskModel tasks = list.get(position);
        // Titles longer than 16 characters are cut to their first 15 plus "...", so a 20-character
        // title shows 15 characters and a 16-character one shows in full. The title is bold and
        // the assigner is italic after it.
        holder.taskTitle.setText(Html.fromHtml("<b>" + (tasks.getTaskTitle().length() > 16 ? (tasks.getTaskTitle().substring(0, 15) + "...") : tasks.getTaskTitle()) + "</b> (<i>" + tasks.getAssignedBy() + "</i>)"));
        holder.taskDescription.setText(tasks.getTaskDescription());
        // Reads the day digits at indexes 0–1 and the first three month letters at 3–5, which
        // relies on the due date starting in dd MMMM form.
        holder.dueDatedate.setText(tasks.getDueDate().substring(0,2));
        holder.dueDatemonth.setText(tasks.getDueDate().substring(3,6));

        // Set priority and its color
        holder.taskPriority.setText(tasks.getTaskPriority().substring(0,1)); // First letter of priority
        // Only the exact strings High and Medium get their own colours; any other priority,
        // including unexpected ones, is shown green.
        if (tasks.getTaskPriority().equals("High")) {
            holder.taskPriority.setBackgroundColor(context.getResources().getColor(R.color.secondryColor)); // High priority
            holder.taskPriority.setTextColor(context.getResources().getColor(R.color.white));
        } else if (tasks.getTaskPriority().equals("Medium")) {
            holder.taskPriority.setBackgroundColor(context.getResources().getColor(R.color.cardOrange)); // Orange for medium priority
            holder.taskPriority.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.taskPriority.setBackgroundColor(context.getResources().getColor(R.color.green)); // Green for low priority
            holder.taskPriority.setTextColor(context.getResources().getColor(R.color.white));
        }
        // A task counts as checked only when its status is exactly Complete.
        boolean isButtonChecked = tasks.getTaskStatus().equals("Complete")? true:false;
        holder.myTaskRadioButton.setChecked(isButtonChecked);

        // Apply initial background color and click listener
        if(isButtonChecked)
        {
            holder.myTaskCardLL.setBackgroundColor(context.getResources().getColor(R.color.cardGreen));
            holder.taskTitle.setTextColor(context.getResources().getColor(R.color.white));
            holder.taskDescription.setTextColor(context.getResources().getColor(R.color.white));
            holder.dueDatedate.setTextColor(context.getResources().getColor(R.color.white));
            holder.dueDatemonth.setTextColor(context.getResources().getColor(R.color.white));
        }
        else {
            holder.myTaskCardLL.setBackgroundColor(context.getResources().getColor(R.color.blueAlpha50));
            holder.taskTitle.setTextColor(context.getResources().getColor(R.color.dark_gray));
            holder.taskDescription.setTextColor(context.getResources().getColor(R.color.gray));
            holder.dueDatedate.setTextColor(context.getResources().getColor(R.color.black));
            holder.dueDatemonth.setTextColor(context.getResources().getColor(R.color.black));
        }
        holder.myTaskRadioButton.setOnClickListener(v -> {
            // Uses the checked state captured when the row was bound, so each click flips that
            // status. notifyItemChanged then rebinds the row with the new state and a fresh
            // listener.
            String newStatus = isButtonChecked ? "Incomplete" : "Complete";
            tasks.setTaskStatus(newStatus);
            // Saves the full task with the new status, and passes the current date formatted as dd
            // MMMM, yyyy as the final argument.
            dbHandler.insertUpdateMyTask(tasks.getAssignedBy(), tasks.getTaskPriority(), tasks.getDueDate(), tasks.getTaskTitle(),tasks.getTaskDescription() ,newStatus, new SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault()).format(
                    new Date()));
            // Update the timeline based on task status
            if (newStatus.equals("Complete")) {
                // Below Android O, where java.time is unavailable, the completion time stays null
                // and the event is saved without one.
                String completedTime = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    completedTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMMM, yyyy hh:mma"));
                }
                dbHandler.insertOrUpdateTimelineEvent(tasks.getTaskTitle(), "Completed", completedTime);
            } else {
                // If the status is "Incomplete", delete the corresponding timeline entry
                dbHandler.deleteCompletedEvent(tasks.getTaskTitle());
            }
            notifyItemChanged(position);
        });



        // Set up click listener to show task details in a dialog
        holder.itemView.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Task Details");

            Spanned taskDetails = HtmlCompat.fromHtml(
                    "<b>Title:</b> " + tasks.getTaskTitle() + "<br>" +
                            "<b>Assigned By:</b> " + tasks.getAssignedBy() + "<br>" +
                            "<b>Description:</b> " + tasks.getTaskDescription() + "<br>" +
                            "<b>Priority:</b> " + tasks.getTaskPriority() + "<br>" +
                            "<b>Status:</b> " + tasks.getTaskStatus() + "<br>" +
                            "<b>Assign Date:</b> " + tasks.getAssignDate() + "<br>" +
                            "<b>Due Date:</b> " + tasks.getDueDate(),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
            );
            // The dialog uses a custom layout that holds the details text, the timeline list and
            // the timer, so the details go into a TextView rather than the dialog message.
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_task_details, null);
            builder.setView(dialogView);

            // Initialize RecyclerView and set layout manager
            recyclerView = dialogView.findViewById(R.id.selfTaskTimelineRecyclerView);
            // The recyclerView field must be set to this dialog's list before loadTimelineData
            // runs, because that method attaches its adapter to the field.
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setHasFixedSize(true);
            // Load timeline data from the database
            loadTimelineData(tasks.getTaskTitle());

            // Find the TextView for task details within the custom layout
            TextView taskDetailsTextView = dialogView.findViewById(R.id.taskDetailsTextView);
            taskDetailsTextView.setText(taskDetails);

            // Find the TextView for the timer
            TextView timerTextView = dialogView.findViewById(R.id.timerTextView);

            // Calculate and start the timer
            // The due date is saved with its time, in SelfFragment's "dd MMMM, yyyy hh:mm a".
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy hh:mm a", Locale.getDefault());
            try {
                Date dueDate = sdf.parse(tasks.getDueDate());
                // A due time already past gives a non-positive duration. CountDownTimer then
                // finishes at once, so the dialog goes straight to the deadline message.
                long timeRemaining = dueDate.getTime() - System.currentTimeMillis();

                CountDownTimer timer = new CountDownTimer(timeRemaining, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Splits the remainder into days and clock parts: 90,061,000 ms is 1 day,
                        // 1 h, 1 min and 1 s, shown as "1 Day, 01:01:01".
                        long days = millisUntilFinished / (1000 * 60 * 60 * 24);
                        long hours = (millisUntilFinished / (1000 * 60 * 60)) % 24;
                        long minutes = (millisUntilFinished / (1000 * 60)) % 60;
                        long seconds = (millisUntilFinished / 1000) % 60;

                        String timeLeft = days + " Day, " + String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
                        timerTextView.setText("Time left: " + timeLeft);
                    }
                    public void onFinish() {
                        timerTextView.setText("Deadline Passed!!!");
                        timerTextView.setTextColor(ContextCompat.getColor(context, R.color.secondryColor));
                    }
                }.start();
                // Closing the dialog stops its timer.
                builder.setOnDismissListener(d -> timer.cancel());
            } catch (Exception e) {
                timerTextView.setText("Invalid due date");
            }
            // Dismissing through this button also fires the dismiss listener set above, which
            // stops the timer.
            builder.setPositiveButton("Close", (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = builder.create();
            dialog.show();

        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up each row view once when the holder is created, so binding only sets text, colours
     * and listeners.
     */
    public class viewHolder extends RecyclerView.ViewHolder {

        TextView taskTitle,taskDescription,taskPriority,dueDatedate,dueDatemonth;
        RadioButton myTaskRadioButton;
        LinearLayout myTaskCardLL;

        public viewHolder(@NonNull View itemView) {
            super(itemView);
            taskTitle = itemView.findViewById(R.id.myTaskTitle);
            taskDescription = itemView.findViewById(R.id.myTaskDescription);
            myTaskRadioButton = itemView.findViewById(R.id.myTaskRadioButton);
            dueDatedate = itemView.findViewById(R.id.dueDateRVdate);
            dueDatemonth= itemView.findViewById(R.id.dueDateRVmonth);
            taskPriority = itemView.findViewById(R.id.taskPriorityRV);
            myTaskCardLL = itemView.findViewById(R.id.myTaskCardLL);
        }
    }

    /**
     * Queries the timeline events stored under this task title and builds a new TimelineAdapter
     * around them. It replaces the shared fields each time a dialog opens.
     */
    private void loadTimelineData(String tasksTitle) {
        timelineList = dbHandler.getTimelineData(tasksTitle);
        adapter = new TimelineAdapter(timelineList);
        recyclerView.setAdapter(adapter);
    }

}
