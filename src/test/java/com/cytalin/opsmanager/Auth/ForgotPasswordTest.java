/*
 * Opens ForgotPassword the way a user does, through the button on LoginActivity, and checks what
 * submitting an email leads to. submit fills the field, clicks, waits for the next dialog and
 * clears the dialog record, so the next call waits for a new one. title reads the dialog's
 * heading. A known address gives a success dialog whose button closes the screen, an unknown one
 * gives a failure dialog that leaves it open, and bad input only sets a field error.
 */
package com.cytalin.opsmanager.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private ForgotPassword activity;
    private EditText email;

    @Before
    public void setUp() throws Exception {
        Host.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password_nav_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPassword.class.getName(), next.getComponent().getClassName());
        // The login screen stays open behind the new one.
        assertFalse(login.isFinishing());
        activity = Robolectric.buildActivity(ForgotPassword.class, next).setup().get();
        email = activity.findViewById(R.id.email_input);
    }

    private AlertDialog submit(String text) throws Exception {
        email.setText(text);
        activity.findViewById(R.id.submit_button).performClick();
        // Polls the looper until a dialog exists, since the dialog appears only after the request
        // completes.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        return dialog;
    }

    private String title(AlertDialog dialog) {
        // Reads the title view from AppCompat's dialog layout, as AlertDialog has no getter for
        // its title.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void knownEmailShowsSentAndCloses() throws Exception {
        AlertDialog dialog = submit("ravi@ops.test");
        assertEquals("Request Sent!", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownEmailShowsFailedAndStays() throws Exception {
        // The window insets leave the content's 24dp margin to the screen's edges.
        assertEquals(Math.round(24 * activity.getResources().getDisplayMetrics().density), email.getLeft());
        AlertDialog dialog = submit("nobody@ops.test");
        assertEquals("Request Failed!", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyOrMalformedEmailShowsFieldErrorAndSendsNothing() throws Exception {
        // Whitespace alone counts as empty, which gives a different error from the malformed case
        // below.
        email.setText("  ");
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("Enter Email", email.getError().toString());
        email.setText("ravi@");
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("Enter a valid email address", email.getError().toString());
        // The sleep and idle give any request that was sent time to show a dialog, so the null
        // check means no request was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
