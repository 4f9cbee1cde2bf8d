/*
 * Checks LeaveHistoryActivity against leave requests written straight into the local database,
 * without signing in. Tests insert rows through DBHandler and build the activity. They read rows
 * through row, which lays the RecyclerView out so its children exist, and open detail sheets
 * through open. One test covers row text, inclusive day counts, the detail sheet and cancelling a
 * pending request; the other checks the count across a daylight-saving change.
 */
package com.cytalin.opsmanager.Leave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LeaveHistoryActivityTest {
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out; the 3000-pixel height
     * fits every row these tests insert, and i is the child index, which equals the adapter
     * position while the list is unscrolled.
     */
    private View row(int i) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(i);
    }

    private Dialog open(int i) {
        row(i).performClick();
        // One second of looper time lets the sheet finish showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rowsOpenTheirDetailAndAPendingOneCancelsAfterConfirm() {
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
        db.addLeaveRequest("Earned Leave", "01-02-2025", "04-02-2025", "Trip", "Approved", "2025-01-20 10:00:00");
        long id = db.addLeaveRequest("Casual Leave", "10-03-2025", "10-03-2025", "Wedding", "Pending", "2025-03-01 09:00:00");
        LeaveHistoryActivity history = Robolectric.buildActivity(LeaveHistoryActivity.class).setup().get();
        list = history.findViewById(R.id.recycler_view_leave_history);

        // The later-submitted request is listed first, and stored day-month-year dates show as
        // abbreviated month, day and year. A leave that starts and ends on the same day reads 1
        // day, so both ends are counted.
        assertEquals("Casual Leave|Mar 10, 2025|Mar 10, 2025|1 day|Pending|Submitted on 2025-03-01 09:00:00",
                String.join("|", text(row(0), R.id.leave_type), text(row(0), R.id.leave_from_date), text(row(0), R.id.leave_to_date),
                        text(row(0), R.id.leave_duration), text(row(0), R.id.leave_status), text(row(0), R.id.submission_date)));
        // Inclusive count: days 1 through 4 give 4 - 1 + 1 = 4.
        assertEquals("4 days", text(row(1), R.id.leave_duration));
        // An approved request's sheet hides the cancel button.
        assertEquals(View.GONE, open(1).findViewById(R.id.btn_cancel_leave).getVisibility());

        Dialog sheet = open(0);
        assertEquals("Leave request submitted", text(((ViewGroup) sheet.findViewById(R.id.timeline_container)).getChildAt(0), R.id.timeline_title));
        // Cancel only shows a snackbar, and the request changes only after its action is pressed;
        // the looper must run between the two clicks for the snackbar to appear.
        sheet.findViewById(R.id.btn_cancel_leave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The open list shows the new status without the activity being rebuilt.
        assertEquals("Cancelled", text(row(0), R.id.leave_status));
        Cursor stored = db.getAllLeaveRequests();
        stored.moveToFirst();
        // The cursor also lists the cancelled request first.
        assertEquals("Cancelled", stored.getString(stored.getColumnIndex("status")));
        Cursor events = db.getLeaveTimelineEvents(String.valueOf(id));
        assertEquals(2, events.getCount());
    }

    @Test
    public void leaveAcrossSpringForwardCountsEveryDayInRowAndDetail() {
        TimeZone zone = TimeZone.getDefault();
        // In this zone the clocks jump forward inside the leave, so one of its days lasts 23
        // hours; the count must still be 3, for days 7 to 9 inclusive.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            new DBHandler(RuntimeEnvironment.getApplication()).addLeaveRequest("Sick Leave", "07-03-2026", "09-03-2026", "Flu", "Approved", "2026-03-06 09:00:00");
            list = Robolectric.buildActivity(LeaveHistoryActivity.class).setup().get().findViewById(R.id.recycler_view_leave_history);
            assertEquals("3 days", text(row(0), R.id.leave_duration));
            assertEquals("3 days", ((TextView) open(0).findViewById(R.id.dialog_leave_duration)).getText().toString());
        } finally {
            // Restored in finally because the default zone is JVM-wide and would otherwise leak
            // into later tests.
            TimeZone.setDefault(zone);
        }
    }
}
