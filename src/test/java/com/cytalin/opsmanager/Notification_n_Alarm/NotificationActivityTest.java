/*
 * Checks NotificationActivity's list against notifications the backend sends. One test signs in
 * and waits until MainActivity's load stores them in alert_notifications. It then opens the list
 * from the toolbar icon and reads the rows. The other test opens the list with nothing stored and
 * expects the empty-state layout.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void toolbarIconListsTheNotificationsTheServerSent() throws Exception {
        Host.signIn("asha@ops.test", "asha123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DBHandler db = new DBHandler(main);
        // The download runs on a background thread, so the table is polled until it has a row.
        Host.idleUntil(() -> db.getDataFromTable("alert_notifications", null).getCount() > 0);
        ((Toolbar) main.findViewById(R.id.toolbar_pro)).getMenu().performIdentifierAction(R.id.notification, 0);
        // The list is built from the intent the toolbar icon started, so its extras are kept.
        Intent next = shadowOf(main).getNextStartedActivity();
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();

        LinearLayout rows = list.findViewById(R.id.notificiations_linear_layout);
        // One stored notification yields exactly one row, with the server's title and a non-empty
        // description, and the empty-state layout is hidden.
        assertEquals(1, rows.getChildCount());
        assertEquals("New task", ((TextView) rows.getChildAt(0).findViewById(R.id.messageText)).getText().toString());
        assertFalse(((TextView) rows.getChildAt(0).findViewById(R.id.messageDescription)).getText().toString().isEmpty());
        assertEquals(View.GONE, list.findViewById(R.id.no_data_layout).getVisibility());
    }

    @Test
    public void noNotificationsShowsTheEmptyState() {
        // Built without sign-in or an intent, so the table is empty and only the empty state
        // shows.
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(0, ((LinearLayout) list.findViewById(R.id.notificiations_linear_layout)).getChildCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_data_layout).getVisibility());
    }
}
