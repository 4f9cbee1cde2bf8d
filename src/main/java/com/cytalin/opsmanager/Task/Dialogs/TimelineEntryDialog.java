/*
 * Shows a dialog where the user types a message and picks an action type, and hands the pair to a
 * listener. onCreate inflates the layout, looks up the views, then fills the spinner and wires the
 * buttons; both setup steps use the view fields, so they must run after the lookups. The chosen
 * spinner row is turned back into an action type by its position, so the display names and
 * getActionTypeFromPosition must list types in the same order.
 */
package com.cytalin.opsmanager.Task.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Models.TaskLogActionType;

public class TimelineEntryDialog extends Dialog {
    
    private Spinner actionTypeSpinner;
    private EditText messageEditText;
    private Button addButton;
    private Button cancelButton;
    /**
     * Kept for building the spinner adapter and the empty-message toast.
     */
    private Context context;
    
    // Callback interface for adding timeline entry
    public interface OnTimelineEntryAddedListener {
        /**
         * Called only when the trimmed message is non-empty, just before the dialog closes.
         */
        void onTimelineEntryAdded(String message, TaskLogActionType actionType);
    }
    
    /**
     * May be null; the add button then only closes the dialog.
     */
    private OnTimelineEntryAddedListener listener;
    
    public TimelineEntryDialog(Context context, OnTimelineEntryAddedListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this call
        // must stay above setContentView or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_timeline_entry);
        
        // Initialize views
        actionTypeSpinner = findViewById(R.id.actionTypeSpinner);
        messageEditText = findViewById(R.id.messageEditText);
        addButton = findViewById(R.id.addButton);
        cancelButton = findViewById(R.id.cancelButton);
        
        // Setup action type spinner
        setupActionTypeSpinner();
        
        // Setup button listeners
        setupButtonListeners();
    }
    
    /**
     * The two arrays are parallel: a name at index i belongs to the value at index i. For example,
     * row 3, "Task Assigned", pairs with TASK_ASSIGNED. Eleven entries each, indices 0 to 10.
     */
    private void setupActionTypeSpinner() {
        // Create a list of action type names for display
        final String[] actionTypeNames = {
            "Reply (Assigner)",
            "Reply (Assignee)", 
            "Reply",
            "Task Assigned",
            "Task Accepted",
            "Task Completed",
            "Task In Progress",
            "Task Rejected",
            "Notification Received",
            "Completed by User",
            "Assigned"
        };
        
        // Create a list of actual TaskLogActionType values
        final TaskLogActionType[] actionTypeValues = {
            TaskLogActionType.REPLY_ASSIGNER,
            TaskLogActionType.REPLY_ASSIGNEE,
            TaskLogActionType.REPLY,
            TaskLogActionType.TASK_ASSIGNED,
            TaskLogActionType.TASK_ACCEPTED,
            TaskLogActionType.TASK_COMPLETED,
            TaskLogActionType.TASK_IN_PROGRESS,
            TaskLogActionType.TASK_REJECTED,
            TaskLogActionType.NOTIFICATION_RECEIVED,
            TaskLogActionType.COMPLETED_USER,
            TaskLogActionType.ASSIGNED
        };
        
        // Create custom adapter that stores the actual TaskLogActionType value
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            context,
            android.R.layout.simple_spinner_item,
            actionTypeNames
        ) {
            // A recycled convertView still holds the tag from its old row, so the tag is set on
            // every call to match the current position.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Store the actual TaskLogActionType value as tag
                view.setTag(actionTypeValues[position]);
                return view;
            }
            
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // Store the actual TaskLogActionType value as tag
                view.setTag(actionTypeValues[position]);
                return view;
            }
        };
        // The closed spinner uses simple_spinner_item, while the open list uses this separate
        // dropdown layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionTypeSpinner.setAdapter(adapter);
    }
    
    private void setupButtonListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a message of only spaces counts as empty.
                String message = messageEditText.getText().toString().trim();
                if (message.isEmpty()) {
                    Toast.makeText(context, "Please enter a message", Toast.LENGTH_SHORT).show();
                    // Returning without dismiss leaves the dialog open so the user can type a
                    // message.
                    return;
                }
                
                // Android returns -1 here when no row is selected, and that falls to the default
                // branch below.
                int selectedPosition = actionTypeSpinner.getSelectedItemPosition();
                TaskLogActionType selectedActionType = getActionTypeFromPosition(selectedPosition);
                
                if (listener != null) {
                    listener.onTimelineEntryAdded(message, selectedActionType);
                }
                
                // The dialog closes only after the listener has returned.
                dismiss();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    
    /**
     * Mirrors the spinner arrays' order, so reordering one without the other maps rows to the
     * wrong type. For example, position 9 gives COMPLETED_USER. Any value outside 0 to 10, such as
     * -1, gives REPLY.
     */
    private TaskLogActionType getActionTypeFromPosition(int position) {
        switch (position) {
            case 0:
                return TaskLogActionType.REPLY_ASSIGNER;
            case 1:
                return TaskLogActionType.REPLY_ASSIGNEE;
            case 2:
                return TaskLogActionType.REPLY;
            case 3:
                return TaskLogActionType.TASK_ASSIGNED;
            case 4:
                return TaskLogActionType.TASK_ACCEPTED;
            case 5:
                return TaskLogActionType.TASK_COMPLETED;
            case 6:
                return TaskLogActionType.TASK_IN_PROGRESS;
            case 7:
                return TaskLogActionType.TASK_REJECTED;
            case 8:
                return TaskLogActionType.NOTIFICATION_RECEIVED;
            case 9:
                return TaskLogActionType.COMPLETED_USER;
            case 10:
                return TaskLogActionType.ASSIGNED;
            default:
                return TaskLogActionType.REPLY;
        }
    }
}
