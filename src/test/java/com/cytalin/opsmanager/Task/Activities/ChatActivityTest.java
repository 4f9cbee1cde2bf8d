/*
 * Tests ChatActivity from both sides of a task. The assigner opens it from TaskDetailActivity's
 * chat button, and the assignee opens it from the chat icon on a task row in ViewTasksActivity.
 * TaskData helpers create tasks and log entries on the server with the tokens from setUp, and
 * TaskData.load pulls one user's tasks into the app. logs() reads the server's log entries back,
 * so a sent reply is checked both on screen and on the server.
 */
package com.cytalin.opsmanager.Task.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.TaskData;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private String ravi;
    private String asha;
    private String title;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ravi = Host.signIn("ravi@ops.test", "ravi123");
        asha = Host.signIn("asha@ops.test", "asha123");
        // nanoTime makes the title unique, so a row can be found by its title alone.
        title = "Chat task " + System.nanoTime();
    }

    private static List<String> messages(ChatActivity chat) {
        return TaskData.texts(chat.findViewById(R.id.chatRecyclerView), R.id.messageText);
    }

    /** Sends a reply and waits until the send button is back, after the server call and refresh. */
    private static void send(ChatActivity chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.remarkEditText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        // The send button becomes visible again once the reply has been handled. An empty reply
        // also gets here, so this wait ends for it too.
        Host.idleUntil(() -> chat.findViewById(R.id.sendButton).getVisibility() == View.VISIBLE);
    }

    /** The stand-in's logs of the task, as action_type:description. */
    private static List<String> logs(int taskId) {
        List<String> logs = new ArrayList<>();
        for (JsonElement e : Host.backend.logs()) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("task_id").getAsInt() == taskId) logs.add(l.get("action_type").getAsString() + ":" + l.get("description").getAsString());
        }
        return logs;
    }

    @Test
    public void assignerSeesRepliesAndSendsOneThatShowsAfterRefresh() throws Exception {
        // The task is due 90,000,000 ms ahead, which is 25 h.
        int id = TaskData.add(asha, title, System.currentTimeMillis() + 90_000_000L, "High", new ArrayList<>(), 2).get(0).get("id").getAsInt();
        TaskData.log(ravi, id, "Which branch?", "REPLY_ASSIGNEE");
        // This acceptance entry is not a chat message, so the chat below shows only the question.
        TaskData.log(ravi, id, "Accepted", "TASK_ACCEPTED");
        TaskData.load(asha);
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, TaskData.taskIntent(id)).setup().get();
        detail.findViewById(R.id.chatButton).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();

        assertEquals("Ravi Kumar", TaskData.text(chat.getWindow().getDecorView(), R.id.chatHeaderName));
        assertEquals(Arrays.asList("Which branch?"), messages(chat));
        send(chat, "North one");
        assertEquals(Arrays.asList("Which branch?", "North one"), messages(chat));
        // Two entries were logged before, so this reply is the third, at index 2. It is logged
        // with the assigner's reply type.
        assertEquals("REPLY_ASSIGNER:North one", logs(id).get(2));
    }

    @Test
    public void assigneeRepliesFromTheRowChatIconAsAssignee_emptyReplyNotSent() throws Exception {
        int id = TaskData.add(ravi, title, System.currentTimeMillis() + 90_000_000L, "Low", new ArrayList<>(), 1).get(0).get("id").getAsInt();
        TaskData.load(asha);
        ViewTasksActivity tasks = Robolectric.buildActivity(ViewTasksActivity.class,
                new Intent().putExtra("tasksType", "Pending Tasks")).setup().get();
        ((TabLayout) tasks.findViewById(R.id.view_tasks_tabs)).getTabAt(1).select();
        TaskData.row(tasks.findViewById(R.id.viewTaskListView), title).findViewById(R.id.chat_icon).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();

        // The empty reply is refused by toast. The single log entry checked at the end shows it
        // was never sent.
        send(chat, "");
        assertEquals("Please Enter Reply Message", ShadowToast.getTextOfLatestToast());
        send(chat, "Will do");
        assertEquals(Arrays.asList("Will do"), messages(chat));
        assertEquals(Arrays.asList("REPLY_ASSIGNEE:Will do"), logs(id));
    }
}
