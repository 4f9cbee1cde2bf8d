package com.cytalin.opsmanager.phone.Remainder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of RemindersActivity. Deleting a row removes the stored reminder and cancels its alarm.
 */
public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    private Context context;
    private List<ReminderHelper.Reminder> reminders = new ArrayList<>();

    public ReminderAdapter(Context context) {
        this.context = context;
    }

    public void setReminders(List<ReminderHelper.Reminder> reminders) {
        this.reminders = reminders;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ReminderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_reminder, parent, false);
        return new ReminderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReminderViewHolder holder, int position) {
        ReminderHelper.Reminder reminder = reminders.get(position);
        holder.typeText.setText(reminder.getReminderTypeString());
        holder.timeText.setText(reminder.getFormattedTime());
        String notes = reminder.getNotes();
        holder.notesText.setText(notes);
        holder.notesText.setVisibility(notes != null && !notes.isEmpty() ? View.VISIBLE : View.GONE);

        holder.deleteButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            ReminderHelper.Reminder r = reminders.get(pos);
            new DBHandler(context).deleteReminder(r.getId());
            cancelAlarm(r.getId());
            reminders.remove(pos);
            notifyItemRemoved(pos);
            Toast.makeText(context, "Reminder deleted", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Rebuilds the PendingIntent ReminderHelper.addReminder scheduled: same receiver, same request
     * code.
     */
    private void cancelAlarm(long reminderId) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) reminderId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    static class ReminderViewHolder extends RecyclerView.ViewHolder {
        TextView typeText, timeText, notesText;
        ImageButton deleteButton;

        ReminderViewHolder(@NonNull View itemView) {
            super(itemView);
            typeText = itemView.findViewById(R.id.reminderTypeText);
            timeText = itemView.findViewById(R.id.reminderTimeText);
            notesText = itemView.findViewById(R.id.reminderNotesText);
            deleteButton = itemView.findViewById(R.id.deleteReminderButton);
        }
    }
}
