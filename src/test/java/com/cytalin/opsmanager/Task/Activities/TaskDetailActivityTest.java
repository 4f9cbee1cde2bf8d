/*
 * Robolectric tests of the task detail screen. setUp starts Host, signs in ravi and asha, and
 * picks a fresh title. Each test then creates a task as asha through add, loads it with
 * TaskData.load and opens TaskDetailActivity, either through the task list or directly with
 * TaskData.taskIntent. The tests check rendered text, the timeline, attachment taps and the rows
 * stored locally. The field id is shared state that add sets, so storedLogs and storedStatus are
 * only meaningful after add has run.
 */
package com.cytalin.opsmanager.Task.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.TaskData;
import com.cytalin.opsmanager.Utils.ImageViewerActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {
    /**
     * What Host.signIn returned for each account, handed as the first argument to the TaskData
     * calls that create, log or load tasks.
     */
    private String ravi;
    private String asha;
    private String title;
    /**
     * Id of the task made by the latest add; the two database helpers filter on it.
     */
    private int id;
    /**
     * Screen under test, set by each test before text, timeline or addEntry are used.
     */
    private TaskDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ravi = Host.signIn("ravi@ops.test", "ravi123");
        asha = Host.signIn("asha@ops.test", "asha123");
        // The nanoTime suffix makes every title unique, so lookups by title find only the task
        // this run created.
        title = "Detail task " + System.nanoTime();
    }

    private JsonObject add(MultipartBody.Part... files) throws Exception {
        // The deadline is 90,000,000 ms, or 25 hours, ahead. A few seconds later the countdown
        // reads 1 day and 0 hours plus about 59 minutes, which is why the first test checks for "1
        // day 0". Only the first task returned is kept, and its id is stored for the helpers.
        JsonObject task = TaskData.add(asha, title, System.currentTimeMillis() + 90_000_000L, "High", Arrays.asList(files), 2).get(0);
        id = task.get("id").getAsInt();
        return task;
    }

    private static MultipartBody.Part file(String name) {
        // Every part is sent under the form field "files[]" with two bytes and the image/png type
        // whatever the name, so "b.pdf" is declared as PNG too.
        return MultipartBody.Part.createFormData("files[]", name, RequestBody.create(MediaType.parse("image/png"), new byte[]{1, 2}));
    }

    private String text(int viewId) {
        // Searches the whole window, so any view id on the screen can be read.
        return TaskData.text(detail.getWindow().getDecorView(), viewId);
    }

    private List<String> timeline() {
        // Titles of the timeline rows in adapter order, as TaskData.texts reads them.
        return TaskData.texts(detail.findViewById(R.id.timelineRecyclerView), R.id.timeline_title);
    }

    /**
     * Drives the add-entry dialog. In these tests spinner position 6 yields "Task In Progress"
     * entries and position 5 yields "Task Completed" entries.
     */
    private void addEntry(String message, int actionPosition) {
        detail.findViewById(R.id.addTimelineButton).performClick();
        // The click must have shown the dialog synchronously; otherwise this would pick up an
        // older dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.messageEditText)).setText(message);
        ((Spinner) dialog.findViewById(R.id.actionTypeSpinner)).setSelection(actionPosition);
        dialog.findViewById(R.id.addButton).performClick();
    }

    private int storedLogs() {
        // try-with-resources closes the cursor; the count is the number of task_logs rows for the
        // current id.
        try (Cursor c = new DBHandler(TaskData.app()).getDataFromTableFromCondition("task_logs", "task_id", id)) {
            return c.getCount();
        }
    }

    private int storedStatus() {
        try (Cursor c = new DBHandler(TaskData.app()).getDataFromTableFromCondition("task_lists", "task_id", id)) {
            // Assumes exactly the one task_lists row for id exists and reads its status column.
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("status"));
        }
    }

    /**
     * Opens the detail through a tap on a row of the pending list, so the Intent checked is the
     * one the list itself builds.
     */
    @Test
    public void tappedRowShowsDetailLinkTimelineAndAttachmentsThatOpenAndDownload() throws Exception {
        JsonObject task = add(file("a.png"), file("b.pdf"), file("c.png"));
        // Of the two log entries, only the TASK_ACCEPTED one is expected on the timeline; the
        // REPLY_ASSIGNEE one must stay hidden.
        TaskData.log(ravi, id, "On it", "TASK_ACCEPTED");
        TaskData.log(ravi, id, "Hidden in chat", "REPLY_ASSIGNEE");
        TaskData.load(asha);
        ViewTasksActivity tasks = Robolectric.buildActivity(ViewTasksActivity.class,
                new Intent().putExtra("tasksType", "Pending Tasks")).setup().get();
        TaskData.row(tasks.findViewById(R.id.viewTaskListView), title).findViewById(R.id.custom_list_tile).performClick();
        ActivityController<TaskDetailActivity> screen = Robolectric.buildActivity(TaskDetailActivity.class,
                shadowOf(tasks).getNextStartedActivity()).setup();
        detail = screen.get();
        // One idle second lets posted work such as loading and the countdown run before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The three fields are joined with '|' into one assertion, so a failure shows all three
        // values at once.
        assertEquals(title + "|About " + title + "|Reporting Time: " + task.get("deadline_time").getAsString(),
                text(R.id.taskTitle) + "|" + text(R.id.taskDescription) + "|" + text(R.id.taskDeadline));
        assertTrue(text(R.id.time_left).startsWith("Time Left: 1 day 0"));
        assertEquals("Link: https://example.org/doc", text(R.id.taskLink));
        assertEquals(Arrays.asList("Task Accepted: On it"), timeline());
        assertEquals("Attachments (3)", text(R.id.attachment_info));

        // The thumbnails are children of the first child of attachment_list, in file order: a.png,
        // b.pdf, c.png.
        ViewGroup thumbs = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.attachment_list)).getChildAt(0);
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping c.png opens the image viewer and also queues one download.
        thumbs.getChildAt(2).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        String[] links = task.get("file_links").getAsString().split(",");
        // The viewer receives only the image links, links 0 and 2, skipping the PDF. start_index 1
        // is the position of c.png in that filtered list, not its position 2 among all
        // attachments.
        assertEquals(Arrays.asList(links[0], links[2]), viewer.getStringArrayListExtra("image_urls"));
        assertEquals(1, viewer.getIntExtra("start_index", -1));
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // A file saved by an earlier tap is not downloaded again.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "acepa/Asha_Menon/" + title + "__a.png");
        // The path follows the screen's rule: a folder named after the user under Downloads, and a
        // file name made of the title, two underscores and the file name.
        saved.getParentFile().mkdirs();
        // createNewFile returns true only if no earlier run left the file, so the toast below
        // comes from this setup.
        assertTrue(saved.createNewFile());
        thumbs.getChildAt(0).performClick();
        assertEquals("File already downloaded", ShadowToast.getTextOfLatestToast());
        // The request count stays at 1, so the existing file stopped a second enqueue.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // Leaving the screen stops its countdown.
        String left = text(R.id.time_left);
        // The text is read before and after three idle seconds; once the activity is destroyed, it
        // must not change.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, text(R.id.time_left));
    }

    /**
     * Covers the empty-message guard, two posted entries, expansion state when a row is rebound,
     * and the completed status reaching both the backend and the local table.
     */
    @Test
    public void timelineEntriesPostToServerShowAndCompletionMovesTaskToCompleted() throws Exception {
        add();
        TaskData.load(asha);
        detail = Robolectric.buildActivity(TaskDetailActivity.class, TaskData.taskIntent(id)).setup().get();

        // A message of spaces only is rejected with a toast and nothing is posted, so the timeline
        // later holds just two entries.
        addEntry("   ", 6);
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        addEntry("Halfway", 6);
        // Waits for the entry to go to the server and come back onto the timeline.
        Host.idleUntil(() -> timeline().contains("Task In Progress: Halfway"));

        TaskData.unthrottle();
        addEntry("All done", 5);
        Host.idleUntil(() -> timeline().size() == 2);
        assertEquals(Arrays.asList("Task In Progress: Halfway", "Task Completed: All done"), timeline());
        // A row opened by a tap starts closed when it is bound again for another entry.
        RecyclerView rows = detail.findViewById(R.id.timelineRecyclerView);
        // A RecyclerView creates no view holders until it is measured and laid out, so this is
        // done by hand before a holder is looked up.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        row.itemView.findViewById(R.id.timeline_card).performClick();
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.timeline_expanded_content).getVisibility());
        // Rebinding the same holder to another position must collapse the content the earlier tap
        // expanded.
        rows.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.timeline_expanded_content).getVisibility());
        // The backend shows status 1 at once, while the local row is polled until it catches up.
        assertEquals(1, TaskData.tasks(title).get(0).get("status").getAsInt());
        Host.idleUntil(() -> storedStatus() == 1);
    }

    /**
     * The log is posted from ravi's side after the screen has opened, so local status stays 0
     * until the refresh button pulls from the server.
     */
    @Test
    public void refreshReloadsTheTaskAndItsTimelineFromServer() throws Exception {
        add();
        TaskData.load(asha);
        detail = Robolectric.buildActivity(TaskDetailActivity.class, TaskData.taskIntent(id)).setup().get();
        TaskData.log(ravi, id, "Finished", "TASK_COMPLETED");
        assertEquals(0, storedStatus());

        detail.findViewById(R.id.refreshTimelineButton).performClick();
        // Waits for both the status change and the single log row to be stored before the UI is
        // checked.
        Host.idleUntil(() -> storedStatus() == 1 && storedLogs() == 1);
        // Two more idle seconds let the toast and the rebuilt timeline appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Timeline refreshed from server", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Task Completed: Finished"), timeline());
    }
}
