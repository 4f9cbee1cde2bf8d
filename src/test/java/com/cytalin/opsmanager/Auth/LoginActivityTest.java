/*
 * Drives LoginActivity's form and checks its three outcomes. Valid credentials save a token, store
 * the user's data and start MainActivity. A wrong password shows the error text and keeps the
 * screen. A blank field shows its error before any request. login fills both fields and clicks;
 * storedToken reads the saved token, or an empty string when there is none.
 */
package com.cytalin.opsmanager.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(String email, String password) {
        ((EditText) activity.findViewById(R.id.username_input)).setText(email);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    private String storedToken() {
        // Mode 0 is MODE_PRIVATE; the empty default makes a missing token read as empty.
        return activity.getSharedPreferences("login_token", 0).getString("token", "");
    }

    @Test
    public void rightPasswordStoresTokenAndOpensMainWithTheUsersData() throws Exception {
        login("meera@ops.test", "meera123");
        // Finishing marks the end of the asynchronous login, so the checks below see its results.
        Host.idleUntil(activity::isFinishing);
        assertFalse(storedToken().isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The data is stored before the main screen opens, as after the splash screen.
        try (Cursor user = new DBHandler(activity).getDataFromTable("app_user", null)) {
            // moveToFirst fails on an empty table, so this also proves a row was stored.
            assertTrue(user.moveToFirst());
            assertEquals("Meera Das", user.getString(user.getColumnIndexOrThrow("name")));
        }
    }

    @Test
    public void wrongPasswordStaysAndShowsError() throws Exception {
        login("asha@ops.test", "wrong");
        TextView error = activity.findViewById(R.id.error_text);
        // The error view turns visible only once the server's refusal has been handled.
        Host.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_invalid_credentials), error.getText().toString());
        assertFalse(activity.isFinishing());
        assertTrue(storedToken().isEmpty());
    }

    @Test
    public void emptyFieldsShowTheirErrorWithoutCallingServer() {
        // Each case fills the other field, so only the blank one can cause its error.
        login("", "x");
        assertEquals(activity.getString(R.string.error_username_required),
                ((EditText) activity.findViewById(R.id.username_input)).getError().toString());
        login("asha@ops.test", "");
        assertEquals(activity.getString(R.string.error_password_required),
                ((EditText) activity.findViewById(R.id.password_input)).getError().toString());
        // A hidden loading indicator and no started activity show that no request went out.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_indicator).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
