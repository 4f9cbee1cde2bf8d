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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Task.TaskData;
import com.cytalin.opsmanager.Utils.ImageViewerActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {
    private String ravi;
    private String asha;
    private String title;
    private JsonObject task;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ravi = Host.signIn("ravi@ops.test", "ravi123");
        asha = Host.signIn("asha@ops.test", "asha123");
        title = "Detail task " + System.nanoTime();
    }

    private static MultipartBody.Part file(String name) {
        return MultipartBody.Part.createFormData("files[]", name, RequestBody.create(MediaType.parse("image/png"), new byte[]{1, 2}));
    }

    private TaskDetailActivity open() {
        TaskListModel extra = new TaskListModel(null, null, 0, 0, null, null, null, null, null, null, null, 0, null,
                task.get("id").getAsInt(), 0);
        return Robolectric.buildActivity(TaskDetailActivity.class, new Intent().putExtra("task", extra)).setup().get();
    }

    private static List<String> timeline(TaskDetailActivity detail) {
        return TaskData.texts(detail.findViewById(R.id.timelineRecyclerView), R.id.timeline_title);
    }

    private static void addEntry(TaskDetailActivity detail, String message, int actionPosition) {
        detail.findViewById(R.id.addTimelineButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.messageEditText)).setText(message);
        ((Spinner) dialog.findViewById(R.id.actionTypeSpinner)).setSelection(actionPosition);
        dialog.findViewById(R.id.addButton).performClick();
    }

    private int storedStatus() {
        try (Cursor c = new DBHandler(TaskData.app()).getDataFromTableFromCondition("task_lists", "task_id", task.get("id").getAsInt())) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("status"));
        }
    }

    @Test
    public void tappedRowShowsDetailLinkTimelineAndAttachmentsThatOpenAndDownload() throws Exception {
        task = TaskData.add(asha, title, System.currentTimeMillis() + 90_000_000L, "High",
                Arrays.asList(file("a.png"), file("b.pdf"), file("c.png")), 2).get(0);
        TaskData.log(ravi, task.get("id").getAsInt(), "On it", "TASK_ACCEPTED");
        TaskData.log(ravi, task.get("id").getAsInt(), "Hidden in chat", "REPLY_ASSIGNEE");
        TaskData.load(asha);
        ViewTasksActivity tasks = Robolectric.buildActivity(ViewTasksActivity.class,
                new Intent().putExtra("tasksType", "Pending Tasks")).setup().get();
        ListView list = tasks.findViewById(R.id.viewTaskListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TaskListModel) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.custom_list_tile).performClick();
            }
        }
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class,
                shadowOf(tasks).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(title, ((TextView) detail.findViewById(R.id.taskTitle)).getText().toString());
        assertEquals("About " + title, ((TextView) detail.findViewById(R.id.taskDescription)).getText().toString());
        assertEquals("Reporting Time: " + task.get("deadline_time").getAsString(),
                ((TextView) detail.findViewById(R.id.taskDeadline)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.time_left)).getText().toString().startsWith("Time Left: 1 day 0"));
        assertEquals("Link: https://example.org/doc", ((TextView) detail.findViewById(R.id.taskLink)).getText().toString());
        assertEquals(Arrays.asList("Task Accepted: On it"), timeline(detail));
        assertEquals("Attachments (3)", ((TextView) detail.findViewById(R.id.attachment_info)).getText().toString());

        ViewGroup thumbs = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.attachment_list)).getChildAt(0);
        assertEquals(3, thumbs.getChildCount());
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        thumbs.getChildAt(2).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        String[] links = task.get("file_links").getAsString().split(",");
        assertEquals(Arrays.asList(links[0], links[2]), viewer.getStringArrayListExtra("image_urls"));
        assertEquals(1, viewer.getIntExtra("start_index", -1));
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // A file saved by an earlier tap is not downloaded again.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "acepa/Asha_Menon/" + title + "__a.png");
        saved.getParentFile().mkdirs();
        assertTrue(saved.createNewFile());
        thumbs.getChildAt(0).performClick();
        assertEquals("File already downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void timelineEntriesPostToServerShowAndCompletionMovesTaskToCompleted() throws Exception {
        task = TaskData.add(asha, title, System.currentTimeMillis() + 90_000_000L, "High", new ArrayList<>(), 2).get(0);
        TaskData.load(asha);
        TaskDetailActivity detail = open();

        addEntry(detail, "   ", 6);
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        addEntry(detail, "Halfway", 6);
        Host.idleUntil(() -> timeline(detail).contains("Task In Progress: Halfway"));

        TaskData.unthrottle();
        addEntry(detail, "All done", 5);
        Host.idleUntil(() -> "Timeline entry added successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Task In Progress: Halfway", "Task Completed: All done"), timeline(detail));
        assertEquals(1, TaskData.tasks(title).get(0).get("status").getAsInt());
        assertEquals(1, storedStatus());
    }

    @Test
    public void refreshReloadsTheTaskFromServer() throws Exception {
        task = TaskData.add(asha, title, System.currentTimeMillis() + 90_000_000L, "High", new ArrayList<>(), 2).get(0);
        TaskData.load(asha);
        TaskDetailActivity detail = open();
        TaskData.log(ravi, task.get("id").getAsInt(), "Finished", "TASK_COMPLETED");
        assertEquals(0, storedStatus());

        detail.findViewById(R.id.refreshTimelineButton).performClick();
        Host.idleUntil(() -> storedStatus() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Timeline refreshed from server", ShadowToast.getTextOfLatestToast());
    }
}
