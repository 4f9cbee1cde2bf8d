/*
 * Shows the reply messages of one task, passed in the intent, as a chat, and lets the user post
 * new replies. Messages are read from the local database through DBHandler, kept only when they
 * belong to this task and have a reply action type, sorted by their created_at text and handed to
 * ChatMessageAdapter. Sending shows the message in the list at once, posts it through
 * ApiHandler.addTaskLog, then on success resyncs logs through DataLoader.loadTaskLogsOnly and
 * rebuilds the list from the database. The manual refresh follows the same sync-then-reload path.
 * Both read the auth token from the "login_token" preferences.
 */
package com.cytalin.opsmanager.Task.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Adapters.ChatMessageAdapter;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Task.Models.TaskLogActionType;
import com.cytalin.opsmanager.Task.Models.TaskLogListModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {

    private TaskListModel task;
    private EditText replyEditText;
    private RecyclerView chatRecyclerView;
    private ImageView sendButton;
    private ProgressBar submitLoadingBtn;
    private TextView chatHeaderName;
    private ImageView refreshChatButton;
    /**
     * Stays 0 when no app_user row is found or its id fails to parse; getReplyActionType treats
     * any value of 0 or less as "no user" and falls back to a plain REPLY.
     */
    private int currentUserId = 0;
    private ChatMessageAdapter chatAdapter;
    private DBHandler dbHandler;
    private DataLoader dataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_chat);

        // Handle edge-to-edge insets
        View root = findViewById(R.id.main);
        // The bottom padding takes the larger of the system bar and keyboard insets, so the input
        // row sits above whichever is taller; with a 48px navigation bar and an 800px keyboard the
        // padding is 800, and once the keyboard closes it drops back to 48.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime()); // keyboard (bottom only)
            int bottom = Math.max(sys.bottom, ime.bottom);
            v.setPadding(sys.left, sys.top, sys.right, bottom);
            return insets;
        });

        // Get task object from intent
        if (getIntent() != null && getIntent().hasExtra("task")) {
            task = (TaskListModel) getIntent().getSerializableExtra("task");
        }

        // Every later step dereferences task, so the activity finishes and returns before any view
        // or database setup when the extra is missing or not a TaskListModel.
        if (task == null) {
            Toast.makeText(this, "No task data available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Order matters: the database must exist before loadCurrentUser, and currentUserId must be
        // loaded before setupRecycler and setupHeaderAndRefresh read it; loadMessages needs the
        // adapter, so it comes last.
        initializeViews();
        setupDatabase();
        loadCurrentUser();
        setupRecycler();
        setupChatFunctionality();
        setupHeaderAndRefresh();
        loadMessages();
    }

    private void initializeViews() {
        replyEditText = findViewById(R.id.remarkEditText);
        chatRecyclerView = findViewById(R.id.chatRecyclerView);
        sendButton = findViewById(R.id.sendButton);
        submitLoadingBtn = findViewById(R.id.form_submit_loading);
        chatHeaderName = findViewById(R.id.chatHeaderName);
        refreshChatButton = findViewById(R.id.refreshChatButton);
        
        // Set up back button
        ImageView backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(v -> onBackPressed());
        }
    }

    private void setupRecycler() {
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end anchors the list at the bottom, so the newest message (last after
        // sorting) sits next to the input box.
        lm.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(lm);
        // The adapter receives currentUserId as it is at this moment, so a later change to the
        // field does not reach the adapter.
        chatAdapter = new ChatMessageAdapter(currentUserId,task.from_user);
        chatRecyclerView.setAdapter(chatAdapter);
    }


    private void setupDatabase() {
        dbHandler = new DBHandler(this);
        dataLoader = new DataLoader(this, dbHandler);

    }

    private void loadCurrentUser() {
        Cursor cursor = null;

        try {
            // Only the first app_user row is read; a non-numeric id makes Integer.valueOf throw,
            // which the catch below logs, leaving currentUserId at 0.
            cursor = dbHandler.getDataFromTable("app_user", null);
            if (cursor != null && cursor.moveToFirst()) {
                currentUserId = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("id")));

            } else {
                Log.e("ChatActivity", "Cursor is null or empty");
            }
        } catch (Exception e){
            Log.e("ChatActivity User Retrieve","Error retrieving data from the database",e);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void setupHeaderAndRefresh() {
        // Set the other person's name in header
        if (task != null) {
            String otherName = null;
            // An assigner sees the assignee's name; anyone else, the assignee or a third user,
            // sees the assigner's name.
            if (currentUserId == task.from_user) {
                otherName = task.to_user_name;
            } else {
                otherName = task.from_user_name;
            }
            if (otherName != null && chatHeaderName != null) {
                chatHeaderName.setText(otherName);
            }
        }

        // Set up refresh button
        if (refreshChatButton != null) {
            // The refresh first pulls task logs into the local database and only then rebuilds the
            // list; runOnUiThread puts the view work on the main thread whatever thread the
            // callback arrives on, and the list is reloaded even when the sync failed.
            refreshChatButton.setOnClickListener(v -> {
                SharedPreferences sharedPreferences = getSharedPreferences("login_token", Context.MODE_PRIVATE);
                String token = sharedPreferences.getString("token", "");
                if (token != null && !token.isEmpty()) {
                    dataLoader.loadTaskLogsOnly(token, new DataLoader.LoadCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            runOnUiThread(() -> {
                                loadMessages();
                                Toast.makeText(ChatActivity.this, success ? "Chat refreshed" : "Refresh failed", Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                } else {
                    Toast.makeText(this, "No token available", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void setupChatFunctionality() {
        sendButton.setOnClickListener(v -> {
            try {
                String replyText = replyEditText.getText().toString();
                // Only a truly empty string is rejected; text of spaces alone is still sent.
                if (replyText.isEmpty()) {
                    Toast.makeText(this, "Please Enter Reply Message", Toast.LENGTH_LONG).show();
                    return;
                }
                // Swapping the send button for the spinner blocks a second send while this one is
                // in flight; each response path below restores the button.
                submitLoadingBtn.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
                TaskLogActionType actionType = getReplyActionType();

                SharedPreferences sharedPreferences = getSharedPreferences("login_token", Context.MODE_PRIVATE);
                String token = sharedPreferences.getString("token", "");
                
                // Optimistically add the message to UI immediately, stamped with the current time
                TaskLogListModel optimisticMessage = new TaskLogListModel(
                    task.id,
                    String.valueOf(System.currentTimeMillis()),
                    String.valueOf(System.currentTimeMillis()),
                    currentUserId,
                    null,
                    replyText,
                    actionType.getValue()
                );
                chatAdapter.addMessage(optimisticMessage);
                // With n items the last index is n - 1, e.g. 5 messages scroll to position 4.
                chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                replyEditText.setText("");

                ApiHandler.getInstance(this).addTaskLog(
                        String.valueOf(task.id),
                        replyText,
                        actionType.getValue(),
                        token,
                        new Callback<ApiResponse>() {
                            @Override
                            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    // Success - reload all messages from local storage
                                    dataLoader.loadTaskLogsOnly(token, new DataLoader.LoadCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            runOnUiThread(() -> {
                                                loadMessages();
                                                submitLoadingBtn.setVisibility(View.GONE);
                                                sendButton.setVisibility(View.VISIBLE);
                                            });
                                        }
                                    });
                                } else {
                                    // Retrofit on Android delivers onResponse on the main thread,
                                    // which is why views are touched here without runOnUiThread.
                                    submitLoadingBtn.setVisibility(View.GONE);
                                    sendButton.setVisibility(View.VISIBLE);
                                    Toast.makeText(ChatActivity.this, "Failed to send reply: " + (response.message() != null ? response.message() : "Unknown error"), Toast.LENGTH_LONG).show();
                                    loadMessages(); // Reload to remove optimistic message
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                                Log.e("Failure on File ", String.valueOf(throwable.getMessage()));
                                Toast.makeText(ChatActivity.this, "Error: " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                                submitLoadingBtn.setVisibility(View.GONE);
                                sendButton.setVisibility(View.VISIBLE);
                                // Reload messages to remove optimistic message
                                loadMessages();
                            }
                        }
                );
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("Catch Error", String.valueOf(e.getMessage()));
            }
        });
    }

    private void loadMessages() {
        ArrayList<TaskLogListModel> logList = new ArrayList<>();
        Cursor logCursor = dbHandler.getDataFromTable("task_logs", 200);
        try {
            // Rows are filtered in memory, so only rows for this task with a reply type reach the
            // list; all other rows are skipped.
            if (logCursor != null && logCursor.moveToFirst()) {
                do {
                    String message = logCursor.getString(logCursor.getColumnIndexOrThrow("description"));
                    String created_at = logCursor.getString(logCursor.getColumnIndexOrThrow("created_at"));
                    String updated_at = logCursor.getString(logCursor.getColumnIndexOrThrow("updated_at"));
                    String ac_type = logCursor.getString(logCursor.getColumnIndexOrThrow("action_type"));
                    int task_id = logCursor.getInt(logCursor.getColumnIndexOrThrow("task_id"));
                    int user_id = logCursor.getInt(logCursor.getColumnIndexOrThrow("user_id"));
                    TaskLogListModel taskLogList = new TaskLogListModel(task_id, created_at, updated_at, user_id, "null", message, ac_type);
                    if (task != null && task.id == task_id && isReplyActionType(ac_type)) {
                        logList.add(taskLogList);
                    }
                } while (logCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("LOG_LOOP_ERROR", e.getMessage());
        } finally {
            if (logCursor != null) logCursor.close();
        }

        try {
            // The comparison is on text, so it is chronological only when every created_at has the
            // same fixed-width layout; with mixed widths "9" sorts after "10". String.valueOf
            // turns a null into "null" instead of throwing, and if sorting fails anyway the list
            // keeps database order.
            Collections.sort(logList, (o1, o2) -> {
                String t1 = String.valueOf(o1.getCreated_at());
                String t2 = String.valueOf(o2.getCreated_at());
                return t1.compareTo(t2);
            });
        } catch (Exception ignored) {}

        // The list is rebuilt from scratch on every call, so it holds only what the database
        // returned.
        chatAdapter.setMessages(logList);
        chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
        Log.i("LOADED_MESSAGES", "Loaded " + logList.size() + " messages for task " + task.id);
    }


    private TaskLogActionType getReplyActionType() {
        // A missing task or an unloaded user (id 0 or less) falls back to the general type.
        if (task == null || currentUserId <= 0) {
            return TaskLogActionType.REPLY;
        }
        // The assigner check runs first, so a user who is both from_user and to_user replies as
        // REPLY_ASSIGNER.
        if (currentUserId == task.from_user) {
            // Reply as assigner
            return TaskLogActionType.REPLY_ASSIGNER;
        } else if (currentUserId == task.to_user) {
            // Reply as assignee
            return TaskLogActionType.REPLY_ASSIGNEE;
        } else {
            // Other users reply in general
            return TaskLogActionType.REPLY;
        }
    }

    private boolean isReplyActionType(String actionType) {
        if (actionType == null) return false;
        // Matching ignores case, so "reply_assignee" and "Reply" both count as replies.
        String t = actionType.toUpperCase();
        return t.equals("REPLY_ASSIGNER") || t.equals("REPLY_ASSIGNEE") || t.equals("REPLY");
    }

    /**
     * Turns a stored timestamp into "dd-MM-yyyy HH:mm:ss". It tries epoch digits first, then the
     * strict SQL layout, then a list of ISO-style patterns, and returns "—" for null, blank,
     * "null", "N/A" or any text that none of them can parse.
     */
    private String formatTimestamp(String timestamp) {
        if (timestamp == null) return "—";
        
        try {
            String ts = timestamp.trim();
            if (ts.isEmpty() || ts.equalsIgnoreCase("null") || ts.equalsIgnoreCase("N/A")) {
                return "—";
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            Date date = null;

            // epoch seconds or millis
            try {
                // Ten digits are read as seconds and scaled to milliseconds; 11 to 13 digits are
                // used as milliseconds unchanged, so a 12-digit value is taken as it stands.
                if (ts.matches("^\\d{10,13}$")) {
                    long epochMs = Long.parseLong(ts);
                    if (ts.length() == 10) epochMs = epochMs * 1000L;
                    date = new Date(epochMs);
                }
            } catch (Exception e) {
                // Ignore parsing errors
            }

            // strict SQL datetime
            if (date == null && ts.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$")) {
                try {
                    SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them into the next year.
                    in.setLenient(false);
                    date = in.parse(ts);
                } catch (Exception e) {
                    // Ignore parsing errors
                }
            }

            // attempt ISO and others
            if (date == null) {
                // Patterns are tried in order and the first that parses wins. parse reads only a
                // leading part of the text, so the final date-only pattern also accepts any string
                // that starts with a date, giving midnight of that day.
                String[] fmts = {
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd"
                };
                for (String f : fmts) {
                    try {
                        SimpleDateFormat in = new SimpleDateFormat(f, Locale.getDefault());
                        in.setLenient(false);
                        date = in.parse(ts);
                        if (date != null) break;
                    } catch (Exception e) {
                        // Ignore parsing errors
                    }
                }
            }

            // Output uses the device's default locale and time zone, via sdf built above.
            if (date == null) return "—";
            return sdf.format(date);
        } catch (Exception e) {
            Log.e("ChatActivity", "Error formatting timestamp", e);
            return "—";
        }
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the first open loads messages twice; the
        // null check keeps it from touching a task or database that onCreate never set up.
        super.onResume();
        // Refresh messages if we're coming back to this activity
        if (task != null) {
            loadMessages();
        }
    }
}
