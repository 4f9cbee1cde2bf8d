/*
 * Robolectric tests of the assign-task form in MainActivity's add tab. setUp empties the stored
 * members, registers the Picked provider under the authority picked.test, opens the form, and
 * waits until the form's own fetch has stored seven members again. The helpers fill fields, feed a
 * picked file back as an activity result, open the member sheet, filter it by department and
 * search, and tap its first row. The tests check validation order, what reaches Host.backend, and
 * the state of the form afterwards.
 */
package com.cytalin.opsmanager.Task.Fragments;

import static com.cytalin.opsmanager.Task.TaskData.app;
import static com.cytalin.opsmanager.Task.TaskData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.TaskData;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssignTaskFragmentTest {
    private MainActivity main;
    private View form;
    private String title;

    /** The provider of a picked file's content://picked.test/<name>: its name and type. */
    public static class Picked extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded so the resolver can reach it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // The display name is always the last path segment, so attaching "brief.pdf" produces
            // a file link ending in that name.
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Any name not ending in ".pdf" gets a null type, which the "notes" attachment relies
            // on.
            return uri.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        TaskData.load(Host.signIn("asha@ops.test", "asha123"));
        // No member stored, as after a failed team sync: the form fetches the team itself.
        new DBHandler(app()).deleteAllMembers();
        Robolectric.buildContentProvider(Picked.class).create("picked.test");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).setSelectedItemId(R.id.nav_add);
        // Waits for the form to refill the table emptied above; the form view is read only after
        // that.
        Host.idleUntil(() -> new DBHandler(app()).getMembersCount() == 7);
        form = main.getSupportFragmentManager().findFragmentById(R.id.congtainer).getView();
        title = "Assigned " + System.nanoTime();
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private void attach(String name) {
        Uri picked = Uri.parse("content://picked.test/" + name);
        // Reads of the picked Uri return the file name's own bytes as the content.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(name.getBytes()));
        form.findViewById(R.id.attachmentButton).performClick();
        // Answers the picker request the attachment button started with RESULT_OK and the picked
        // Uri as data.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
    }

    private void assign() {
        form.findViewById(R.id.assignTaskButton).performClick();
    }

    private Dialog memberSheet() {
        ViewGroup container = form.findViewById(R.id.assignToContainer);
        // The last child of assignToContainer is the control that opens the member sheet.
        container.getChildAt(container.getChildCount() - 1).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the department and types the search; returns the names the sheet then lists. */
    private static List<String> filter(Dialog sheet, String department, String query) {
        Spinner spinner = sheet.findViewById(R.id.departmentSpinner);
        // Selects every position whose item equals the department, so with duplicates the last
        // match wins, and with no match the selection is left as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (department.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // Lets the spinner listener apply the department filter before the search text is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) sheet.findViewById(R.id.searchMembers)).setText(query);
        return TaskData.texts(sheet.findViewById(R.id.membersRecyclerView), R.id.memberName);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void tapFirst(Dialog sheet) {
        RecyclerView list = sheet.findViewById(R.id.membersRecyclerView);
        // Binds position 0 onto a fresh holder instead of laying out the list, so the click hits
        // whichever member the filter placed first. The raw adapter type is why the warnings are
        // suppressed.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
    }

    @Test
    public void oneMemberWithFileIsAssignedThenFormClearsAndDashboardOpens() throws Exception {
        type(R.id.taskTitleEditText, title);
        type(R.id.taskDescriptionEditText, "Check the ledger");
        form.findViewById(R.id.priorityMediumBtn).performClick();
        Dialog sheet = memberSheet();
        // Department C lists two members, and the query "nik" narrows them to one, which is then
        // tapped.
        assertEquals(Arrays.asList("Lata Shah", "Nikhil Rao"), filter(sheet, "C", ""));
        assertEquals(Arrays.asList("Nikhil Rao"), filter(sheet, "C", "nik"));
        tapFirst(sheet);
        sheet.findViewById(R.id.confirmButton).performClick();
        attach("brief.pdf");
        assertEquals("attachments selected count1", text(form, R.id.attachmentInfo));

        TaskData.unthrottle();
        assign();
        // The form is done once the container holds DashboardFragment.
        Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.congtainer) instanceof DashboardFragment);

        JsonObject task = TaskData.tasks(title).get(0);
        // The one picked member receives the task, and the medium button maps to priority 1.
        assertEquals(6, task.get("to_user").getAsInt());
        assertEquals(1, task.get("priority").getAsInt());
        assertTrue(task.get("file_links").getAsString().endsWith("/brief.pdf"));
        // The task is also stored locally, with one task_lists row for its id.
        assertEquals(1, new DBHandler(app()).getDataFromTableFromCondition("task_lists", "task_id", task.get("id").getAsInt()).getCount());
        // Afterwards the title is empty and the attachment text is back to its default.
        assertEquals("|max file size 50mb", text(form, R.id.taskTitleEditText) + "|" + text(form, R.id.attachmentInfo));
    }

    @Test
    public void missingFieldsSendNothing_severalMembersGetOneGroup() throws Exception {
        // Counted first so the three rejected attempts can be shown to add nothing.
        int before = Host.backend.tasks().size();
        assign();
        // Validation reports one problem at a time, in order: title, then description, then
        // members as a toast.
        assertEquals("Title is required", ((EditText) form.findViewById(R.id.taskTitleEditText)).getError().toString());
        type(R.id.taskTitleEditText, title);
        assign();
        assertEquals("Description is required", ((EditText) form.findViewById(R.id.taskDescriptionEditText)).getError().toString());
        type(R.id.taskDescriptionEditText, "Together");
        assign();
        assertEquals("Please select at least one member", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Host.backend.tasks().size());

        Dialog sheet = memberSheet();
        assertEquals(Arrays.asList("Meera Das"), filter(sheet, "A", "analyst"));
        tapFirst(sheet);
        // Picks made under different filters add up, so two members end up selected.
        assertEquals(Arrays.asList("Ravi Kumar"), filter(sheet, "A", "ravi"));
        tapFirst(sheet);
        sheet.findViewById(R.id.confirmButton).performClick();
        // A file the resolver gives no type for is sent all the same.
        attach("notes");
        assign();
        // The answer reaches a form the user has already left.
        ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).setSelectedItemId(R.id.nav_home);
        Host.idleUntil(() -> TaskData.tasks(title).size() == 2);
        // A further 500 ms of idling lets any late callback run before the assertions.
        long answered = System.currentTimeMillis() + 500;
        Host.idleUntil(() -> System.currentTimeMillis() > answered);
        assertTrue(TaskData.tasks(title).get(0).get("file_links").getAsString().endsWith("/notes"));

        List<JsonObject> copies = TaskData.tasks(title);
        // The two recipients get separate copies that share one group_id; with no priority button
        // tapped, priority is 0.
        assertEquals(new HashSet<>(Arrays.asList(2, 3)),
                new HashSet<>(Arrays.asList(copies.get(0).get("to_user").getAsInt(), copies.get(1).get("to_user").getAsInt())));
        assertEquals(copies.get(0).get("group_id"), copies.get(1).get("group_id"));
        assertEquals(0, copies.get(0).get("priority").getAsInt());
    }
}
