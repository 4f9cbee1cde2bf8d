/*
 * Tracks phone calls that the app itself starts and, once such a call has connected and then
 * ended, shows a full-screen overlay where the user records the outcome of the call. onReceive
 * holds a partial wake lock while it dispatches outgoing-call and phone-state broadcasts. An
 * outgoing call flagged in the "CallPrefs" preferences records the number and time, starts
 * CallMonitorService in the foreground and posts an ongoing notification. Later state broadcasts
 * read those preferences and the static flags: OFFHOOK marks the connect time, and an IDLE after a
 * connect stores the duration, writes the call history and posts the overlay to the main looper.
 * The overlay saves a categorization, a remark, a changed client status and an optional reminder,
 * then removes itself.
 */
package com.cytalin.opsmanager.phone.Reciever;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.phone.CallHistory.CallLogHelper;
import com.cytalin.opsmanager.phone.Contacts.Contact;
import com.cytalin.opsmanager.phone.Remainder.ReminderHelper;
import com.cytalin.opsmanager.phone.Remarks.RemarksHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The call-tracking state is kept in static fields so it carries over from one broadcast to the
 * next, because each delivery may use a fresh receiver instance.
 */
public class CallReceiver extends BroadcastReceiver {
    private static final String TAG = "CallReceiver";
    /**
     * One preferences file holds the hand-off between steps: the outgoing-call flag, the number,
     * time, type and duration of the last call, and the per-call categorizations. The overlay and
     * CallMonitorService read the same file.
     */
    private static final String CALL_PREFS = "CallPrefs";
    /**
     * Shared by the receiver's status notification and the service's foreground notification, so
     * both appear on one channel.
     */
    private static final String CHANNEL_ID = "call_monitoring_channel";
    /**
     * Has the same value as CallMonitorService.NOTIFICATION_ID, so the receiver's notify and
     * cancel calls act on the same notification id the service starts with.
     */
    private static final int CALL_MONITORING_NOTIFICATION_ID = 1001;
    /**
     * Upper bound for the timed wake lock: 60000 ms is 60 s, after which the lock lapses even if
     * the release in onReceive's finally block is never reached.
     */
    private static final long WAKELOCK_TIMEOUT_MS = 60000; // 60 seconds

    // Call state tracking
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Set on OFFHOOK and cleared in processCallEnding. An IDLE that arrives without an earlier
     * OFFHOOK, such as a call that never connected, therefore shows no overlay.
     */
    private static boolean callConnected = false;

    // Call Monitoring service variables
    private static TelephonyManager telephonyManager;
    /**
     * Registered once by setupPhoneStateListener and kept in a static field. Its callback only
     * logs; the real state handling runs through the broadcasts in onReceive.
     */
    private static PhoneStateListener phoneStateListener;
    private static NotificationManager notificationManager;

    // Flag to track if we're already showing a bottom sheet
    private static boolean bottomSheetAlreadyShown = false;

    // Flag to track if we're currently monitoring the phone state
    private static boolean isListening = false;

    // Animation timing
    private static final int BOTTOM_SHEET_ANIM_DURATION_MS = 250;

    /**
     * Entry point for every broadcast. It picks a handler by action and ignores any action other
     * than the two it handles.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Guard clause for null intent action
        String action = intent.getAction();
        // Returns before the wake lock is acquired, so this path has nothing to release.
        if (action == null) return;

        // Wake lock to ensure we can process the broadcast
        PowerManager.WakeLock wakeLock = acquireWakeLock(context);

        // The finally block releases the lock on every path, including when a handler throws. The
        // catch only logs, so a failing handler cannot crash the broadcast delivery.
        try {
            // Read fresh on each broadcast, because the flags written by one event are read by a
            // later one.
            SharedPreferences prefs = context.getSharedPreferences(CALL_PREFS, Context.MODE_PRIVATE);

            // Handle different types of events
            if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                // Starts tracking only when the app flagged this call beforehand; see
                // handleOutgoingCall.
                handleOutgoingCall(context, intent, prefs);
            }
            else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // Drives the ringing, connected and ended steps of a tracked call.
                handlePhoneStateChanged(context, intent, prefs);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onReceive", e);
        } finally {
            // Runs after the handler has returned, but the overlay is posted with a delay and
            // shows after the lock is already gone.
            releaseWakeLock(wakeLock);
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may stay off, which is enough for
     * preferences, database and service work.
     */
    private PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "MyPA:CallReceiverWakeLock"
        );
        // The timed acquire releases itself after WAKELOCK_TIMEOUT_MS if nothing else does.
        wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
        return wakeLock;
    }

    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        // The timed lock may already have lapsed, and releasing a wake lock that is not held
        // throws. The isHeld check avoids that.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Turns an app-initiated outgoing call into a tracked call. The flag it reads is
     * "call_initiated_by_pa_app", while saveCallDetails sets "call_initiated_by_app", which is the
     * key that later state changes check.
     */
    private void handleOutgoingCall(Context context, Intent intent, SharedPreferences prefs) {
        String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // Without a dialed number there is nothing to record, and the pre-call flag stays set.
        if (outgoingNumber == null) return;

        // Check if this call was initiated by our app
        boolean isFromApp = prefs.getBoolean("call_initiated_by_pa_app", false);
        // Logs the number and the flag value for each outgoing call, whether or not it is tracked.
        Log.d(TAG, "Outgoing call to: " + outgoingNumber + ", initiated by app: " + isFromApp);

        // The order matters: the details are saved first, then the service and listener start,
        // then the one-shot flag is cleared. An outgoing call dialed elsewhere afterwards is
        // ignored unless the flag is set again.
        if (isFromApp) {
            // Store call details
            saveCallDetails(prefs, outgoingNumber, CallLog.Calls.OUTGOING_TYPE);

            // Start monitoring the call
            startCallMonitoring(context, outgoingNumber);

            // Reset the flag after using it
            prefs.edit().putBoolean("call_initiated_by_pa_app", false).apply();
        }
    }

    /**
     * Handles state broadcasts only for a call whose "call_initiated_by_app" flag is set. Any
     * other call only updates lastState.
     */
    private void handlePhoneStateChanged(Context context, Intent intent, SharedPreferences prefs) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // This extra may be absent and give null. processCallEnding then skips the history write,
        // and the notification code does not use the number.
        String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // A broadcast without a state returns before lastState is touched.
        if (state == null) return;

        Log.d(TAG, "Phone state changed: " + state);

        // Only process if we're monitoring
        boolean callInitiatedByApp = prefs.getBoolean("call_initiated_by_app", false);
        // This gate is cleared in processCallEnding, so later state changes are ignored until the
        // next app-initiated call.
        if (!callInitiatedByApp) {
            Log.d(TAG, "Ignoring state change - call not initiated by app");
            lastState = state;
            return;
        }

        // The string literals match the values of TelephonyManager's EXTRA_STATE_RINGING,
        // EXTRA_STATE_OFFHOOK and EXTRA_STATE_IDLE. Any other value falls through without action.
        switch (state) {
            case "RINGING":
                // Reposts the notification with its "Preparing" text. It does not mark the call as
                // connected.
                updateCallNotification(context, phoneNumber, false);
                break;

            case "OFFHOOK":
                handleCallConnected(context, phoneNumber, prefs);
                break;

            case "IDLE":
                handleCallEnded(context, phoneNumber, prefs);
                break;
        }

        lastState = state;
    }

    /**
     * Marks the call as connected and stores the start time that processCallEnding subtracts from
     * the end time.
     */
    private void handleCallConnected(Context context, String phoneNumber, SharedPreferences prefs) {
        updateCallNotification(context, phoneNumber, true);
        callConnected = true;

        // Store start time
        prefs.edit().putLong("call_start_time", System.currentTimeMillis()).apply();
    }

    /**
     * The notification is cancelled on every tracked IDLE. The ending work runs only after a
     * connect, and only while no overlay from the last ending is still pending.
     */
    private void handleCallEnded(Context context, String phoneNumber, SharedPreferences prefs) {
        cancelNotification(context);

        if (callConnected && !bottomSheetAlreadyShown) {
            processCallEnding(context, phoneNumber, prefs);
        }
    }

    /**
     * Finalizes a connected call. It stores the end time and duration, clears the gate flag,
     * writes the call history, schedules the overlay and stops the monitor service.
     */
    private void processCallEnding(Context context, String phoneNumber, SharedPreferences prefs) {
        Log.d(TAG, "Call ended, showing bottom sheet");

        // Defaults to 0 when no start time was stored, which would make the duration the whole
        // epoch time in seconds.
        long startTime = prefs.getLong("call_start_time", 0);
        // Integer division truncates. For example, a start of 1,000,000 ms and an end of 1,095,500
        // ms give 95500 / 1000 = "95" seconds.
        String durationStr = String.valueOf((System.currentTimeMillis() - startTime) / 1000);

        // Store call details
        prefs.edit()
                .putLong("last_call_time", System.currentTimeMillis())
                .putString("last_call_duration", durationStr)
                .putBoolean("call_initiated_by_app", false)
                .apply();

        // Save to call history
        if (phoneNumber != null) {
            // The database copy records the duration computed above and the current time (see
            // saveCallToDatabase).
            saveCallToDatabase(context, phoneNumber, CallLog.Calls.OUTGOING_TYPE, durationStr);
        }

        // Set a flag that we're showing the bottom sheet to prevent multiple sheets
        bottomSheetAlreadyShown = true;

        // Show bottom sheet after a small delay
        showBottomSheetWithDelay(context);

        // Reset call state
        callConnected = false;
        // Stopping the service does not affect the overlay, which is already queued on the main
        // looper handler.
        stopCallMonitorService(context);
    }

    /**
     * Timeline: the overlay is built 500 ms after the call ends, and the guard flag is cleared
     * 2000 ms after that, which is 2500 ms after the end.
     */
    private void showBottomSheetWithDelay(Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs on the main thread, which view creation and WindowManager.addView require.
            showCallDetailBottomSheet(context);

            // Reset the flag after a delay to allow showing another one if needed
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // After this reset, a later tracked ending can show another overlay.
                bottomSheetAlreadyShown = false;
            }, 2000);
        }, 500);
    }

    /**
     * Builds the overlay from the stored call details, wires the pickers and buttons, and adds the
     * view to the WindowManager with a slide-in animation. Any exception is caught and logged, and
     * the sheet is then not shown.
     */
    private void showCallDetailBottomSheet(Context context) {
        try {
            // Check for overlay permission first
            if (!Settings.canDrawOverlays(context)) {
                // Without the overlay permission nothing is shown, but the call data was already
                // saved by processCallEnding.
                Log.e(TAG, "Overlay permission not granted");
                return;
            }

            // Use application context instead of the passed context
            final Context appContext = context.getApplicationContext();
            // Same preferences file that processCallEnding wrote just before the delay.
            final SharedPreferences prefs = appContext.getSharedPreferences(CALL_PREFS, Context.MODE_PRIVATE);

            // Get call details from preferences
            String phoneNumber = prefs.getString("last_called_number", "");
            // Defaults apply only if the keys are missing. A tracked call always has them, from
            // saveCallDetails and processCallEnding.
            long callTime = prefs.getLong("last_call_time", System.currentTimeMillis());
            // Holds seconds as text, such as "95". An empty string, which saveCallDetails stores,
            // is shown as it is by the parse fallback below.
            String duration = prefs.getString("last_call_duration", "0");
            int callType = prefs.getInt("last_call_type", CallLog.Calls.OUTGOING_TYPE);

            // Get contact name if available
            final Contact contact = new DBHandler(appContext).getContactByPhone(phoneNumber);
            // Falls back to the raw number when no contact matches. The same name goes into a
            // reminder.
            final String contactName = (contact != null) ? contact.getName() : phoneNumber;

            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Without either service the overlay cannot be built, so it returns quietly.
            if (windowManager == null || inflater == null) {
                Log.e(TAG, "Could not get required system services");
                return;
            }

            // Create fullscreen container to handle tap outside events
            final FrameLayout containerView = new FrameLayout(appContext);
            // A full-screen container lets the dim background under the sheet cover the display
            // and catch taps outside the sheet.
            containerView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // Inflate the bottom sheet view inside container
            final View bottomSheetView = inflater.inflate(R.layout.bottom_sheet_call_detail, containerView, false);
            // The container, not the inflated sheet, is the view later added to the WindowManager
            // and removed by every dismiss path.
            containerView.addView(bottomSheetView);

            // Set up layout parameters for the overlay
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    getOverlayType(),
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
            );

            // Get views
            final View backgroundDim = bottomSheetView.findViewById(R.id.backgroundDim);
            // Views are looked up by id in the inflated layout. If an id is missing, the null
            // result throws when the view is used, and the outer catch then only logs.
            final LinearLayout bottomSheetContent = bottomSheetView.findViewById(R.id.bottomSheetContent);

            // Show call date time
            TextView callDateTimeText = bottomSheetView.findViewById(R.id.callDateTimeText);
            TextView callTypeText = bottomSheetView.findViewById(R.id.callTypeText);
            TextView callDurationDetailText = bottomSheetView.findViewById(R.id.callDurationDetailText);

            // Get client status views
            TextView clientStatusText = bottomSheetView.findViewById(R.id.clientStatusText);
            RadioGroup clientStatusGroup = bottomSheetView.findViewById(R.id.clientStatusGroup);
            RadioButton rbLead = bottomSheetView.findViewById(R.id.rbLead);
            RadioButton rbFollowUp = bottomSheetView.findViewById(R.id.rbFollowUp);

            // Get call categorization views
            RadioGroup callCategorizationGroup = bottomSheetView.findViewById(R.id.callCategorizationGroup);
            RadioButton rbInterested = bottomSheetView.findViewById(R.id.rbInterested);
            RadioButton rbNotInterested = bottomSheetView.findViewById(R.id.rbNotInterested);
            RadioButton rbInvalidNumber = bottomSheetView.findViewById(R.id.rbInvalidNumber);
            RadioButton rbUnreachable = bottomSheetView.findViewById(R.id.rbUnreachable);

            // Get remarks input
            final EditText remarkInput = bottomSheetView.findViewById(R.id.remarkInput);

            // Get reminder views
            RadioGroup reminderTypeGroup = bottomSheetView.findViewById(R.id.reminderTypeGroup);
            RadioButton rbCall = bottomSheetView.findViewById(R.id.rbCall);
            RadioButton rbEmail = bottomSheetView.findViewById(R.id.rbEmail);
            RadioButton rbMeeting = bottomSheetView.findViewById(R.id.rbMeeting);
            final AppCompatButton selectDateButton = bottomSheetView.findViewById(R.id.selectDateButton);
            final AppCompatButton selectTimeButton = bottomSheetView.findViewById(R.id.selectTimeButton);

            // Get action buttons
            Button cancelButton = bottomSheetView.findViewById(R.id.cancelButton);
            Button saveButton = bottomSheetView.findViewById(R.id.saveButton);

            // Format call time
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
            // The pattern gives the month abbreviation, the day, the year and a 24-hour time. The
            // same string is reused in the reminder notes.
            String dateTimeStr = dateFormat.format(new Date(callTime));
            callDateTimeText.setText(dateTimeStr);

            // Set call type
            String callTypeStr;
            // The stored type is always OUTGOING_TYPE for tracked calls. The other branches map
            // the remaining CallLog constants to labels.
            if (callType == CallLog.Calls.OUTGOING_TYPE) {
                callTypeStr = "Outgoing";
            } else if (callType == CallLog.Calls.INCOMING_TYPE) {
                callTypeStr = "Incoming";
            } else if (callType == CallLog.Calls.MISSED_TYPE) {
                callTypeStr = "Missed";
            } else if (callType == CallLog.Calls.REJECTED_TYPE) {
                callTypeStr = "Rejected";
            } else {
                callTypeStr = "Unknown";
            }
            callTypeText.setText(callTypeStr);

            // Format duration
            String formattedDuration;
            try {
                // An empty or non-numeric duration throws here and is then shown as the raw text.
                long durationSeconds = Long.parseLong(duration);
                formattedDuration = CallLogHelper.formatCallDuration(durationSeconds);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Non-numeric call duration: " + duration);
                formattedDuration = duration;
            }
            // A final copy lets the save listener capture the formatted duration.
            String callDuration = formattedDuration;
            callDurationDetailText.setText(callDuration);

            // Set contact's current status (Lead/Follow-Up)
            String clientStatus = (contact != null) ? contact.getClientStatus() : "Lead";
            // Kept fixed so the save handler updates the database only when the selected status
            // differs from the one shown here. With no contact it is "Lead".
            final String originalClientStatus = clientStatus;
            clientStatusText.setText(originalClientStatus);

            // Any value other than "Follow-Up", including null, selects Lead.
            if ("Follow-Up".equals(clientStatus)) {
                rbFollowUp.setChecked(true);
            } else {
                rbLead.setChecked(true);
            }

            // Check call categorization from shared preferences
            final String callCategorizationKey = "call_categorization_" + phoneNumber + "_" + callTime;
            // The key includes the number and the call time, so each call has its own value. For
            // example, number 555 and callTime 42 give "call_categorization_555_42". Without a
            // saved value the default is "Interested".
            String savedCallCategorization = prefs.getString(callCategorizationKey, "Interested");

            // Set the selected call categorization radio button
            if ("Not Interested".equals(savedCallCategorization)) {
                rbNotInterested.setChecked(true);
            } else if ("Invalid Number".equals(savedCallCategorization)) {
                rbInvalidNumber.setChecked(true);
            } else if ("Unreachable".equals(savedCallCategorization)) {
                rbUnreachable.setChecked(true);
            } else {
                // Default to "Interested" or any other case
                rbInterested.setChecked(true);
            }

            // Pre-fill remarks if they exist
            String existingRemark = new DBHandler(appContext).getRemarkForCall(phoneNumber, callTime);
            // Only a non-empty remark is prefilled. Otherwise the field keeps its layout default.
            if (existingRemark != null && !existingRemark.isEmpty()) {
                remarkInput.setText(existingRemark);
            }

            // Set default reminder time (current time + 1 hour)
            final Calendar reminderCalendar = Calendar.getInstance();
            // Calendar.add carries into the date, so at 23:30 the default becomes 00:30 on the
            // next day, and the date button shows that day.
            reminderCalendar.add(Calendar.HOUR_OF_DAY, 1);
            updateDateButtonText(selectDateButton, reminderCalendar);
            updateTimeButtonText(selectTimeButton, reminderCalendar);

            // Set up reminder date picker
            selectDateButton.setOnClickListener(v -> {
                // The picker opens on the current reminder date, so each reopening starts from the
                // last choice.
                final int year = reminderCalendar.get(Calendar.YEAR);
                final int month = reminderCalendar.get(Calendar.MONTH);
                final int day = reminderCalendar.get(Calendar.DAY_OF_MONTH);

                // Create a DatePickerDialog using a themed context
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        new android.view.ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog),
                        (view, selectedYear, selectedMonth, selectedDay) -> {
                            // Only the date fields change. The chosen hour and minute are kept.
                            reminderCalendar.set(Calendar.YEAR, selectedYear);
                            reminderCalendar.set(Calendar.MONTH, selectedMonth);
                            reminderCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                            updateDateButtonText(selectDateButton, reminderCalendar);
                        },
                        year, month, day
                );

                // Ensure the date picker doesn't go below the current date
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

                // Set window type for the dialog
                Window window = datePickerDialog.getWindow();
                // Without an activity window, the dialog is given the overlay window type so it
                // can show above the call sheet.
                if (window != null) {
                    window.setType(getOverlayType());
                }

                datePickerDialog.show();
            });

            // Set up reminder time picker
            selectTimeButton.setOnClickListener(v -> {
                // The last argument, false, gives a 12-hour picker, which matches the "hh:mm a"
                // button text.
                final int hour = reminderCalendar.get(Calendar.HOUR_OF_DAY);
                final int minute = reminderCalendar.get(Calendar.MINUTE);

                // Create a TimePickerDialog using a themed context
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        new android.view.ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog),
                        (view, selectedHour, selectedMinute) -> {
                            // Seconds and milliseconds keep the values from when the sheet was
                            // built. Only the hour and minute change.
                            reminderCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                            reminderCalendar.set(Calendar.MINUTE, selectedMinute);
                            updateTimeButtonText(selectTimeButton, reminderCalendar);
                        },
                        hour, minute, false
                );

                // Set window type for the dialog
                Window window = timePickerDialog.getWindow();
                if (window != null) {
                    window.setType(getOverlayType());
                }

                timePickerDialog.show();
            });

            // Dismiss when tapping outside the bottom sheet area
            backgroundDim.setOnClickListener(v -> removeViewSafely(windowManager, containerView));

            // Set cancel button click listener
            cancelButton.setOnClickListener(v -> removeViewSafely(windowManager, containerView));

            // Set save button click listener - handling everything at once
            saveButton.setOnClickListener(v -> {
                // The save handler stores everything in one pass and then closes the sheet. The
                // categorization is always written; the remark, status and reminder are written
                // only when they apply.
                String remark = remarkInput.getText().toString().trim();
                // The status is binary: anything not marked Lead counts as "Follow-Up".
                String newClientStatus = rbLead.isChecked() ? "Lead" : "Follow-Up";

                // Get call categorization based on selected radio button
                String callCategorization = "Interested"; // Default value
                // Returns -1 when nothing is checked, which keeps the "Interested" default.
                int checkedCategorizationId = callCategorizationGroup.getCheckedRadioButtonId();

                if (checkedCategorizationId == R.id.rbNotInterested) {
                    callCategorization = "Not Interested";
                } else if (checkedCategorizationId == R.id.rbInvalidNumber) {
                    callCategorization = "Invalid Number";
                } else if (checkedCategorizationId == R.id.rbUnreachable) {
                    callCategorization = "Unreachable";
                }

                // Save the call categorization
                prefs.edit().putString(callCategorizationKey, callCategorization).apply();
                // Uses the same per-call key that preselected the radio button, so reopening the
                // sheet for this call shows the saved choice.
                Log.d(TAG, "Call categorization saved: " + callCategorization);

                // Save remarks if provided
                if (!remark.isEmpty()) {
                    // Use the helper to save call remark with details
                    RemarksHelper.saveRemarkForCallWithDetails(appContext, phoneNumber, callTime, remark, callType, duration);
                    // Passes the stored duration text, not the formatted one, together with the
                    // stored call type.
                    Log.d(TAG, "Call remark saved: " + remark);
                }

                // Update client status if changed
                if (!newClientStatus.equals(originalClientStatus)) {
                    // Skipped when the status is unchanged, so an unchanged sheet does not touch
                    // the contact record.
                    DBHandler dbHandler = new DBHandler(appContext);
                    dbHandler.updateContactStatus(phoneNumber, newClientStatus);
                    Log.d(TAG, "Client status updated: " + newClientStatus);
                }

                // Set reminder based on selected type
                if (reminderTypeGroup.getCheckedRadioButtonId() != -1) {
                    // Convert RadioButton selection to reminder type (1 = call, 2 = email, 3 = meeting)
                    int reminderType = 1;
                    // Only a checked group reaches this point. Call, or any other checked button,
                    // maps to 1.
                    if (rbEmail.isChecked()) {
                        reminderType = 2;
                    } else if (rbMeeting.isChecked()) {
                        reminderType = 3;
                    }

                    // Create a more descriptive notes field
                    String notes = remark.isEmpty() ?
                            "Call details: " + callTypeStr + " call on " + dateTimeStr + ", duration: " + callDuration :
                            remark;

                    // Create reminder
                    ReminderHelper.Reminder reminder = new ReminderHelper.Reminder(
                            phoneNumber,
                            contactName,
                            reminderCalendar.getTimeInMillis(),
                            reminderType,
                            notes
                    );

                    // Add the reminder using the ReminderHelper
                    ReminderHelper.addReminder(appContext, reminder);
                    // Logs the reminder time with the sheet's 24-hour pattern, not the button's
                    // 12-hour pattern.
                    Log.d(TAG, "Reminder created for " + contactName + " at " +
                            dateFormat.format(reminderCalendar.getTime()) + " of type " + reminderType +
                            " with notes: " + notes);

                    // Turns the numeric type back into a label for the confirmation toast.
                    String reminderTypeStr = "Call";
                    if (reminderType == 2) {
                        reminderTypeStr = "Email";
                    } else if (reminderType == 3) {
                        reminderTypeStr = "Meeting";
                    }

                    // Show toast confirmation
                    final String finalReminderTypeStr = reminderTypeStr;
                    // The toast is posted to the main looper. The sheet is removed right after,
                    // without waiting for it.
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(appContext, finalReminderTypeStr + " reminder set", Toast.LENGTH_SHORT).show()
                    );
                } else {
                    // Show toast for data saved
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(appContext, "Changes saved", Toast.LENGTH_SHORT).show()
                    );
                }

                // Close the bottom sheet
                removeViewSafely(windowManager, containerView);
            });

            // Set bottom sheet styling
            bottomSheetContent.setElevation(16);

            // Initial position of views (off-screen)
            bottomSheetContent.setTranslationY(1000);
            // The sheet starts 1000 px below its resting place and the dim layer starts fully
            // transparent. The animation below brings both in.
            backgroundDim.setAlpha(0f);

            // A failed addView, for example when the overlay window is refused, is logged here.
            // The listeners were already set but never shown.
            try {
                // Add the view to the WindowManager
                windowManager.addView(containerView, params);
                Log.d(TAG, "Successfully added bottom sheet to window manager");

                // Animate in
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Starts 100 ms after the view is added, so the sheet is attached first. Both
                    // animations then run for 250 ms together.
                    backgroundDim.animate()
                            .alpha(1f)
                            .setDuration(BOTTOM_SHEET_ANIM_DURATION_MS)
                            .start();

                    bottomSheetContent.animate()
                            .translationY(0)
                            .setDuration(BOTTOM_SHEET_ANIM_DURATION_MS)
                            .start();
                }, 100);
            } catch (Exception e) {
                Log.e(TAG, "Failed to add view to window manager", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to show call detail bottom sheet", e);
        }
    }

    // Helper method to safely remove views
    private void removeViewSafely(WindowManager windowManager, View view) {
        // removeView throws when the view is no longer attached, for example on a second dismiss
        // tap. The exception is only logged.
        try {
            windowManager.removeView(view);
        } catch (Exception e) {
            Log.e(TAG, "Error removing view", e);
        }
    }

    /**
     * From API 26 on, overlays must use TYPE_APPLICATION_OVERLAY. Older versions use TYPE_PHONE.
     */
    private static int getOverlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Resets the duration to an empty string and sets the gate flag that lets later state changes
     * through. The time stored here is replaced by the end time in processCallEnding.
     */
    private void saveCallDetails(SharedPreferences prefs, String phoneNumber, int callType) {
        prefs.edit()
                .putString("last_called_number", phoneNumber)
                .putBoolean("call_initiated_by_app", true)
                .putLong("last_call_time", System.currentTimeMillis())
                .putInt("last_call_type", callType)
                .putString("last_call_duration", "")
                .apply();
    }

    /**
     * Order: the foreground service first, then the listener, then the notification with its
     * "Preparing" text.
     */
    private void startCallMonitoring(Context context, String phoneNumber) {
        // Start a service to monitor the call
        startCallMonitorService(context, phoneNumber);

        // Set up the phone state listener
        setupPhoneStateListener(context);

        updateCallNotification(context, phoneNumber, false);
    }

    private void startCallMonitorService(Context context, String phoneNumber) {
        Intent serviceIntent = new Intent(context, CallMonitorService.class);
        serviceIntent.putExtra("phone_number", phoneNumber);

        // From API 26 on, a background start needs startForegroundService, and the service must
        // call startForeground soon after. CallMonitorService does that in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        Log.d(TAG, "Started call monitor service");
    }

    private void stopCallMonitorService(Context context) {
        Intent serviceIntent = new Intent(context, CallMonitorService.class);
        // Stops the service whether or not it is running. Its onDestroy unregisters the service's
        // own listener.
        context.stopService(serviceIntent);
        Log.d(TAG, "Stopped call monitor service");
    }

    private void setupPhoneStateListener(Context context) {
        // The flag is static and is set only here, so the listener is registered once per process.
        if (isListening) {
            return; // Already listening
        }

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony there is nothing to listen to, and isListening stays false so a later
        // call can retry.
        if (telephonyManager == null) {
            return;
        }

        // This callback only logs. The state changes that matter are handled by the broadcasts.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // State changes are handled in onReceive
                super.onCallStateChanged(state, incomingNumber);
                Log.d(TAG, "PhoneStateListener: state changed to " + state);
            }
        };

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        isListening = true;
    }

    /**
     * Removes the status notification by its shared id.
     */
    private void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(CALL_MONITORING_NOTIFICATION_ID);
        }
    }

    /**
     * Each call reposts under the same id and replaces the earlier notification. The text switches
     * from "Preparing" to "in progress" once the call connects.
     */
    private void updateCallNotification(Context context, String phoneNumber, boolean isConnected) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // On API 26 and later a notification needs an existing channel. Creating a channel that
        // already exists does not create a second one.
        createNotificationChannelIfNeeded(context, notificationManager);

        String title = "MyPA Call Monitoring";
        // The phoneNumber parameter does not appear in the text. Only isConnected chooses the
        // wording.
        String text = isConnected ? "Monitoring app-initiated call in progress" : "Preparing to monitor app-initiated call";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);

        notificationManager.notify(CALL_MONITORING_NOTIFICATION_ID, builder.build());
    }

    private void createNotificationChannelIfNeeded(Context context, NotificationManager notificationManager) {
        // Channels exist only on API 26 and later. On older versions the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Call Monitoring",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows call monitoring status for app-initiated calls");
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Always records the current time with the given duration. Null or empty numbers are refused
     * before any database access.
     */
    private static void saveCallToDatabase(Context context, String phoneNumber, int callType, String duration) {
        // Make sure we have a valid phone number before proceeding
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            // Refused input is only logged, and the overlay is still shown afterwards.
            Log.e(TAG, "Cannot save call with empty phone number");
            return;
        }

        // This time is taken a moment after the last_call_time that processCallEnding stored, so
        // the two timestamps need not be equal.
        long callDate = System.currentTimeMillis();

        // Get contact name if available
        String contactName = null;
        // The name stays null when no contact matches the number.
        Contact contact = new DBHandler(context).getContactByPhone(phoneNumber);
        if (contact != null) {
            contactName = contact.getName();
        }

        // Save through the call log helper
        CallLogHelper.saveCall(context, phoneNumber, contactName, callDate, duration, callType);
    }

    // Helper method to update the date button text
    private void updateDateButtonText(Button dateButton, Calendar calendar) {
        // Gives the month abbreviation, the day and the year, without the time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        String dateStr = dateFormat.format(calendar.getTime());
        dateButton.setText(dateStr);
    }

    // Helper method to update the time button text
    private void updateTimeButtonText(Button timeButton, Calendar calendar) {
        // A 12-hour clock with an AM/PM marker, matching the time picker.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String timeStr = timeFormat.format(calendar.getTime());
        timeButton.setText(timeStr);
    }

    /**
     * Background service to monitor phone state changes during calls
     */
    public static class CallMonitorService extends Service {
        /**
         * The same value as CALL_MONITORING_NOTIFICATION_ID, so the receiver's notify and cancel
         * calls act on this id as well.
         */
        private static final int NOTIFICATION_ID = 1001;
        private TelephonyManager mTelephonyManager;
        private PhoneStateListener mPhoneStateListener;

        @Override
        public void onCreate() {
            super.onCreate();
            // The channel has to exist before startForeground posts on it.
            createNotificationChannel();

            // Start as foreground service
            startForeground(NOTIFICATION_ID, createNotification("Monitoring call"));

            // Start listening for state changes
            setupCallStateListener();

            // Creation registers the listener itself, so it is listening before any
            // onStartCommand.
            Log.d(TAG, "Call monitor service created and listening");
        }

        private void setupCallStateListener() {
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The service's own listener also checks the app-initiated flag. For tracked calls it
            // only logs the state.
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    super.onCallStateChanged(state, phoneNumber);

                    // Only react to calls initiated by the app
                    SharedPreferences prefs = getSharedPreferences(CALL_PREFS, Context.MODE_PRIVATE);
                    // Read fresh on each callback, because the receiver sets and clears this flag
                    // across broadcasts.
                    boolean callInitiatedByApp = prefs.getBoolean("call_initiated_by_app", false);

                    if (!callInitiatedByApp) {
                        Log.d(TAG, "Service ignoring call state change - not app initiated");
                        return;
                    }

                    Log.d(TAG, "Service detected app call state change: " + state);
                }
            };

            // Registered in onCreate and unregistered in onDestroy.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The start intent, including its "phone_number" extra, is not read here.
            Log.d(TAG, "Call monitor service started");
            // Keep service running until explicitly stopped
            return START_STICKY;
        }

        /**
         * Uses the same CHANNEL_ID as the receiver, with its own name and description, and hides
         * the app icon badge.
         */
        private void createNotificationChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Call Monitor",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Monitors calls initiated by MyPA app");
                channel.setShowBadge(false);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }

        private Notification createNotification(String text) {
            Intent notificationIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );

            // Always uses the same title and text, and stays ongoing while the service runs in the
            // foreground.
            return new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("MyPA Call Monitoring")
                    .setContentText("Monitoring app-initiated call")
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // LISTEN_NONE unregisters the listener, so callbacks stop once the service is gone.
            if (mTelephonyManager != null && mPhoneStateListener != null) {
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            Log.d(TAG, "Call monitor service destroyed");
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Started only with startService or startForegroundService. Returning null refuses
            // binding.
            return null;
        }
    }
}
