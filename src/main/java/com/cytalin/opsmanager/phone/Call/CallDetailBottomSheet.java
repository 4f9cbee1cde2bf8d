/*
 * Shows a bottom sheet for one phone call where the user reviews the call's time, type and
 * duration, and records a client status, an outcome category, a remark and an optional reminder.
 * The constructor fixes the phone number and call time, taken from the CallHistory or, when that
 * is null, from the "CallPrefs" preferences; show() then builds the dialog, fills it from the
 * contact database and stored preferences, and wires the buttons. The date and time pickers edit
 * the shared reminderCalendar, which the Save handler reads when it creates a reminder. Saving
 * writes each part separately, tells the optional listener about each part it wrote, and closes
 * the sheet.
 */
package com.cytalin.opsmanager.phone.Call;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.phone.CallHistory.CallHistory;
import com.cytalin.opsmanager.phone.CallHistory.CallLogHelper;
import com.cytalin.opsmanager.phone.Contacts.Contact;
import com.cytalin.opsmanager.phone.Remainder.ReminderHelper;
import com.cytalin.opsmanager.phone.Remarks.RemarksHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallDetailBottomSheet {
    private static final String TAG = "CallDetailBottomSheet";
    private Context context;
    private BottomSheetDialog bottomSheetDialog;
    private CallHistory callHistory;
    private String phoneNumber;
    /**
     * Together with phoneNumber this forms the preferences key for the call's category and the
     * lookup key for its remark, so reopening the same call finds its earlier entries.
     */
    private long callTimestamp;
    /**
     * Assigned in show(); updateDateButton and updateTimeButton dereference these, so those
     * methods may run only after show() has found the buttons.
     */
    private AppCompatButton dateButton;
    private AppCompatButton timeButton;

    // Reminder handling
    private Calendar reminderCalendar;
    private DBHandler dbHandler;

    /**
     * Optional; every callback is guarded by a null check, and each one fires only from the Save
     * handler.
     */
    private OnBottomSheetActionListener listener;

    // Call categorization options
    public static final String CALL_CATEGORY_INTERESTED = "Interested";
    public static final String CALL_CATEGORY_NOT_INTERESTED = "Not Interested";
    public static final String CALL_CATEGORY_INVALID_NUMBER = "Invalid Number";
    public static final String CALL_CATEGORY_UNREACHABLE = "Unreachable";
    /**
     * Prefix of the per-call preferences key "call_categorization_<number>_<timestamp>", built the
     * same way by the load in show() and by the write in the Save handler.
     */
    public static final String PREF_CALL_CATEGORIZATION = "call_categorization";

    /**
     * Callbacks run on Save: onCallCategorized every time, onRemarkSaved only for a non-empty
     * remark, onClientStatusUpdated only when the status changed, and onReminderSet only when a
     * reminder type is checked.
     */
    public interface OnBottomSheetActionListener {
        void onRemarkSaved(String remark);
        void onReminderSet(ReminderHelper.Reminder reminder);
        void onClientStatusUpdated(String clientStatus);
        void onCallCategorized(String category);
    }

    public void setActionListener(OnBottomSheetActionListener listener) {
        this.listener = listener;
    }

    public CallDetailBottomSheet(Context context, CallHistory callHistory) {
        this.context = context;
        this.callHistory = callHistory;
        this.dbHandler = new DBHandler(context);
        // The default reminder time is one hour after this object is created, not after it is
        // shown; the pickers later overwrite only date, hour and minute, so the seconds of this
        // moment carry over.
        this.reminderCalendar = Calendar.getInstance();
        this.reminderCalendar.add(Calendar.HOUR_OF_DAY, 1);

        // Handle case where callHistory might be null
        if (callHistory != null) {
            this.phoneNumber = callHistory.getPhoneNumber();
            this.callTimestamp = callHistory.getCallDate();
        } else {
            // Fallback to SharedPreferences for most recent call
            SharedPreferences prefs = context.getSharedPreferences("CallPrefs", Context.MODE_PRIVATE);
            // With no history the number defaults to "" and the time to now, so the category key
            // and the remark lookup then use an empty number.
            this.phoneNumber = prefs.getString("last_called_number", "");
            this.callTimestamp = prefs.getLong("last_call_time", System.currentTimeMillis());
        }
    }

    public void show() {
        try {
            bottomSheetDialog = new BottomSheetDialog(context, R.style.BottomSheetDialogTheme);
            View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_call_detail, null);
            // Must come before BottomSheetBehavior.from, because setContentView gives the inflated
            // view the parent that the behavior is read from.
            bottomSheetDialog.setContentView(bottomSheetView);

            // Configure bottom sheet behavior
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(false);
            behavior.setHideable(true);

            // Get screen height and apply 50% appearance while maintaining full height
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            // Peek height is half the screen, so a 2400 px screen gives 1200 px; the sheet still
            // opens expanded and can be dragged down to that height or hidden.
            behavior.setPeekHeight(screenHeight / 2);

            // Hide the background dim overlay
            View backgroundDim = bottomSheetView.findViewById(R.id.backgroundDim);
            if (backgroundDim != null) {
                // A missing backgroundDim view is tolerated, but the views found below are used
                // without null checks, so the layout must provide all of them.
                backgroundDim.setVisibility(View.GONE);
            }

            // Initialize views
            TextView callDateTimeText = bottomSheetView.findViewById(R.id.callDateTimeText);
            TextView callTypeText = bottomSheetView.findViewById(R.id.callTypeText);
            TextView callDurationDetailText = bottomSheetView.findViewById(R.id.callDurationDetailText);
            TextView clientStatusText = bottomSheetView.findViewById(R.id.clientStatusText);
            RadioGroup clientStatusGroup = bottomSheetView.findViewById(R.id.clientStatusGroup);
            RadioButton rbLead = bottomSheetView.findViewById(R.id.rbLead);
            RadioButton rbFollowUp = bottomSheetView.findViewById(R.id.rbFollowUp);

            // Call categorization views
            RadioGroup callCategorizationGroup = bottomSheetView.findViewById(R.id.callCategorizationGroup);
            RadioButton rbInterested = bottomSheetView.findViewById(R.id.rbInterested);
            RadioButton rbNotInterested = bottomSheetView.findViewById(R.id.rbNotInterested);
            RadioButton rbInvalidNumber = bottomSheetView.findViewById(R.id.rbInvalidNumber);
            RadioButton rbUnreachable = bottomSheetView.findViewById(R.id.rbUnreachable);

            EditText remarkInput = bottomSheetView.findViewById(R.id.remarkInput);
            RadioGroup reminderTypeGroup = bottomSheetView.findViewById(R.id.reminderTypeGroup);
            dateButton = bottomSheetView.findViewById(R.id.selectDateButton);
            timeButton = bottomSheetView.findViewById(R.id.selectTimeButton);
            AppCompatButton cancelButton = bottomSheetView.findViewById(R.id.cancelButton);
            AppCompatButton saveButton = bottomSheetView.findViewById(R.id.saveButton);

            // Format and display call date and time
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
            String dateTimeStr = dateFormat.format(new Date(callTimestamp));
            callDateTimeText.setText(dateTimeStr);

            // Handle call type and duration display
            String callTypeStr = "Unknown";

            // With a CallHistory the type is taken from its flags in the order outgoing, incoming,
            // missed, rejected, and stays "Unknown" if none is set.
            if (callHistory != null) {
                // Use actual call history data
                if (callHistory.isOutgoing()) {
                    callTypeStr = "Outgoing";
                } else if (callHistory.isIncoming()) {
                    callTypeStr = "Incoming";
                } else if (callHistory.isMissed()) {
                    callTypeStr = "Missed";
                } else if (callHistory.isRejected()) {
                    callTypeStr = "Rejected";
                }

                // Format duration using CallLogHelper
                String formattedDuration = callHistory.getDuration();
                // The two placeholder texts are shown as they are; any other value is tried as
                // whole seconds, so "75" goes through CallLogHelper.formatCallDuration(75), while
                // text that is not a number is kept unchanged.
                if (formattedDuration != null && !formattedDuration.equals("Not Connected") && !formattedDuration.equals("Not Received")) {
                    try {
                        long durationSeconds = Long.parseLong(formattedDuration);
                        formattedDuration = CallLogHelper.formatCallDuration(durationSeconds);
                    } catch (NumberFormatException e) {
                        // If it's already formatted or invalid, use as-is
                    }
                }

                callDurationDetailText.setText(formattedDuration);
            } else {
                // Fallback to SharedPreferences
                SharedPreferences prefs = context.getSharedPreferences("CallPrefs", Context.MODE_PRIVATE);
                // The defaults -1 and "Unknown" stand for no stored call; -1 matches no CallLog
                // type and falls to the default case.
                int callType = prefs.getInt("last_call_type", -1);
                String duration = prefs.getString("last_call_duration", "Unknown");

                // Format duration if possible
                if (duration != null && !duration.equals("Unknown")) {
                    try {
                        long durationSeconds = Long.parseLong(duration);
                        duration = CallLogHelper.formatCallDuration(durationSeconds);
                    } catch (NumberFormatException e) {
                        // If it's already a formatted string, use as-is
                    }
                }
                callDurationDetailText.setText(duration);

                // Map call type (only OUTGOING, INCOMING, MISSED, REJECTED)
                switch (callType) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        callTypeStr = "Outgoing";
                        break;
                    case CallLog.Calls.INCOMING_TYPE:
                        callTypeStr = "Incoming";
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        callTypeStr = "Missed";
                        break;
                    case CallLog.Calls.REJECTED_TYPE:
                        callTypeStr = "Rejected";
                        break;
                    default:
                        callTypeStr = "Unknown";
                }
            }
            callTypeText.setText(callTypeStr);

            // Get client status from contact
            Contact contact = dbHandler.getContactByPhone(phoneNumber);
            // A number with no saved contact is treated as a Lead, and the value read here is what
            // the Save handler later compares against.
            String clientStatus;
            if (contact != null) {
                clientStatus = contact.getClientStatus();
            } else {
                clientStatus = "Lead";
            }

            // The label shows the stored status as it is, but only "Follow-Up" checks the
            // Follow-Up button; any other status checks Lead, so for a contact whose status is
            // neither value, saving without touching the buttons rewrites it to "Lead".
            clientStatusText.setText(clientStatus);

            // Set radio button based on existing status
            if ("Follow-Up".equals(clientStatus)) {
                rbFollowUp.setChecked(true);
            } else {
                rbLead.setChecked(true);
            }

            // Load existing call categorization
            SharedPreferences prefs = context.getSharedPreferences("CallPrefs", Context.MODE_PRIVATE);
            // With no stored entry for this number and call time, Interested is preselected.
            String existingCategorization = prefs.getString(PREF_CALL_CATEGORIZATION + "_" + phoneNumber + "_" + callTimestamp, CALL_CATEGORY_INTERESTED);
            switch (existingCategorization) {
                case CALL_CATEGORY_NOT_INTERESTED:
                    rbNotInterested.setChecked(true);
                    break;
                case CALL_CATEGORY_INVALID_NUMBER:
                    rbInvalidNumber.setChecked(true);
                    break;
                case CALL_CATEGORY_UNREACHABLE:
                    rbUnreachable.setChecked(true);
                    break;
                case CALL_CATEGORY_INTERESTED:
                default:
                    rbInterested.setChecked(true);
                    break;
            }

            // Load existing remark if any
            String existingRemark = dbHandler.getRemarkForCall(phoneNumber, callTimestamp);
            if (existingRemark != null && !existingRemark.isEmpty()) {
                remarkInput.setText(existingRemark);
            }

            // Initialize date and time buttons with current reminder calendar
            updateDateButton();
            // Both labels start from reminderCalendar; these calls have to follow the lookup of
            // dateButton and timeButton above.
            updateTimeButton();

            // Set up date picker
            dateButton.setOnClickListener(v -> showDatePicker());

            // Set up time picker
            timeButton.setOnClickListener(v -> showTimePicker());

            // Cancel button - dismiss bottom sheet
            cancelButton.setOnClickListener(v -> bottomSheetDialog.dismiss());

            // Save button - save remark, reminder, client status, and call categorization
            saveButton.setOnClickListener(v -> {
                // The remark and status come from the controls when Save is pressed, while contact
                // and clientStatus keep the values read when the sheet was built.
                String remark = remarkInput.getText().toString().trim();
                String newClientStatus = rbLead.isChecked() ? "Lead" : "Follow-Up";

                // Get selected call categorization
                int selectedCategorizationId = callCategorizationGroup.getCheckedRadioButtonId();
                // Any checked id other than the three listed, including no selection, is saved as
                // Interested.
                String selectedCallCategorization;
                if (selectedCategorizationId == R.id.rbNotInterested) {
                    selectedCallCategorization = CALL_CATEGORY_NOT_INTERESTED;
                } else if (selectedCategorizationId == R.id.rbInvalidNumber) {
                    selectedCallCategorization = CALL_CATEGORY_INVALID_NUMBER;
                } else if (selectedCategorizationId == R.id.rbUnreachable) {
                    selectedCallCategorization = CALL_CATEGORY_UNREACHABLE;
                } else {
                    selectedCallCategorization = CALL_CATEGORY_INTERESTED;
                }

                // Save call categorization
                prefs.edit().putString(PREF_CALL_CATEGORIZATION + "_" + phoneNumber + "_" + callTimestamp, selectedCallCategorization).apply();
                Log.d(TAG, "Saved call categorization: " + selectedCallCategorization);

                // Notify listener about call categorization
                if (listener != null) {
                    listener.onCallCategorized(selectedCallCategorization);
                }

                // Save remark if not empty
                if (!remark.isEmpty()) {
                    // Without a CallHistory the remark is stored as an outgoing call with duration
                    // "Unknown".
                    RemarksHelper.saveRemarkForCallWithDetails(context, phoneNumber, callTimestamp, remark,
                            callHistory != null ? callHistory.getCallType() : CallLog.Calls.OUTGOING_TYPE,
                            callHistory != null ? callHistory.getDuration() : "Unknown");

                    if (listener != null) {
                        listener.onRemarkSaved(remark);
                    }
                }

                // Always update client status if it's different from current
                if (!newClientStatus.equals(clientStatus)) {
                    // Status is written only when it differs from the value read at open; with no
                    // contact that value was "Lead", so keeping Lead writes nothing.
                    dbHandler.updateContactStatus(phoneNumber, newClientStatus);
                    if (listener != null) {
                        listener.onClientStatusUpdated(newClientStatus);
                    }
                }

                // Set reminder if reminder type is selected (1 = call, 2 = email, 3 = meeting)
                if (reminderTypeGroup.getCheckedRadioButtonId() != -1) {
                    // Any checked reminder button other than email or meeting, such as the call
                    // option, maps to type 1.
                    int reminderType = 1;
                    if (reminderTypeGroup.getCheckedRadioButtonId() == R.id.rbEmail) {
                        reminderType = 2;
                    } else if (reminderTypeGroup.getCheckedRadioButtonId() == R.id.rbMeeting) {
                        reminderType = 3;
                    }

                    // Numbers without a saved contact use the number itself as the reminder's
                    // name.
                    String contactName = contact != null ? contact.getName() : phoneNumber;

                    // The reminder time is whatever reminderCalendar holds after any picker
                    // changes, and the remark, possibly empty, is passed along with it.
                    ReminderHelper.Reminder reminder = new ReminderHelper.Reminder(
                            phoneNumber,
                            contactName,
                            reminderCalendar.getTimeInMillis(),
                            reminderType,
                            remark
                    );

                    Log.d(TAG, "Creating reminder: Type: " + reminder.getReminderTypeString() +
                            ", Time: " + reminder.getFormattedTime() + ", Contact: " + contactName);

                    // Save reminder to database using the helper
                    ReminderHelper.addReminder(context, reminder);

                    // Verify reminder was saved
                    DBHandler dbHandler = new DBHandler(context);
                    // This local DBHandler shadows the field; the query only reads back and logs
                    // the reminders stored for this number and does not change what was saved.
                    List<ReminderHelper.Reminder> savedReminders = dbHandler.getRemindersForNumber(phoneNumber);
                    Log.d(TAG, "Reminders in DB after save: " + savedReminders.size());
                    for (ReminderHelper.Reminder r : savedReminders) {
                        Log.d(TAG, "Saved reminder: ID: " + r.getId() +
                                ", Type: " + r.getReminderTypeString() +
                                ", Time: " + r.getFormattedTime());
                    }

                    if (listener != null) {
                        listener.onReminderSet(reminder);
                    }

                    String reminderTypeStr = "Call";
                    if (reminderType == 2) {
                        reminderTypeStr = "Email";
                    } else if (reminderType == 3) {
                        reminderTypeStr = "Meeting";
                    }
                    // The toast text follows the same mapping as above: 1 is Call, 2 is Email, 3
                    // is Meeting.
                    Toast.makeText(context, reminderTypeStr + " reminder set", Toast.LENGTH_SHORT).show();
                }

                // The sheet closes after every Save, whether or not a reminder was set.
                bottomSheetDialog.dismiss();
            });

            bottomSheetDialog.show();
        } catch (Exception e) {
            // This catch covers only building and showing the sheet; the button handlers run
            // later, outside it.
            Log.e(TAG, "Error showing bottom sheet", e);
            Toast.makeText(context, "Error showing details: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showDatePicker() {
        // Refers to the same Calendar object, not a copy, so the picker's result changes the value
        // Save will read.
        Calendar calendar = reminderCalendar;
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                context,
                (view, selectedYear, selectedMonth, selectedDay) -> {
                    reminderCalendar.set(Calendar.YEAR, selectedYear);
                    reminderCalendar.set(Calendar.MONTH, selectedMonth);
                    reminderCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                    updateDateButton();
                },
                year, month, day
        );

        // Set minimum date to today
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        // The minimum is one second before now, so today stays selectable while earlier days are
        // not.
        datePickerDialog.show();
    }

    private void showTimePicker() {
        int hour = reminderCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = reminderCalendar.get(Calendar.MINUTE);

        // Opens in 12-hour mode; picking a time changes only hour and minute, keeping the chosen
        // date.
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                context,
                (view, selectedHour, selectedMinute) -> {
                    reminderCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                    reminderCalendar.set(Calendar.MINUTE, selectedMinute);
                    updateTimeButton();
                },
                hour, minute, false
        );

        timePickerDialog.show();
    }

    private void updateDateButton() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        String dateStr = dateFormat.format(reminderCalendar.getTime());
        dateButton.setText(dateStr);
    }

    private void updateTimeButton() {
        // The label uses 12-hour time with an AM/PM marker, matching the picker's mode.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String timeStr = timeFormat.format(reminderCalendar.getTime());
        timeButton.setText(timeStr);
    }
}
