/*
 * Drives SelfFragment, the self-assigned task screen, through MainActivity's Self tab. It covers
 * the add-task sheet and its validation, the task list, the timeline rows in the local database,
 * the status toggle, the details dialog, reminders scheduled with WorkManager, and the screen a
 * reminder tap opens. setUp signs in, waits for the sidebar name and switches to the Self tab. The
 * helpers chain together: openSheet shows the sheet, pickDue fills the date and then the time
 * dialog, and save presses the sheet's add button and returns the latest toast. Each test gets its
 * own title, so searches by title only find that test's task.
 */
package com.cytalin.opsmanager.Self;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Timeline.TimelineItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelfFragmentTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Uses up to five digits of nanoTime, so a different test instance gets a different title.
     */
    private final String title = "Memo " + System.nanoTime() % 100000;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signIn("asha@ops.test", "asha123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.sidebar_name);
        Host.idleUntil(() -> "Asha Menon".equals(name.getText().toString()));
        nav(R.id.nav_self);
    }

    /**
     * Selects the tab and then idles the looper, so the fragment change has happened before any
     * view is looked up.
     */
    private void nav(int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click shows the sheet right away, so the latest dialog is the sheet.
     */
    private Dialog openSheet() {
        main.findViewById(R.id.addTaskBtn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the due date and time to now plus fromNow. The date dialog must be confirmed and the
     * looper idled before the time dialog becomes the latest dialog. Only the hour and minute are
     * set, so the seconds are dropped: now 10:15:40 plus 2 h gives 12:15, which is slightly less
     * than 2 h ahead.
     */
    private void pickDue(Dialog sheet, long fromNow) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(System.currentTimeMillis() + fromNow);
        sheet.findViewById(R.id.dueDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String save(Dialog sheet) {
        sheet.findViewById(R.id.addTaskBtn2).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Spinner position 0 is refused by the sheet, as the validation test shows, so position 1 is
     * the first real assignee and priority.
     */
    private void addTask(long dueFromNow) {
        Dialog sheet = openSheet();
        ((Spinner) sheet.findViewById(R.id.whoAssignedtheTaskSpinner)).setSelection(1);
        ((Spinner) sheet.findViewById(R.id.taskPriority)).setSelection(1);
        pickDue(sheet, dueFromNow);
        ((EditText) sheet.findViewById(R.id.addTaskTitle)).setText(title);
        ((EditText) sheet.findViewById(R.id.addTaskDescription)).setText("Call the bank");
        assertEquals("Task added successfully!", save(sheet));
        assertFalse(sheet.isShowing());
    }

    /**
     * Measures the list and lays it out at 1000 by 1000 pixels so the RecyclerView creates its row
     * views. Without this, getChildAt returns null.
     */
    private RecyclerView list() {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /**
     * Lists the titles of this task's timeline entries from the local database, in the order
     * getTimelineData returns them.
     */
    private List<String> timeline() {
        List<String> events = new ArrayList<>();
        for (TimelineItem t : new DBHandler(main).getTimelineData(title)) events.add(t.getTitle());
        return events;
    }

    /**
     * A WorkRequest builder tags each request with its worker's class name by default, so this
     * counts every request for that worker in any state, finished ones included. get() blocks
     * until WorkManager answers.
     */
    private int enqueued(Class<?> worker) throws Exception {
        return WorkManager.getInstance(main).getWorkInfosByTag(worker.getName()).get().size();
    }

    @Test
    public void savedTaskIsListedWithTimelineRemindedAndOnDashboard() throws Exception {
        // A due time 48 h ahead schedules only the daily reminder worker.
        addTask(48 * HOUR);
        RecyclerView list = list();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = list.getChildAt(0).findViewById(R.id.myTaskTitle);
        assertEquals(title + " (Asha Menon)", row.getText().toString());
        assertEquals(List.of("Task Created", "Deadline"), timeline());
        assertEquals(1, enqueued(DailyNotificationWorker.class));
        assertEquals(0, enqueued(HourlyNotificationWorker.class));

        nav(R.id.nav_home);
        ArrayList<View> cards = new ArrayList<>();
        // Looks for any view in the home screen's self-task grid that shows this task's title.
        main.findViewById(R.id.self_assigned_tasks_grid).findViewsWithText(cards, title, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, cards.size());
        // An incomplete task's title stands out from its card.
        assertEquals(Color.WHITE, ((TextView) cards.get(0)).getCurrentTextColor());
    }

    /**
     * The sheet checks fields in this order: assignee, priority, due date, title, description.
     * Each refusal leaves the sheet open, and nothing reaches the list.
     */
    @Test
    public void sheetRefusesEachMissingFieldAndANearDeadline() {
        Dialog sheet = openSheet();
        assertEquals("Please select an assignee", save(sheet));
        ((Spinner) sheet.findViewById(R.id.whoAssignedtheTaskSpinner)).setSelection(1);
        assertEquals("Please select task priority", save(sheet));
        ((Spinner) sheet.findViewById(R.id.taskPriority)).setSelection(2);
        // The toast is ignored here, because a missing due date is reported as an error on the
        // field itself.
        save(sheet);
        EditText due = sheet.findViewById(R.id.dueDate);
        assertEquals("Please select due date", due.getError().toString());
        // A due time half an hour ahead is under the one-hour minimum. It is refused by toast and
        // the field is cleared.
        pickDue(sheet, HOUR / 2);
        assertEquals("Deadline must be at least 1 hour from now!", ShadowToast.getTextOfLatestToast());
        assertEquals("", due.getText().toString());
        // A due time 2 h ahead, minus the dropped seconds, is still over one hour, so it is
        // accepted.
        pickDue(sheet, 2 * HOUR);
        assertFalse(due.getText().toString().isEmpty());
        save(sheet);
        EditText name = sheet.findViewById(R.id.addTaskTitle);
        assertEquals("Task title cannot be empty", name.getError().toString());
        name.setText(title);
        save(sheet);
        assertEquals("Task description cannot be empty",
                ((EditText) sheet.findViewById(R.id.addTaskDescription)).getError().toString());
        assertTrue(sheet.isShowing());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyStateView).getVisibility());
    }

    @Test
    public void radioTogglesStatusAndRowShowsDetailsTimelineAndCountdown() {
        addTask(48 * HOUR);
        View radio = list().getChildAt(0).findViewById(R.id.myTaskRadioButton);
        // The first click marks the task done and adds a Completed timeline entry. The row is
        // fetched again before the second click, because the list may rebind its rows after the
        // change.
        radio.performClick();
        assertTrue(timeline().contains("Completed"));
        radio = list().getChildAt(0).findViewById(R.id.myTaskRadioButton);
        radio.performClick();
        assertFalse(timeline().contains("Completed"));

        list().getChildAt(0).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        String text = ((TextView) details.findViewById(R.id.taskDetailsTextView)).getText().toString();
        assertTrue(text, text.contains("Title: " + title) && text.contains("Status: Incomplete"));
        // The two entries are Task Created and Deadline, since the second click removed Completed.
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.selfTaskTimelineRecyclerView)).getAdapter().getItemCount());
        String timer = ((TextView) details.findViewById(R.id.timerTextView)).getText().toString();
        // Counts down to the due time, 48 h from the tap: minutes cut from the picked time.
        assertTrue(timer, timer.startsWith("Time left: 1 Day, 23:5"));
    }

    @Test
    public void reminderIsPostedOnDueDateChannelAndItsTapOpensSelfTab() throws Exception {
        // A due time 3 h ahead schedules only the hourly worker. With the seconds dropped, a
        // little under 3 h remains, so the reminder text starts with 2 hours.
        addTask(3 * HOUR);
        assertEquals(1, enqueued(HourlyNotificationWorker.class));
        assertEquals(0, enqueued(DailyNotificationWorker.class));
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        // Waits for the hourly worker to run and post its notification.
        Host.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("DUE_DATE_CHANNEL", n.getChannelId());
        assertEquals("Task Reminder: " + title, n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("2 Hours left"));

        // Builds MainActivity from the intent saved in the notification's PendingIntent. This is
        // how the test follows a tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.congtainer) instanceof SelfFragment);
        assertEquals(R.id.nav_self, ((BottomNavigationView) opened.findViewById(R.id.bottomNavView)).getSelectedItemId());
    }

    @Test
    public void workersRemindOnlyInsideTheirWindow() throws Exception {
        // The three requests are due outside each worker's window: the daily one at 23 h, and the
        // hourly ones at 25 h and 30 minutes. All three succeed, yet none posts a notification.
        long now = System.currentTimeMillis();
        WorkManager wm = WorkManager.getInstance(main);
        List<OneTimeWorkRequest> runs = List.of(run(DailyNotificationWorker.class, now + 23 * HOUR),
                run(HourlyNotificationWorker.class, now + 25 * HOUR), run(HourlyNotificationWorker.class, now + HOUR / 2));
        wm.enqueue(runs);
        for (OneTimeWorkRequest r : runs) {
            // done turns a failed WorkInfo lookup into an AssertionError, so the wait fails with
            // its cause.
            Host.idleUntil(() -> done(wm, r));
        }
        assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).size());

        // After this, the counts show that only two of the three scheduleNotifications calls
        // enqueue any work.
        SelfFragment self = (SelfFragment) main.getSupportFragmentManager().findFragmentById(R.id.congtainer);
        self.scheduleNotifications(now + 25 * HOUR, "Asha Menon", title, "Low");
        self.scheduleNotifications(now + 23 * HOUR, "Asha Menon", title, "Low");
        self.scheduleNotifications(now - 60_000, "Asha Menon", title, "Low");
        // One each on top of the three runs above.
        assertEquals(2, enqueued(DailyNotificationWorker.class));
        assertEquals(3, enqueued(HourlyNotificationWorker.class));
    }

    /**
     * Builds a one-off request with task name T and the due time in milliseconds. Its default
     * class-name tag makes it count in enqueued.
     */
    private static OneTimeWorkRequest run(Class<? extends androidx.work.ListenableWorker> worker, long due) {
        return new OneTimeWorkRequest.Builder(worker).setInputData(new Data.Builder()
                .putString("taskName", "T").putLong("dueDate", due).build()).build();
    }

    private static boolean done(WorkManager wm, OneTimeWorkRequest r) {
        try {
            return wm.getWorkInfoById(r.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
