/*
 * Drives the phone tab of MainActivity end to end under Robolectric. The system call log is
 * replaced by a content provider that always returns one older outgoing call to NUMBER. The tests
 * cover adding contacts and opening their call history, remarks and reminders. They also follow an
 * app-placed call through the phone-state broadcasts to the overlay sheet shown after it, and save
 * categorisation sheets that write status, remarks, reminders and alarms. setUp must register the
 * provider and grant permissions before MainActivity is built, because the tab reads the log as it
 * loads.
 */
package com.cytalin.opsmanager.phone.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.phone.CallHistory.CallHistory;
import com.cytalin.opsmanager.phone.CallHistory.CallLogHelper;
import com.cytalin.opsmanager.phone.Remainder.ReminderHelper;
import com.cytalin.opsmanager.phone.Remainder.ReminderReceiver;
import com.cytalin.opsmanager.phone.Remainder.RemindersActivity;
import com.cytalin.opsmanager.phone.Remarks.RemarksActivity;
import com.cytalin.opsmanager.phone.Remarks.RemarksHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneFragmentTest {
    /**
     * Used for the test contact, the system log row and every call broadcast, so they all tie to
     * one contact.
     */
    private static final String NUMBER = "5550100";
    /**
     * A fixed timestamp below the current clock, so this call sorts after calls saved with
     * System.currentTimeMillis() in the history list.
     */
    private static final long SYSTEM_CALL = 1_700_000_000_000L;

    /** The device's call log provider, holding one older outgoing call of 42 s to NUMBER. */
    public static class SystemCallLog extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Selection and arguments are ignored, so every query returns this row. The five
            // values must match the length of the caller's projection, or addRow throws
            // IllegalArgumentException.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {NUMBER, "", SYSTEM_CALL, "42", CallLog.Calls.OUTGOING_TYPE});
            return c;
        }
        /**
         * Read-only: inserts, updates and deletes change nothing.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private DBHandler db;
    private MainActivity activity;
    private SharedPreferences callPrefs;

    @Before
    public void setUp() throws Exception {
        // The backend and the sign-in come first, so MainActivity starts with a session.
        Host.start();
        Host.signIn("asha@ops.test", "asha123");
        app = RuntimeEnvironment.getApplication();
        db = new DBHandler(app);
        // The app keeps its call-tracking flags here; the tests read them directly to see which
        // call is being followed.
        callPrefs = app.getSharedPreferences("CallPrefs", Context.MODE_PRIVATE);
        // Registered under the real call log authority, so CallLogHelper queries reach
        // SystemCallLog.
        Robolectric.buildContentProvider(SystemCallLog.class).create(CallLog.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs whatever becomes due, including
        // posted clicks and broadcast receivers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView openPhoneTab() {
        activity.findViewById(R.id.nav_phone).performClick();
        idle();
        // Both contact tabs show their rows in this same RecyclerView; only its adapter contents
        // change.
        return activity.findViewById(R.id.callHistoryRecyclerView);
    }

    private RecyclerView tab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        idle();
        return activity.findViewById(R.id.callHistoryRecyclerView);
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates holders only during layout, so it is given a full 1080×1920
        // screen first. A position left without a holder returns null and throws on itemView.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView findList(View view) {
        // Depth-first search that returns the first RecyclerView found, or null; dialogs are
        // searched from their decor view this way.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the contact and returns its call history dialog. */
    private AlertDialog openHistory(RecyclerView contacts) {
        row(contacts, 0).performClick();
        idle();
        // The cast assumes that the dialog opened last is the history AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void check(View root, int... ids) {
        // Each id belongs to a different radio group (status, call category, reminder type), so
        // all three stay checked together.
        for (int id : ids) ((RadioButton) root.findViewById(id)).setChecked(true);
    }

    @Test
    public void phoneTabListsAddsContactsAndOpensTheirScreens() {
        // Meena's status is Follow-Up, so she is absent from tab 0, which starts empty.
        db.addContact("Meena", "5550199", "", "", "", "", "Follow-Up");
        RecyclerView contacts = openPhoneTab();
        assertEquals(0, contacts.getAdapter().getItemCount());

        activity.findViewById(R.id.fabAddContact).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText name = sheet.findViewById(R.id.etName);
        EditText phone = sheet.findViewById(R.id.etPhone);
        View save = sheet.findViewById(R.id.btnSave);
        // Save is tried three times: an empty name fails first, then an empty phone, then 5550199,
        // which Meena already has. Each time an error is set and the sheet stays open.
        save.performClick();
        assertNotNull(name.getError());
        name.setText("Ravi");
        save.performClick();
        assertNotNull(phone.getError());
        phone.setText("5550199");
        save.performClick();
        assertNotNull(phone.getError());
        assertTrue(sheet.isShowing());
        phone.setText(NUMBER);
        save.performClick();
        assertFalse(sheet.isShowing());
        assertEquals(1, contacts.getAdapter().getItemCount());
        assertEquals("Ravi", text(row(contacts, 0), R.id.nameText));
        // tab(1) returns the same view, so the count that follows is tab 1's single row for Meena.
        assertEquals("Meena", text(row(tab(1), 0), R.id.nameText));
        assertEquals(1, contacts.getAdapter().getItemCount());

        // History now holds this call and the provider's row, newest first. A duration of 65 s
        // shows as "1m 5s": 65 / 60 = 1 and 65 % 60 = 5.
        CallLogHelper.saveCall(app, NUMBER, "Ravi", System.currentTimeMillis(), "65", CallLog.Calls.OUTGOING_TYPE);
        contacts = tab(0);
        AlertDialog history = openHistory(contacts);
        RecyclerView calls = findList(history.getWindow().getDecorView());
        assertEquals(2, calls.getAdapter().getItemCount());
        assertEquals("1m 5s", text(row(calls, 0), R.id.callDurationText));
        // Row 1 is the provider's call; tapping it closes the history and opens its detail, where
        // 42 s stays "42s" with no minutes part.
        row(calls, 1).performClick();
        idle();
        assertFalse(history.isShowing());
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        assertEquals("Outgoing", text(detail.getWindow().getDecorView(), R.id.callTypeText));
        assertEquals("42s", text(detail.getWindow().getDecorView(), R.id.callDurationDetailText));

        // Each button closes the history, so it is reopened before the positive button is tested.
        // getNextStartedActivity removes the intent it returns, so the two checks see different
        // launches.
        openHistory(contacts).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent remarks = shadowOf(app).getNextStartedActivity();
        assertEquals(RemarksActivity.class.getName(), remarks.getComponent().getClassName());
        assertEquals(NUMBER, remarks.getStringExtra("phone_number"));
        assertEquals("Ravi", remarks.getStringExtra("contact_name"));
        openHistory(contacts).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent reminders = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindersActivity.class.getName(), reminders.getComponent().getClassName());
        assertEquals(NUMBER, reminders.getStringExtra("phone_number"));
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
        idle();
    }

    @Test
    public void callFromTabIsFollowedAndAfterCallSheetSaves() {
        db.addContact("Ravi", NUMBER, "", "", "", "", "Lead");
        RecyclerView contacts = openPhoneTab();
        row(contacts, 0).findViewById(R.id.callButton).performClick();
        // Tapping call sets the flag that marks the next outgoing call as placed by the app.
        assertTrue(callPrefs.getBoolean("call_initiated_by_pa_app", false));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + NUMBER, dial.getDataString());

        // Without overlay permission the sheet shown after the call could not be added to the
        // window manager.
        ShadowSettings.setCanDrawOverlays(true);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        idle();
        // The outgoing-call broadcast consumes the flag, so only this one call is followed.
        assertFalse(callPrefs.getBoolean("call_initiated_by_pa_app", true));
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Counts the windows already added, so the one added after the call is found by index.
        int shown = windows.getViews().size();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // The idle broadcast alone shows nothing; after 3 s of clock time exactly one window has
        // been added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown + 1, windows.getViews().size());
        View sheet = windows.getViews().get(shown);
        // The call's recorded time, later used as the date of its remark and to find its history
        // row.
        long callTime = callPrefs.getLong("last_call_time", 0);
        assertFalse(CallLogHelper.getCallHistoryForNumber(app, NUMBER, 0).isEmpty());

        check(sheet, R.id.rbFollowUp, R.id.rbUnreachable, R.id.rbCall);
        ((EditText) sheet.findViewById(R.id.remarkInput)).setText("Phone off, retry");
        sheet.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(shown, windows.getViews().size());
        assertEquals("Follow-Up", db.getContactByPhone(NUMBER).getClientStatus());
        List<RemarksHelper.CallRemark> remarks = RemarksHelper.getAllRemarksForNumber(app, NUMBER);
        assertEquals("Phone off, retry", remarks.get(0).getRemark());
        assertEquals(callTime, remarks.get(0).getCallDate());
        // Follow-Up moves the contact to tab 1; Call as reminder type yields one reminder.
        assertEquals(1, db.getRemindersForNumber(NUMBER).size());

        // The sheet of the same call, opened from its history, shows what was saved.
        AlertDialog history = openHistory(tab(1));
        List<CallHistory> calls = CallLogHelper.getCallHistoryForNumber(app, NUMBER, 0);
        int position = 0;
        while (calls.get(position).getCallDate() != callTime) position++;
        row(findList(history.getWindow().getDecorView()), position).performClick();
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Follow-Up", text(detail, R.id.clientStatusText));
        assertTrue(((RadioButton) detail.findViewById(R.id.rbUnreachable)).isChecked());

        // A later call the app did not place is not followed.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550777"));
        idle();
        assertEquals(NUMBER, callPrefs.getString("last_called_number", ""));
    }

    @Test
    public void historySheetSavesAndSchedulesReminder() {
        db.addContact("Ravi", NUMBER, "", "", "", "", "Lead");
        // One minute in the past, so it is the newest call in history and takes row 0 ahead of the
        // provider's row.
        long when = System.currentTimeMillis() - 60_000;
        CallLogHelper.saveCall(app, NUMBER, "Ravi", when, "65", CallLog.Calls.OUTGOING_TYPE);
        RecyclerView contacts = openPhoneTab();
        row(findList(openHistory(contacts).getWindow().getDecorView()), 0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        check(root, R.id.rbFollowUp, R.id.rbNotInterested, R.id.rbMeeting);
        ((EditText) root.findViewById(R.id.remarkInput)).setText("Send brochure");
        root.findViewById(R.id.saveButton).performClick();
        idle();

        assertFalse(sheet.isShowing());
        // The category key joins the number and the call time: for when = 1000 it is
        // "call_categorization_5550100_1000".
        assertEquals("Not Interested", callPrefs.getString("call_categorization_" + NUMBER + "_" + when, null));
        List<RemarksHelper.CallRemark> remarks = RemarksHelper.getAllRemarksForNumber(app, NUMBER);
        assertEquals("Send brochure", remarks.get(0).getRemark());
        assertEquals(when, remarks.get(0).getCallDate());
        assertEquals("Follow-Up", db.getContactByPhone(NUMBER).getClientStatus());
        // Follow-Up has moved the only contact out of tab 0.
        assertEquals(0, contacts.getAdapter().getItemCount());

        List<ReminderHelper.Reminder> reminders = db.getRemindersForNumber(NUMBER);
        assertEquals(1, reminders.size());
        ReminderHelper.Reminder reminder = reminders.get(0);
        // Meeting was checked, and its reminder is stored with type 3.
        assertEquals(3, reminder.getReminderType());
        assertEquals("Ravi", reminder.getContactName());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm wakes the device exactly at the stored reminder time, and its PendingIntent
        // carries the reminder's id to ReminderReceiver.
        assertEquals(reminder.getReminderTime(), alarm.getTriggerAtMs());
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals(reminder.getId(), fires.getLongExtra("reminder_id", -1));
    }

    @Test
    public void answeredIncomingCallKeepsItsDuration() {
        db.addContact("Ravi", NUMBER, "", "", "", "", "Lead");
        CallLogHelper.saveCall(app, NUMBER, "Ravi", System.currentTimeMillis(), "185", CallLog.Calls.INCOMING_TYPE);
        RecyclerView calls = findList(openHistory(openPhoneTab()).getWindow().getDecorView());
        // An incoming call keeps its duration: 185 s = 3 × 60 + 5, shown as "3m 5s".
        assertEquals("3m 5s", text(row(calls, 0), R.id.callDurationText));
    }
}
