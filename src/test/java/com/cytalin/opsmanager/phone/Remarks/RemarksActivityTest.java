/*
 * Seeds three call remarks through RemarksHelper, two for 5550100 and one for 5550199, then opens
 * RemarksActivity for 5550100 and checks that its list holds only that number's two remarks. It
 * then types queries into the toolbar SearchView and checks how the list narrows and when the
 * empty-state text shows or hides.
 */
package com.cytalin.opsmanager.phone.Remarks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemarksActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void listsTheNumbersRemarksAndSearchFiltersThem() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        RemarksHelper.saveRemarkForCallWithDetails(app, "5550100", now - 2000, "Call back Monday", CallLog.Calls.OUTGOING_TYPE, "65");
        RemarksHelper.saveRemarkForCallWithDetails(app, "5550100", now - 1000, "Sent the QUOTE", CallLog.Calls.OUTGOING_TYPE, "30");
        // This remark also contains "Quote", so the single match expected for "quote" shows that
        // the search only looks through remarks for the number the activity was opened with.
        RemarksHelper.saveRemarkForCallWithDetails(app, "5550199", now, "Quote for another client", CallLog.Calls.OUTGOING_TYPE, "10");

        Intent intent = new Intent(app, RemarksActivity.class).putExtra("phone_number", "5550100").putExtra("contact_name", "Ravi");
        RemarksActivity activity = Robolectric.buildActivity(RemarksActivity.class, intent).setup().get();
        // Runs the tasks queued on the main looper, so any work the activity posted has finished
        // before the adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.remarksRecyclerView);
        View empty = activity.findViewById(R.id.emptyStateText);
        assertEquals(2, list.getAdapter().getItemCount());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The lower-case "quote" still matches "Sent the QUOTE", so the filter must ignore case;
        // "Call back Monday" drops out, which leaves one item.
        search.setQuery("quote", false);
        assertEquals(1, list.getAdapter().getItemCount());
        // No remark for 5550100 contains "invoice", so the list empties and the empty-state view
        // must become visible.
        search.setQuery("invoice", false);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Clearing the query brings back both remarks and hides the empty-state view again.
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());
    }
}
