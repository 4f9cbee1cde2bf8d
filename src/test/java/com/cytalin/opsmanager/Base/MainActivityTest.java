/*
 * Opens MainActivity for a signed-in user and walks its navigation. setUp waits until the sidebar
 * shows the user's name, since the data arrives asynchronously. current returns the fragment in
 * the content container, title reads the toolbar title, drawer fires a side-menu item and idles,
 * and nextActivity reads the class of the last started activity. The tests cover every bottom and
 * drawer item, the toolbar's refresh and bell, and logout.
 */
package com.cytalin.opsmanager.Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cytalin.opsmanager.Auth.LoginActivity;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Document.DocumentManagmentFragment;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.Leave.LeaveRequestActivity;
import com.cytalin.opsmanager.Notification_n_Alarm.NotificationActivity;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Self.SelfFragment;
import com.cytalin.opsmanager.Settings.SettingsActivity;
import com.cytalin.opsmanager.Task.Fragments.AssignRequestFragment;
import com.cytalin.opsmanager.Task.Fragments.AssignTaskFragment;
import com.cytalin.opsmanager.Task.Fragments.DashboardFragment;
import com.cytalin.opsmanager.Task.Fragments.FragmentStatusTracking;
import com.cytalin.opsmanager.phone.Fragments.PhoneFragment;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signIn("asha@ops.test", "asha123");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.sidebar_name);
        Host.idleUntil(() -> "Asha Menon".equals(name.getText().toString()));
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.congtainer);
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar_pro)).getTitle().toString();
    }

    private void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
        // Idling lets the transaction the item posts take effect before callers check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextActivity() {
        // Throws if no activity was started, since the intent would then be null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void headerShowsUserAndEachItemOpensItsScreen() {
        assertEquals("asha@ops.test", ((TextView) activity.findViewById(R.id.sidebar_email)).getText().toString());
        // The role appears as its stored number.
        assertEquals("1", ((TextView) activity.findViewById(R.id.sidebar_role)).getText().toString());
        assertTrue(current() instanceof DashboardFragment);
        assertEquals("My PA", title());
        // Each row holds a view id, the fragment class it must show and the expected toolbar
        // title; home comes last and returns to the dashboard.
        Object[][] bottom = {{R.id.nav_tasks, AssignRequestFragment.class, "Assign Request"},
                {R.id.nav_add, AssignTaskFragment.class, "Assign Task"}, {R.id.nav_self, SelfFragment.class, "Self"},
                {R.id.nav_phone, PhoneFragment.class, "Phone"}, {R.id.nav_home, DashboardFragment.class, "My PA"}};
        for (Object[] b : bottom) {
            activity.findViewById((Integer) b[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(b[1], current().getClass());
            assertEquals(b[2], title());
        }
        // The task management item leads back to the dashboard and its My PA title.
        Object[][] side = {{R.id.nav_request_assign, AssignRequestFragment.class, "Assign Request"},
                {R.id.nav_status_tracking, FragmentStatusTracking.class, "Status Tracking"},
                {R.id.nav_document_management, DocumentManagmentFragment.class, "Document Management"},
                {R.id.nav_task_management, DashboardFragment.class, "My PA"}};
        for (Object[] s : side) {
            drawer((Integer) s[0]);
            assertEquals(s[1], current().getClass());
            assertEquals(s[2], title());
        }
        // Leave request and settings start activities instead of swapping fragments.
        drawer(R.id.nav_leave_request);
        assertEquals(LeaveRequestActivity.class.getName(), nextActivity());
        drawer(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), nextActivity());
    }

    @Test
    public void refreshReloadsDataAndRedrawsFragmentAndBellOpensNotifications() throws Exception {
        // Switching away from the dashboard lets the test check that refresh keeps the current
        // tab.
        activity.findViewById(R.id.nav_self).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // loadData refuses calls within 10 s of the last one; this refresh comes later.
        Field last = DataLoader.class.getDeclaredField("lastLoadDataMs");
        last.setAccessible(true);
        // The field is static, so the instance argument is null; 0 puts the last load far in the
        // past.
        last.set(null, 0L);
        Fragment before = current();
        // Removing the stored user and blanking the name mean the name can only come back through
        // the reload.
        new DBHandler(activity).deleteAllUsers();
        TextView name = activity.findViewById(R.id.sidebar_name);
        name.setText("");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_pro)).getMenu();
        menu.performIdentifierAction(R.id.refreshBtnMain, 0);
        Host.idleUntil(() -> "Asha Menon".equals(name.getText().toString()));
        assertTrue(current() instanceof SelfFragment);
        // Same class, new instance: the refresh recreates the fragment instead of keeping the old
        // one.
        assertNotSame(before, current());
        assertEquals("Self", title());

        menu.performIdentifierAction(R.id.notification, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        // Building the target from this intent checks that it opens without throwing.
        Robolectric.buildActivity(NotificationActivity.class, next).setup();
    }

    @Test
    public void logoutClearsSessionAndOpensLoginWithNoWayBack() {
        drawer(R.id.nav_logout);
        // Logout leaves no preferences at all under SHARED_PREFS.
        assertTrue(activity.getSharedPreferences(MainActivity.SHARED_PREFS, 0).getAll().isEmpty());
        try (Cursor c = new DBHandler(activity).getDataFromTable(DBHandler.APP_USER, null)) {
            assertEquals(0, c.getCount());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask checks that both flags are set, whatever other flags the intent carries.
        assertEquals(flags, next.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }
}
