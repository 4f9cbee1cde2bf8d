/*
 * Exercises EditProfileActivity, opened from the sidebar edit button and from Settings. setUp
 * signs in a seeded user, keeps the token, builds MainActivity and waits until the sidebar shows
 * the user's name, which means the profile has loaded. open builds the editor from the given
 * intent and fills both password fields; each test fills the other fields. A successful save
 * changes the server's name, email and password. The finally block therefore sends an editProfile
 * call with the original values using the kept token, and a sign-in with the original login
 * afterwards shows the reset worked.
 */
package com.cytalin.opsmanager.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private MainActivity main;
    /**
     * Kept from setUp so the reset call can still authenticate after the email and password have
     * changed.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        Host.start();
        token = Host.signIn("lata@ops.test", "lata123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.sidebar_name);
        Host.idleUntil(() -> "Lata Shah".equals(name.getText().toString()));
    }

    private EditProfileActivity open(Intent intent, String current, String next) {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.currentPasswordEditText)).setText(current);
        ((EditText) edit.findViewById(R.id.newPasswordEditText)).setText(next);
        return edit;
    }

    /**
     * Reads the name column from the first row of the cursor returned by
     * getDataFromTable(APP_USER, 1). try-with-resources closes the cursor.
     */
    private String storedName() {
        try (Cursor c = new DBHandler(main).getDataFromTable(DBHandler.APP_USER, 1)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("name"));
        }
    }

    @Test
    public void headerEditSavesToServerAndLocalAndRedrawsHeader() throws Exception {
        main.findViewById(R.id.edit_btn).performClick();
        // The header starts the editor for a result, and this same intent is later passed to
        // receiveResult so MainActivity treats it as its answer.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = open(intent, "lata123", "lata456");
        assertEquals("lata@ops.test", ((EditText) edit.findViewById(R.id.emailEditText)).getText().toString());
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Lata R Shah");
        ((EditText) edit.findViewById(R.id.emailEditText)).setText("lata.shah@ops.test");
        edit.findViewById(R.id.saveBtn).performClick();
        try {
            Host.idleUntil(edit::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            assertEquals("Lata R Shah", storedName());
            // Delivering RESULT_OK is what makes MainActivity redraw the header. Without it the
            // sidebar would still show the old name and email.
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
            assertEquals("Lata R Shah", ((TextView) main.findViewById(R.id.sidebar_name)).getText().toString());
            assertEquals("lata.shah@ops.test", ((TextView) main.findViewById(R.id.sidebar_email)).getText().toString());
            // Signing in with the new email and the new password shows the server accepted both
            // changes.
            Host.signIn("lata.shah@ops.test", "lata456");
        } finally {
            // The stand-in is shared: put the seed user back.
            boolean[] done = {false};
            // Both callbacks set done, so the wait ends whether the reset succeeds or fails.
            ApiHandler.getInstance(main).editProfile(7, "Lata Shah", "lata@ops.test", "lata456", "lata123", 2, null, token,
                    new Callback<ApiResponse>() {
                        public void onResponse(Call<ApiResponse> c, Response<ApiResponse> r) { done[0] = true; }
                        public void onFailure(Call<ApiResponse> c, Throwable t) { done[0] = true; }
                    });
            Host.idleUntil(() -> done[0]);
        }
        // Signing in with the original login after the reset shows the seeded user is back.
        Host.signIn("lata@ops.test", "lata123");
    }

    @Test
    public void wrongCurrentPasswordFromSettingsIsRefusedAndShown() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.edit_profile_ll).performClick();
        EditProfileActivity edit = open(shadowOf(settings).getNextStartedActivity(), "wrong", "lata999");
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Someone Else");
        edit.findViewById(R.id.saveBtn).performClick();
        // Only the start of the toast is matched, because the rest of the text comes from the
        // server's reply.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Profile update failed"));
        // A refused save keeps the editor open and leaves the local name unchanged.
        assertFalse(edit.isFinishing());
        assertEquals("Lata Shah", storedName());
        // The original password still works, so the refused save did not change it.
        Host.signIn("lata@ops.test", "lata123");
    }
}
