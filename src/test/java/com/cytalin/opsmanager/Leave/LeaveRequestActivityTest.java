/*
 * Fills in and submits LeaveRequestActivity, then checks what it stores and where it goes next.
 * pick opens a field's DatePickerDialog and confirms a day, and fill sets every field, so tests
 * choose only the start and end days. One test reaches the form from a signed-in MainActivity's
 * drawer, submits it and follows the started intent into LeaveHistoryActivity. The other submits
 * an empty form and then one with reversed dates, and checks that nothing is stored.
 */
package com.cytalin.opsmanager.Leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LeaveRequestActivityTest {
    /**
     * Set by each test before pick, fill or text are used.
     */
    private LeaveRequestActivity form;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private void pick(int field, int day) {
        form.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2 is the third month; the positive button applies the
        // date, and the looper is drained so the field updates.
        picker.updateDate(2025, 2, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(int startDay, int endDay) {
        ((AutoCompleteTextView) form.findViewById(R.id.leave_type_dropdown)).setText("Sick Leave", false);
        pick(R.id.start_date_edit, startDay);
        pick(R.id.end_date_edit, endDay);
        ((EditText) form.findViewById(R.id.reason_edit)).setText("Fever");
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void submitStoresPendingRequestAndOpensHistoryWithIt() throws Exception {
        Host.signIn("ravi@ops.test", "ravi123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.sidebar_name);
        // Waits until the profile load fills the sidebar, so the drawer is used with a loaded
        // session.
        Host.idleUntil(() -> "Ravi Kumar".equals(name.getText().toString()));
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_leave_request, 0);
        // The form is built from the intent MainActivity actually started, so any extras it passes
        // reach the form.
        form = Robolectric.buildActivity(LeaveRequestActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        fill(3, 5);
        // Days 3 to 5 counted inclusively: 5 - 3 + 1 = 3.
        assertEquals("3 days", text(R.id.leave_duration_info));
        form.findViewById(R.id.submit_button).performClick();

        Cursor row = new DBHandler(form).getAllLeaveRequests();
        assertTrue(row.moveToFirst());
        // Columns 1 to 5 hold type, start, end, reason and status; dates are stored day-month-year
        // with two-digit fields, and a new request starts as Pending.
        assertEquals("Sick Leave|03-03-2025|05-03-2025|Fever|Pending", row.getString(1) + "|" + row.getString(2)
                + "|" + row.getString(3) + "|" + row.getString(4) + "|" + row.getString(5));
        // Column 0 is the request id, the key for its timeline events.
        Cursor events = new DBHandler(form).getLeaveTimelineEvents(row.getString(0));
        assertTrue(events.moveToFirst());
        assertEquals("Submitted", events.getString(events.getColumnIndex("event_type")));

        Intent next = shadowOf(form).getNextStartedActivity();
        // The history is opened with NEWLY_SUBMITTED set, and when it is built from that intent
        // its top card uses colorHighlight.
        assertTrue(next.getBooleanExtra("NEWLY_SUBMITTED", false));
        LeaveHistoryActivity history = Robolectric.buildActivity(LeaveHistoryActivity.class, next).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view_leave_history);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(history.getColor(R.color.colorHighlight),
                ((MaterialCardView) list.getChildAt(0)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void submitRefusesMissingFieldsAndReversedDates() {
        form = Robolectric.buildActivity(LeaveRequestActivity.class).setup().get();
        // An empty submit marks all four fields at once instead of stopping at the first.
        form.findViewById(R.id.submit_button).performClick();
        assertEquals("Select leave type", ((TextView) form.findViewById(R.id.leave_type_dropdown)).getError().toString());
        assertEquals("Select start date", ((TextView) form.findViewById(R.id.start_date_edit)).getError().toString());
        assertEquals("Select end date", ((TextView) form.findViewById(R.id.end_date_edit)).getError().toString());
        assertEquals("Enter reason", ((TextView) form.findViewById(R.id.reason_edit)).getError().toString());

        fill(5, 3);
        // With the end before the start, the duration text is left empty rather than showing a
        // negative count.
        assertEquals("", text(R.id.leave_duration_info));
        form.findViewById(R.id.submit_button).performClick();
        assertEquals("End date must not be before start date",
                ((TextView) form.findViewById(R.id.end_date_edit)).getError().toString());
        assertEquals(0, new DBHandler(form).countLeaveRequests());
        // The refused submit stores nothing and starts no activity.
        assertNull(shadowOf(form).getNextStartedActivity());

        // The history menu item opens LeaveHistoryActivity even with nothing submitted.
        shadowOf(form).clickMenuItem(R.id.action_leave_history);
        assertEquals(LeaveHistoryActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
