/*
 * Shows one task's details: onCreate takes a TaskListModel from the "task" intent extra and swaps
 * it for the task_lists row with the same task_id when one exists. It then fills the text fields
 * and picks a link from the task or from its task_logs rows. It builds tappable attachment
 * thumbnails and starts a countdown to deadline_time. The timeline is always rebuilt by
 * loadTimelineFromLocalDatabase: it first fills the taskLogs field from task_logs, then turns it
 * into a new adapter. onResume, the buttons and the refresh after a new entry is posted all call
 * it. A new entry goes to the API first, then DataLoader re-syncs local tables before the timeline
 * is rebuilt.
 */
package com.cytalin.opsmanager.Task.Activities;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Notification_n_Alarm.AlarmReciever;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Dialogs.TimelineEntryDialog;
import com.cytalin.opsmanager.Task.Models.TaskListModel;
import com.cytalin.opsmanager.Task.Models.TaskLogActionType;
import com.cytalin.opsmanager.Task.Models.TaskLogListModel;
import com.cytalin.opsmanager.Timeline.TimelineAdapter;
import com.cytalin.opsmanager.Timeline.TimelineItem;
import com.cytalin.opsmanager.Utils.ImageViewerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskDetailActivity extends AppCompatActivity {


    /**
     * Set in onCreate from the id column of the first app_user row; stays 0 when that table is
     * empty or the value is not an integer.
     */
    public  int currentUserId = 0;

    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    /**
     * Replaced by a fresh list on every rebuild, and a new TimelineAdapter is built around it each
     * time, so nothing relies on notify calls on an old adapter.
     */
    private List<TimelineItem> timelineList;
    /**
     * Null when the intent has no "task" extra; onResume, the timeline loaders and
     * addTimelineEntry check for that before using it.
     */
    private TaskListModel task;
    public AlarmReciever alarmReciever;
    public AlarmManager alarmManager;
    public ImageView imgView;
    private ImageView addTimelineButton;
    private static final String ARG_TASK = "task";

    /**
     * Written only by loadTaskLogsFromLocalDatabase and read by updateTimelineDisplay, so the
     * loader has to run first for the display to be current.
     */
    private List<TaskLogListModel> taskLogs; // Store task logs from local DB
    private DataLoader dataLoader;
    private DBHandler dbHandler;

    public String token;
    public ProgressBar loadingBtn;

    private static final int STORAGE_PERMISSION_CODE = 100;
    /**
     * Used only for the single app_user lookup in onCreate and closed in its finally block.
     */
    private Cursor taskCursor;

    private TaskLogListModel[] logs;
    LinearLayout attachmentListLayout;
    /**
     * Kept in a field so onDestroy can cancel it; a running timer would otherwise keep calling
     * setText on this screen's view after the activity is gone.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so on first open the timeline is read from the
        // database twice; later returns to the screen pick up logs written while it was hidden.
        super.onResume();

        // Refresh timeline from local database when the activity becomes visible
        if (task != null) {
            loadTimelineFromLocalDatabase();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancel before super.onDestroy so no further onTick reaches the destroyed views.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_detail);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = getIntent();

        // The key matches ARG_TASK; without this extra, task stays null and the whole details
        // block below is skipped.
        if(intent != null && intent.hasExtra("task")){
            task = (TaskListModel) intent.getSerializableExtra("task");
        }

        TextView titleTextView = findViewById(R.id.taskTitle);
        ImageView backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            // Delegates to the normal back handling, so tapping the arrow behaves like the system
            // back button.
            backButton.setOnClickListener(v -> onBackPressed());
        }
        TextView descField = findViewById(R.id.taskDescription);
        TextView deadlineField = findViewById(R.id.taskDeadline);
        TextView timeLefField = findViewById(R.id.time_left);
        TextView metaField = findViewById(R.id.taskMeta);
        TextView usersField = findViewById(R.id.taskUsers);
        TextView linkField = findViewById(R.id.taskLink);

        // Ensure the link field is visible
        linkField.setVisibility(View.VISIBLE);


        TextView attachmentInfo = findViewById(R.id.attachment_info);


        dbHandler = new DBHandler(this);

        ScrollView scrollView;
        scrollView = findViewById(R.id.detailsPageScroller);

        dataLoader = new DataLoader(this, dbHandler);
        recyclerView = findViewById(R.id.timelineRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        addTimelineButton = findViewById(R.id.addTimelineButton);
        addTimelineButton.setVisibility(View.VISIBLE);
        if (addTimelineButton != null) {
            addTimelineButton.setOnClickListener(v -> {
                // Opens the entry dialog; its callback goes to addTimelineEntry, which posts to
                // the API before the timeline changes.
                showTimelineEntryDialog();
            });
        }

        // Long-click on the add button refreshes the timeline from the local database
        if (addTimelineButton != null) {
            // Returning true consumes the long press, so the plain click handler above does not
            // also open the dialog.
            addTimelineButton.setOnLongClickListener(v -> {
                loadTimelineFromLocalDatabase();
                Toast.makeText(this, "Timeline refreshed", Toast.LENGTH_SHORT).show();
                return true;
            });
        }

        // Add refresh timeline button functionality
        ImageView refreshTimelineButton = findViewById(R.id.refreshTimelineButton);
        if (refreshTimelineButton != null) {
            refreshTimelineButton.setOnClickListener(v -> {
                // Get token for data loading
                String token = getSharedPreferences("login_token", MODE_PRIVATE)
                    .getString("token", "");

                // The token is read at click time, not cached, so a login that happened after the
                // screen opened is used; an empty token only shows a toast and skips the server
                // call.
                if (!token.isEmpty()) {


                    // Reload tasks from the server, then refresh timeline from local database
                    // once the task logs are stored.
                    dataLoader.loadTasks(token, success -> {
                        // Runs from the loadTasks callback once the server data has been stored,
                        // so the local read sees the refreshed task_logs rows.
                        loadTimelineFromLocalDatabase();
                        Toast.makeText(this, "Timeline refreshed from server", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    Toast.makeText(this, "No token available", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Add chat button functionality
        ImageView chatButton = findViewById(R.id.chatButton);
        if (chatButton != null) {
            chatButton.setOnClickListener(v -> {
                // Open the chat screen for this task
                Intent chatIntent = new Intent(this, ChatActivity.class);
                // The lambda reads the task field when tapped, so the chat screen gets the
                // database copy if onCreate replaced the deserialized one.
                chatIntent.putExtra("task", task);
                startActivity(chatIntent);
            });
        }
        // This empty adapter is only a starting state; loadTimelineFromLocalDatabase just below
        // swaps in its own list and adapter.
        timelineList = new ArrayList<>();
        adapter = new TimelineAdapter(timelineList);
        recyclerView.setAdapter(adapter);



        // Debug: Check database structure
        debugDatabaseStructure();

        // Load timeline from local database instead of sample data
        loadTimelineFromLocalDatabase();

        try {

            // Only the first row of app_user is read, taking the name and id of the current user
            // from it.
            taskCursor = dbHandler.getDataFromTable("app_user", null);


            if (taskCursor != null && taskCursor.moveToFirst()) {
                Log.e("DBhandler", String.valueOf( taskCursor.getCount()));

                String userName = taskCursor.getString(taskCursor.getColumnIndexOrThrow("name"));
                // The id is stored as text and converted; a non-numeric value throws, is caught
                // below, and leaves currentUserId at 0.
                currentUserId = Integer.valueOf(taskCursor.getString(taskCursor.getColumnIndexOrThrow("id")));

            } else {
                Log.e("DBhandler", "Cursor is null or empty");
            }
        } catch (Exception e) {
            Log.e("HomeActivity User Retrieve", "Error retrieving data from the database", e); // Log error with LogCat
        } finally {
            // The finally block closes the cursor on both the success path and the exception path.
            if (taskCursor != null) {
                taskCursor.close();
            }
        }

        List<TaskLogListModel> taskLogs = new ArrayList<>();



        if (task != null) {
            // Debug: Log the current task data
            Log.d("MYPA_DIAGNOSTIC", "=== TASK DEBUG INFO ===");
            Log.d("MYPA_DIAGNOSTIC", "Task ID: " + task.id);
            Log.d("MYPA_DIAGNOSTIC", "Task Title: " + task.title);
            Log.d("MYPA_DIAGNOSTIC", "Original link_if_any: " + task.link_if_any);
            Log.d("MYPA_DIAGNOSTIC", "Original given_deadline: " + task.given_deadline);
            Log.d("MYPA_DIAGNOSTIC", "=======================");
            
            // Try to restore complete task object from database using task ID
            TaskListModel completeTask = getCompleteTaskFromDatabase(task.id);
            // The lookup matches the task_lists task_id column; when a row is found, every later
            // step, including the chat intent and the countdown, uses that row's fields.
            if (completeTask != null) {
                Log.d("MYPA_DIAGNOSTIC", "✅ Replacing task with complete data from DB");
                Log.d("MYPA_DIAGNOSTIC", "Complete task link_if_any: '" + completeTask.link_if_any + "'");
                Log.d("MYPA_DIAGNOSTIC", "Complete task given_deadline: '" + completeTask.given_deadline + "'");
                task = completeTask; // Replace the deserialized task with complete one
                Log.d("MYPA_DIAGNOSTIC", "✅ Task object updated with DB data");
            } else {
                Log.d("MYPA_DIAGNOSTIC", "❌ No complete task found in DB, using original task data");
                Log.d("MYPA_DIAGNOSTIC", "This means task ID " + task.id + " doesn't exist in task_lists table");
            }
            titleTextView.setText(task.title );
            descField.setText(task.description);
            // A null deadline_time shows "N/A" here, and startCountdownTimer below then shows its
            // own "No deadline set".
            deadlineField.setText("Reporting Time: " + (task.getDeadline_time() == null ? "N/A" : task.getDeadline_time()));
            metaField.setText("Created At: " + (task.created_at == null ? "N/A" : task.created_at));

            usersField.setText("Assigned By: " + (task.from_user_name));

            // Link handling with comprehensive fallback to task logs
            Log.d("MYPA_DIAGNOSTIC", "=== LINK DISPLAY DEBUG ===");
            Log.d("MYPA_DIAGNOSTIC", "Task ID: " + task.id);
            Log.d("MYPA_DIAGNOSTIC", "Task link_if_any: '" + task.link_if_any + "'");
            Log.d("MYPA_DIAGNOSTIC", "Task given_deadline: '" + task.given_deadline + "'");
            Log.d("MYPA_DIAGNOSTIC", "Link length: " + (task.link_if_any != null ? task.link_if_any.length() : "null"));
            Log.d("MYPA_DIAGNOSTIC", "Link equals '2 hours': " + ("2 hours".equals(task.link_if_any)));
            Log.d("MYPA_DIAGNOSTIC", "Link equals 'NULL': " + ("NULL".equals(task.link_if_any)));
            Log.d("MYPA_DIAGNOSTIC", "Link is empty: " + (task.link_if_any != null ? task.link_if_any.trim().isEmpty() : "null"));
            Log.d("MYPA_DIAGNOSTIC", "==========================");
            
            // A link counts only when it is non-null, not blank and not one of the literal strings
            // "2 hours" or "NULL"; anything else falls through to the task_logs search.
            if (task.link_if_any != null && !task.link_if_any.trim().isEmpty() &&
                !task.link_if_any.equals("2 hours") && !task.link_if_any.equals("NULL")) {
                // Valid link found in main task data
                linkField.setText("Link: " + task.link_if_any);
                // Both clickable and visible are set again here because the fallback branch below
                // may hide the field.
                linkField.setClickable(true);
                linkField.setVisibility(View.VISIBLE);
                linkField.setOnClickListener(v -> {
                    try {
                        // Uri.parse does not check the string; a value with no app able to open it
                        // throws when started, and the catch turns that into a toast instead of a
                        // crash.
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(task.link_if_any));
                        startActivity(linkIntent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Invalid link: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d("MYPA_DIAGNOSTIC", "✅ Displaying link from main task: " + task.link_if_any);
            } else {
                Log.d("MYPA_DIAGNOSTIC", "❌ Main task link invalid, checking task logs...");
                // First try to get link from task logs
                String linkFromLogs = getLinkFromTaskLogs();
                // getLinkFromTaskLogs already drops "2 hours", "NULL", "No link" and blank values,
                // so the check below repeats most of that filter on its result.
                Log.d("MYPA_DIAGNOSTIC", "Link from task logs: '" + linkFromLogs + "'");
                if (linkFromLogs != null && !linkFromLogs.trim().isEmpty() && 
                    !linkFromLogs.equals("2 hours") && !linkFromLogs.equals("NULL")) {
                    // Valid link found in task logs
                    linkField.setText("Link: " + linkFromLogs);
                    linkField.setClickable(true);
                    linkField.setVisibility(View.VISIBLE);
                    linkField.setOnClickListener(v -> {
                        try {
                            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkFromLogs));
                            startActivity(linkIntent);
                        } catch (Exception e) {
                            Toast.makeText(this, "Invalid link: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.d("MYPA_DIAGNOSTIC", " Displaying link from task logs: " + linkFromLogs);
                } else {
                    // No valid link found in either source
                    linkField.setText("No link provided");
                    linkField.setClickable(false);
                    // GONE also removes the field's space from the layout, overriding the VISIBLE
                    // set at the start of onCreate.
                    linkField.setVisibility(View.GONE);
                    Log.d("MYPA_DIAGNOSTIC", " No valid link found in main task or task logs");
                }
            }

            // Handle attachments count
            String fileLinks = task.getFile_links();
            // Blank or null file_links shows zero attachments.
            if (fileLinks != null && !fileLinks.trim().isEmpty()) {
                // Count the number of file links (assuming comma-separated or similar format)
                int attachmentCount = 1;
                // The count is the number of comma-separated pieces: "a,b,c" gives 3, a value
                // without commas gives 1, and "a,b," gives 2 because split drops trailing empty
                // pieces.
                if (fileLinks.contains(",")) {
                    attachmentCount = fileLinks.split(",").length;
                }
                attachmentInfo.setText(String.format("Attachments (%s)", attachmentCount));
            } else {
                attachmentInfo.setText("Attachments (0)");
            }

            // The countdown starts only when a task was passed in, after any swap to the database
            // copy, so it uses the stored deadline_time.
            String deadline = task.getDeadline_time();

            startCountdownTimer(deadline, timeLefField);


        }

        attachmentListLayout = findViewById(R.id.attachment_list);

        // Thumbnails are built only when file_links contains "http" somewhere; the pieces are
        // split on commas without trimming, so a space after a comma stays part of the next link.
        if(task != null && checkIsLink(task.file_links)){
            String[] links = getLinks(task.file_links);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            Log.d("Links in array", Arrays.toString(links));

            ArrayList<String> imageUrls = new ArrayList<>();
            
            // Each piece becomes one thumbnail in a single vertical container that is added once
            // after the loop.
            for(int i = 0; i<links.length; i++){
                String link = links[i];
                Log.d("Link", link);

                // This local view shadows the public imgView field; each link gets its own new
                // view and the field is left untouched.
                ImageView imgView = new ImageView(this);

                // Both sizes are raw pixels, so the thumbnail's physical size changes with screen
                // density.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        400, // width in pixels or use dp
                        300  // height in pixels or use dp
                );
                params.setMargins(0, 0, 0, 16); // left, top, right, bottom margins
                imgView.setLayoutParams(params);

                String imLink;

                // .mp4 and .pdf links get a fixed remote icon instead of the file itself; any
                // other link is handed to Glide directly, with the attachment drawable shown as
                // placeholder while loading or if the load fails.
                if (link.endsWith(".mp4")) {
                    imLink = "https://cdn-icons-png.flaticon.com/512/10260/10260929.png";
                } else if (link.endsWith(".pdf")) {
                    imLink = "https://cdn-icons-png.flaticon.com/128/136/136522.png";
                } else {
                    imLink = link;
                }

                // Only these four extensions enter the gallery list, and the check is
                // case-sensitive, so "photo.JPG" is treated like any other file and is not added.
                if(link.endsWith(".png") || link.endsWith(".jpg") || link.endsWith(".jpeg") || link.endsWith(".webp"))
                    imageUrls.add(link);

                Log.d("ImageLink", imLink);
                Glide.with(this).load(imLink).placeholder(R.drawable.ic_attachment_icon).into(imgView);

                // imageUrls is shared by all thumbnails' click handlers; by the time any tap
                // happens the loop has finished, so each handler sees the full gallery list.
                imgView.setOnClickListener(v -> {

                    // Every tap goes through the download path first, including image taps, which
                    // then also open the viewer; a file already in the target folder only gives
                    // the "already downloaded" toast.
                    requestStoragePermission(link, task.from_user_name, task.title);
                    if(!(link.endsWith(".png") || link.endsWith(".jpg") || link.endsWith(".jpeg") || link.endsWith(".webp"))){
                        Toast.makeText(this, "Downloading Please wait", Toast.LENGTH_LONG).show();
                    } else {
                        Intent viewerIntent = new Intent(this, ImageViewerActivity.class);

                        viewerIntent.putStringArrayListExtra("image_urls", imageUrls);

                        // Calculate the correct start index
                        int startIndex = Collections.indexOfSubList(imageUrls, Collections.singletonList(link));
                        // indexOfSubList with a one-element list behaves like indexOf, so for
                        // imageUrls [a.png, b.jpg] a tap on b.jpg starts at 1; duplicates resolve
                        // to the first copy, and 0 keeps the index in range.
                        if (startIndex < 0) startIndex = 0; // fallback if not found
                        viewerIntent.putExtra("start_index", startIndex);

                        startActivity(viewerIntent);
                    }
                });

                // The order of views follows the order of links in file_links.
                linearLayout.addView(imgView); // Add image to layout

            }

            // Add the layout to your attachment container
            attachmentListLayout.addView(linearLayout);

        }
    }

    /**
     * Schedules one broadcast to AlarmReciever twenty seconds after now on the elapsed-realtime
     * clock, carrying the title as TASK_TITLE; errors go to a toast and, when given, to errorText.
     */
    private void setAlarm(String taskTitle, TextView errorText) {
        // Request code 0 with FLAG_UPDATE_CURRENT resolves every call to the same PendingIntent,
        // so a second call updates the title extra and replaces the earlier alarm instead of
        // adding one.
        try {
            // Create intent for the alarm receiver
            Intent alarmIntent = new Intent(this, AlarmReciever.class);

            // Optionally pass task information to the receiver
            alarmIntent.putExtra("TASK_TITLE", taskTitle);

            // Create PendingIntent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // Set the alarm to trigger after 20 seconds, even if the device is in Doze mode
                    long triggerAtMillis = SystemClock.elapsedRealtime() + 20 * 1000;  // 20 seconds from now

                    // The exact, allow-while-idle form with ELAPSED_REALTIME_WAKEUP fires at the
                    // set uptime even when the device is idle, and is not moved by changes to the
                    // wall clock.
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,  // Use ELAPSED_REALTIME_WAKEUP to wake the device if it's asleep
                            triggerAtMillis,               // The time to trigger the alarm (20 seconds from now)
                            pendingIntent                  // The PendingIntent that will be triggered
                    );

                    // Show a toast to confirm that the alarm is set
                    Toast.makeText(this, SystemClock.elapsedRealtime()+ "Alarm set for task: " + triggerAtMillis+taskTitle, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            // Any exception while scheduling ends here, so the method never throws to its caller.
            Toast.makeText(this, "Error setting alarm: " + e.getMessage(), Toast.LENGTH_SHORT).show();

            if (errorText != null) {
                errorText.setText(e.getMessage());
            }
        }
    }

    public boolean checkIsLink(String link){
        return link != null && link.contains("http");
    }

    /**
     * Splits on commas only; a null argument would throw, which is why onCreate calls checkIsLink
     * first.
     */
    public String[] getLinks(String links){
        return links.split(",");
    }

    /**
     * Saves the file to Downloads/acepa/<userFolder>/<title>__<fileName> through the system
     * DownloadManager, unless that exact file is already there; every failure becomes a log line
     * and a toast.
     */
    private void downloadFile(String fileUrl, String userName, String taskTitle) {
        // A null userName throws on replaceAll and lands in the catch below, giving a "Download
        // failed" toast.
        try {
            // Clean username for directory name (remove special chars)
            String userFolder = userName.replaceAll("[^a-zA-Z0-9]", "_");

            // Get original filename
            String fileName = Uri.parse(fileUrl).getLastPathSegment();
            // getLastPathSegment ignores the query, so ".../files/report.pdf?x=1" yields
            // "report.pdf"; when there is no segment, a time-based name is used, which never
            // matches an existing file, so each tap enqueues a new download.
            if (fileName == null || fileName.isEmpty()) {
                fileName = "file_" + System.currentTimeMillis();
            }
            // Slashes and backslashes become underscores so the name stays one path segment; user
            // names are reduced further, e.g. "ops team!" becomes "ops_team_".
            fileName = fileName.replaceAll("[/\\\\]", "_");

            // Keep the task title within a single path segment
            String titlePart = String.valueOf(taskTitle).replaceAll("[/\\\\]", "_");

            // Check if file already exists
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // These three File objects must produce the same relative path as the request built
            // below; if either side changes, the "already downloaded" check stops matching.
            File acepaDir = new File(downloadsDir, "acepa");
            File userDir = new File(acepaDir, userFolder);
            // String.valueOf turns a null title into the text "null", so such files are checked
            // and saved as "null__<fileName>".
            File existingFile = new File(userDir, titlePart + "__" + fileName);

            // This returns early when Downloads/acepa/<userFolder>/<title>__<fileName> already
            // exists; nothing is enqueued then.
            if (userDir.exists() && existingFile.exists()) {
                // Returning here means no request is enqueued at all for an existing file.
                Toast.makeText(this, "File already downloaded", Toast.LENGTH_SHORT).show();
                return;
            }

            // Create download request
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            "acepa/" + userFolder + "/" + titlePart+"__"+fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setTitle("Downloading " + fileName);

            // Enqueue download
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // When the download service is unavailable, nothing is enqueued and no toast is shown.
            if (manager != null) {
                manager.enqueue(request);
                Toast.makeText(this, "Download started in acepa/" + userFolder,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("Download Error", "Error: " + e.getMessage());
            Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Goes straight to downloadFile; no permission is requested or checked in this method.
     */
    private void requestStoragePermission(String link, String createdBy, String taskTitle) {
        downloadFile(link, createdBy, taskTitle);
    }


    /**
     * Reads deadlineTime as "yyyy-MM-dd HH:mm:ss" in the device time zone and, when it is still
     * ahead, updates the view once a second until it is reached.
     */
    public void startCountdownTimer(String deadlineTime, TextView timeleftfield){

        // Null or empty input leaves the view with "No deadline set" and starts no timer.
        if (deadlineTime == null || deadlineTime.isEmpty()) {

            timeleftfield.setText("No deadline set");
            return;
        }

        try {
            // Setup date parser for the deadline_time string format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // A string in another layout throws ParseException, which the catch at the end turns
            // into "Error parsing deadline"; the parser is left lenient, so out-of-range fields
            // roll over instead of failing.
            Date deadlineDate = dateFormat.parse(deadlineTime);

            if (deadlineDate == null) {
                timeleftfield.setText("Invalid date format");
                return;
            }

            // Calculate time difference in milliseconds
            long deadlineMillis = deadlineDate.getTime();
            long currentMillis = System.currentTimeMillis();
            // Both values are epoch milliseconds, so the difference does not depend on time zone
            // once the string has been parsed.
            long timeLeftMillis = deadlineMillis - currentMillis;

            // Zero or a negative difference counts as passed, so no timer is created for a
            // deadline that is exactly now.
            if (timeLeftMillis > 0) {
                // Create the CountDownTimer
                countDownTimer = new CountDownTimer(timeLeftMillis, 1000) {
                    // The timer is stored in the field so onDestroy can stop it; only onCreate
                    // calls this method, so no earlier timer is overwritten.
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Calculate days, hours, minutes, seconds
                        long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                        // Each unit is taken from the total and reduced by the next larger unit:
                        // 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second, shown as "1
                        // day 01:01:01".
                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24;
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;

                        // Format the time remaining
                        String timeLeft = String.format(Locale.getDefault(),
                                "%d day %02d:%02d:%02d", days, hours, minutes, seconds);

                        // Days are not padded and always use the word "day", so three days show as
                        // "3 day 04:05:06".
                        timeleftfield.setText("Time Left: " + timeLeft);
                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs once the full duration has passed, after the last tick, so
                        // the text ends at zero rather than at one second.
                        timeleftfield.setText("Time Left: 00:00:00");
                    }
                }.start();
            } else {
                // The text color changes only here, so a passed deadline is shown in the secondary
                // color.
                timeleftfield.setText("Deadline Passed");
                timeleftfield.setTextColor(getResources().getColor(R.color.secondryColor));
            }
        } catch (Exception e) {
            timeleftfield.setText("Error parsing deadline");
        }
    }

    /**
     * Replaces the list and adapter with four fixed sample entries instead of database rows;
     * anything that later calls loadTimelineFromLocalDatabase replaces them again.
     */
    private void loadTimelineData() {
        // Sample timeline data
        timelineList = new ArrayList<>();
        timelineList.add(new TimelineItem("Task CreatedCreatedCreatedCreatedCreatedCreatedCreatedCreatedCreated","12:30 PM, Jan 1, 2024"));
        timelineList.add(new TimelineItem("Assigned to User", "1:00 PM, Jan 1, 2024"));
        timelineList.add(new TimelineItem("Task In Progress", "3:45 PM, Jan 2, 2024"));
        timelineList.add(new TimelineItem("Task Completed", "5:00 PM, Jan 3, 2024"));

        adapter = new TimelineAdapter(timelineList);
        recyclerView.setAdapter(adapter);
    }

    private void showDatabaseInfo() {
        try {
            // Counts, among the rows in the cursor returned for task_logs with argument 100, those
            // whose task_id equals the current task's id, and reports both totals in a toast and
            // the log.
            Cursor logsCursor = dbHandler.getDataFromTable("task_logs", 100);
            if (logsCursor != null) {
                int totalLogs = logsCursor.getCount();
                int currentTaskLogs = 0;

                if (logsCursor.moveToFirst()) {
                    do {
                        try {
                            int taskId = logsCursor.getInt(logsCursor.getColumnIndexOrThrow("task_id"));
                            // With task null, this line throws inside the per-row catch, so each
                            // row is skipped and the current-task count stays 0 instead of
                            // crashing.
                            if (taskId == task.id) {
                                currentTaskLogs++;
                            }
                        } catch (Exception e) {
                            // Skip this record
                        }
                    } while (logsCursor.moveToNext());
                }
                logsCursor.close();

                String message = "Total logs: " + totalLogs + ", Current task: " + currentTaskLogs;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                Log.d("MYPA_DIAGNOSTIC", message);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Debug method to check database structure and content
     */
    private void debugDatabaseStructure() {
        // Writes only to the log: the column names and row counts of task_logs and task_lists,
        // plus up to five task_lists ids; any failure is logged and does not stop onCreate.
        try {
            // Check task_logs table
            Cursor logsCursor = dbHandler.getDataFromTable("task_logs", 1);
            // The one-row cursor is used only to read the column names; the row count comes from a
            // second cursor opened with 1000.
            if (logsCursor != null && logsCursor.moveToFirst()) {
                String[] columns = logsCursor.getColumnNames();
                Log.d("MYPA_DIAGNOSTIC", "task_logs table columns: " + Arrays.toString(columns));

                // Count total records in task_logs
                Cursor countCursor = dbHandler.getDataFromTable("task_logs", 1000);
                if (countCursor != null) {
                    Log.d("MYPA_DIAGNOSTIC", "Total task_logs records: " + countCursor.getCount());
                    countCursor.close();
                }
                logsCursor.close();
            } else {
                // The empty-table branch also closes the cursor, since moveToFirst failing does
                // not mean the cursor is null.
                if (logsCursor != null) logsCursor.close();
                Log.d("MYPA_DIAGNOSTIC", "task_logs table is empty or doesn't exist");
            }

            // Check task_lists table and sample IDs
            Cursor tasksCursor = dbHandler.getDataFromTable("task_lists", 1);
            if (tasksCursor != null && tasksCursor.moveToFirst()) {
                String[] columns = tasksCursor.getColumnNames();
                Log.d("MYPA_DIAGNOSTIC", "task_lists table columns: " + Arrays.toString(columns));

                // Show some sample task IDs
                Cursor sampleCursor = dbHandler.getDataFromTable("task_lists", 1000);
                if (sampleCursor != null) {
                    Log.d("MYPA_DIAGNOSTIC", "Total task_lists records: " + sampleCursor.getCount());

                    // Get first 5 task IDs for reference
                    if (sampleCursor.moveToFirst()) {
                        // The built string keeps a trailing ", " after the last id; it is only
                        // written to the log.
                        StringBuilder sampleIds = new StringBuilder("Sample task IDs: ");
                        int count = 0;
                        do {
                            try {
                                int taskId = sampleCursor.getInt(sampleCursor.getColumnIndexOrThrow("id"));
                                sampleIds.append(taskId).append(", ");
                                count++;
                                // break leaves the do-while straight away, so at most five ids are
                                // collected even when more rows exist.
                                if (count >= 5) break;
                            } catch (Exception e) {
                                // Skip this record
                            }
                        } while (sampleCursor.moveToNext());
                        Log.d("MYPA_DIAGNOSTIC", sampleIds.toString());
                    }
                    sampleCursor.close();
                }
                tasksCursor.close();
            } else {
                if (tasksCursor != null) tasksCursor.close();
                Log.d("MYPA_DIAGNOSTIC", "task_lists table is empty or doesn't exist");
            }

        } catch (Exception e) {
            Log.e("TaskDetailFragment", "Error checking database structure", e);
        }
    }

    /**
     * Fetch task logs from local database for the current task
     */
    private void loadTaskLogsFromLocalDatabase() {
        // Without a task there is nothing to filter on, and the field keeps whatever it held
        // before.
        if (task == null) {
            return;
        }
        
        // A new list on each call keeps repeated refreshes from adding the same rows twice.
        taskLogs = new ArrayList<>();
        Cursor cursor = null;
        
        try {
            // Query task logs for this specific task from local database
            Log.d("MYPA_DIAGNOSTIC", "Querying task_logs table for task ID: " + task.id);
            // Filtering by task happens in Java: every row of the returned cursor is read and its
            // task_id compared with the current task's id.
            cursor = dbHandler.getDataFromTable("task_logs", 1000);
            Log.d("MYPA_DIAGNOSTIC", "Total cursor count: " + (cursor != null ? cursor.getCount() : "null"));
            
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        // Log available columns for debugging
                        if (taskLogs.isEmpty()) {
                            // The column list is logged only while no row has matched yet, so it
                            // can be written many times before the first match and not after.
                            String[] columnNames = cursor.getColumnNames();
                            Log.d("MYPA_DIAGNOSTIC", "Available columns: " + Arrays.toString(columnNames));
                        }
                        
                        // A missing column throws here; the per-row catch skips that row and keeps
                        // scanning the rest.
                        int taskId = cursor.getInt(cursor.getColumnIndexOrThrow("task_id"));
                        Log.d("MYPA_DIAGNOSTIC", "Processing record with task_id: " + taskId + " (looking for: " + task.id + ")");
                        
                        if (taskId == task.id) {
                            String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                            String createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
                            String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
                            String actionType = cursor.getString(cursor.getColumnIndexOrThrow("action_type"));
                            int userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                            String linkIfAny = cursor.getString(cursor.getColumnIndexOrThrow("link_if_any"));
                            
                            // Use TaskLogListModel to create the log object
                            TaskLogListModel log = new TaskLogListModel(taskId, createdAt, updatedAt, userId, linkIfAny, description, actionType);
                            // The constructor order is taskId, createdAt, updatedAt, userId, link,
                            // description, actionType; swapping arguments would put values into
                            // the wrong fields without any error.
                            taskLogs.add(log);

                            Log.d("MYPA_DIAGNOSTIC", "Added log: " + description + " (action_type: " + actionType + ") for task: " + taskId);
                        }
                    } catch (Exception e) {
                        Log.e("TaskDetailFragment", "Error processing individual log record", e);
                        // Continue with next record
                    }
                } while (cursor.moveToNext());
            }
            
            Log.d("MYPA_DIAGNOSTIC", "Loaded " + taskLogs.size() + " logs for task " + task.id);
            
            // Sort logs by timestamp (oldest first)
            if (!taskLogs.isEmpty()) {
                // Sorts oldest first by updated_at, or by created_at when updated_at is blank;
                // Collections.sort is stable, so entries with equal keys keep their cursor order.
                Collections.sort(taskLogs, new Comparator<TaskLogListModel>() {
                    @Override
                    public int compare(TaskLogListModel log1, TaskLogListModel log2) {
                        try {
                            // Only null or blank updated_at falls back; a value such as "null" is
                            // still used and compared as text.
                            String date1 = log1.getUpdated_at() != null && !log1.getUpdated_at().trim().isEmpty() ? log1.getUpdated_at() : log1.getCreated_at();
                            String date2 = log2.getUpdated_at() != null && !log2.getUpdated_at().trim().isEmpty() ? log2.getUpdated_at() : log2.getCreated_at();
                            
                            // Simple string comparison for dates
                            if (date1 == null && date2 == null) return 0;
                            // Entries with no date at all sort before every dated entry.
                            if (date1 == null) return -1;
                            if (date2 == null) return 1;
                            
                            // Plain string order matches time order only when every value uses the
                            // same zero-padded layout such as "yyyy-MM-dd HH:mm:ss"; a mix of
                            // layouts sorts by character, not by time.
                            return date1.compareTo(date2);
                        } catch (Exception e) {
                            // If comparison fails, maintain current order
                            return 0;
                        }
                    }
                });
            }
            
        } catch (Exception e) {
            Log.e("TaskDetailFragment", "Error loading task logs from database", e);
            // Any error while scanning leaves an empty list, so the timeline shows nothing instead
            // of a part-sorted partial list.
            taskLogs = new ArrayList<>(); // Set empty list on error
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Update the timeline display with task logs from local database
     */
    private void updateTimelineDisplay() {
        // An empty or missing list still gets a new empty adapter, so old entries do not stay on
        // screen.
        if (taskLogs == null || taskLogs.isEmpty()) {
            // No logs found in database, show empty timeline
            timelineList = new ArrayList<>();
            adapter = new TimelineAdapter(timelineList);
            recyclerView.setAdapter(adapter);
            return;
        }

        // Convert task logs to timeline items
        timelineList = new ArrayList<>();
        
        // Items follow the sorted order of taskLogs, so the timeline runs oldest first.
        for (TaskLogListModel log : taskLogs) {
            // Only exclude reply entries from timeline display
            if (!"REPLY_ASSIGNEE".equalsIgnoreCase(log.getAction_type()) && 
                !"REPLY_ASSIGNER".equalsIgnoreCase(log.getAction_type())) {
                
                // Use user-friendly text based on action type
                String displayText = getActionTypeDisplayText(log.getAction_type());
                // The shown time prefers created_at and falls back to updated_at, the reverse of
                // the sort key, so an edited entry is placed by its update time but shows its
                // creation time.
                String rawTs = (log.getCreated_at() != null && !log.getCreated_at().trim().isEmpty())
                    ? log.getCreated_at() : log.getUpdated_at();
                // formatTimestamp turns missing or unreadable values into a dash instead of
                // throwing.
                String timestamp = formatTimestamp(rawTs);
                // Create timeline item with user information
                String title = (displayText == null ? "" : displayText) + (log.getDescription() != null && !log.getDescription().trim().isEmpty() ? (": " + log.getDescription()) : "");
                // Each entry does its own scan of the user tables, so cost grows with the number
                // of entries times the number of users.
                String userName = getUserNameById(log.getUser_id());
                // The raw action type and description travel alongside the built title, so the
                // adapter can use either form.
                timelineList.add(new TimelineItem(
                    title, 
                    timestamp,
                    log.getAction_type(),
                    log.getDescription(),
                    log.getUser_id(),
                    userName,
                    log.getLink_if_any()
                ));
            }
        }

        // A new adapter is built instead of updating the old one, because timelineList is a new
        // object on every pass.
        adapter = new TimelineAdapter(timelineList);
        recyclerView.setAdapter(adapter);
    }
    
    /**
     * Get user-friendly text for action types
     */
    private String getActionTypeDisplayText(String actionType) {
        // A null type gives a null display text, which updateTimelineDisplay turns into an empty
        // prefix, so the title becomes the description alone.
        if (actionType == null) {
            return null;
        }
        // Matching ignores case, e.g. "task_read" gives "Task Read"; the two reply cases are never
        // reached from updateTimelineDisplay, which filters those types out first.
        switch (actionType.toUpperCase()) {
            // Reply types
            case "REPLY_ASSIGNER":
                return "Reply (Assigner)";
            case "REPLY_ASSIGNEE":
                return "Reply (Assignee)";
            case "REPLY":
                return "Reply";
            
            // Status types
            case "TASK_ASSIGNED":
                return "Task Assigned";
            case "TASK_READ":
                return "Task Read";
            case "TASK_ACCEPTED":
                return "Task Accepted";
            case "TASK_COMPLETED":
                return "Task Completed";
            case "TASK_IN_PROGRESS":
                return "Task In Progress";
            case "TASK_REJECTED":
                return "Task Rejected";

            // Task log types
            case "NOTIFICATION_RECEIVED":
                return "Notification Received";
            case "COMPLETED_USER":
                return "Completed by User";
            case "ASSIGNED":
                return "Assigned";
                
            default:
                // An unknown type is shown exactly as stored, including its original case.
                return actionType; // Return original if no match found
        }
    }

    /**
     * Format timestamp to dd-MM-yyyy HH:mm:ss without milliseconds.
     * Accepts epoch seconds or millis, "yyyy-MM-dd HH:mm:ss", and ISO-8601 forms.
     */
    private String formatTimestamp(String rawTimestamp) {
        // A dash stands for "no time" in every failure path, so the timeline never shows a raw or
        // blank timestamp.
        if (rawTimestamp == null) {
            return "—";
        }
        String ts = rawTimestamp.trim();
        // The literal words "null" and "N/A" are treated as missing, in any letter case.
        if (ts.isEmpty() || ts.equalsIgnoreCase("null") || ts.equalsIgnoreCase("N/A")) {
            return "—";
        }
        // Output uses the device time zone, so values read in UTC are shown shifted to local time.
        SimpleDateFormat target = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        try {
            Date parsed = null;

            // Try parsing epoch millis
            if (ts.matches("^\\d{10,13}$")) {
                // Only 10 to 13 digits are taken as epoch values, so parseLong here cannot
                // overflow.
                long epochMs = Long.parseLong(ts);
                // If seconds (10 digits), convert to ms
                if (ts.length() == 10) {
                    // Exactly ten digits are read as seconds and multiplied by 1000; 11 to 13
                    // digits are used as milliseconds unchanged.
                    epochMs = epochMs * 1000L;
                }
                // The strict pattern below is skipped once an epoch value has been parsed.
                parsed = new Date(epochMs);
            }

            // Try the plain DB format when the string matches it exactly
            if (parsed == null && ts.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$")) {
                // The regex requires the full string to match, so a value with a fractional tail
                // skips this step and is handled by the loop below.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over; the failure is swallowed and the loop gets a try.
                    sdf.setLenient(false);
                    parsed = sdf.parse(ts);
                } catch (Exception ignored) {}
            }

            // Try common ISO-8601/DB formats (fixed patterns)
            if (parsed == null) {
                // The first pattern that parses wins, so order matters.
                // SimpleDateFormat.parse(String) accepts trailing text, so the first pattern also
                // takes a value with a fractional-seconds tail and drops the tail. The last
                // pattern, "yyyy-MM-dd", takes any string that merely starts with a date and loses
                // its time. The forms ending in a quoted 'Z' are read in UTC, and the XXX pattern
                // applies the written offset.
                String[] inputFormats = new String[] {
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd"
                };

                // Each pattern gets its own non-lenient formatter, and a failed parse moves on to
                // the next one.
                for (String pattern : inputFormats) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                        sdf.setLenient(false);
                        // Only the two forms ending in a quoted 'Z' are read in UTC; the others
                        // use the device zone.
                        if (pattern.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // SimpleDateFormat.parse(String) throws instead of returning null, so
                        // reaching the break means this pattern succeeded.
                        parsed = sdf.parse(ts);
                        if (parsed != null) {
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // No pattern matched, so the caller shows the dash.
            if (parsed == null) {
                return "—";
            }
            return target.format(parsed);
        } catch (Exception e) {
            // Catches anything unexpected from the steps above, logs it, and falls through to the
            // dash below.
            Log.e("TaskDetailFragment", "Error formatting timestamp", e);
        }
        return "—";
    }
    
    /**
     * Load task logs from local database and update timeline display
     */
    private void loadTimelineFromLocalDatabase() {
        // The loader must run first because the check below and updateTimelineDisplay both read
        // the taskLogs field it fills.
        loadTaskLogsFromLocalDatabase();
        // The else branch does the same as updateTimelineDisplay's own empty case, so an empty
        // list gives an empty timeline either way.
        if (taskLogs != null && !taskLogs.isEmpty()) {
            updateTimelineDisplay();
        } else {
            // Show empty timeline if no logs found
            timelineList = new ArrayList<>();
            adapter = new TimelineAdapter(timelineList);
            recyclerView.setAdapter(adapter);
        }
    }
    
    /**
     * Show the enhanced timeline entry dialog
     */
    private void showTimelineEntryDialog() {
        // The listener passes the typed description and chosen type on to addTimelineEntry;
        // nothing is written locally at this point.
        TimelineEntryDialog dialog = new TimelineEntryDialog(this, new TimelineEntryDialog.OnTimelineEntryAddedListener() {
            @Override
            public void onTimelineEntryAdded(String description, TaskLogActionType actionType) {
                addTimelineEntry(description, actionType);
            }
        });
        dialog.show();
    }
    
    /**
     * Get complete task object from local database using task ID
     */
    private TaskListModel getCompleteTaskFromDatabase(int taskId) {
        // Returns the first task_lists row whose task_id equals taskId, built as a full
        // TaskListModel, or null when no such row is found or reading fails.
        Cursor cursor = null;
        try {
            Log.d("MYPA_DIAGNOSTIC", "Searching for task ID: " + taskId + " in task_lists table");
            // Matching is done in Java over the returned cursor; a task outside the rows that
            // cursor returns is not found.
            cursor = dbHandler.getDataFromTable("task_lists", 1000);
            Log.d("MYPA_DIAGNOSTIC", "task_lists cursor count: " + (cursor != null ? cursor.getCount() : "null"));

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        // This compares the task_id column; debugDatabaseStructure reads an id
                        // column from the same table, and only task_id decides a match here.
                        int dbTaskId = cursor.getInt(cursor.getColumnIndexOrThrow("task_id"));
                        Log.d("MYPA_DIAGNOSTIC", "Checking task_id: " + dbTaskId + " vs searching for: " + taskId);
                        
                        // The first match wins, so duplicate task_id rows resolve to whichever the
                        // cursor returns first.
                        if (dbTaskId == taskId) {
                            Log.d("MYPA_DIAGNOSTIC", "FOUND task_id: " + taskId + " in database!");
                            String created_at = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
                            String updated_at = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
                            int from_user = cursor.getInt(cursor.getColumnIndexOrThrow("from_user"));
                            int to_user = cursor.getInt(cursor.getColumnIndexOrThrow("to_user"));
                            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                            String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                            String link_if_any = cursor.getString(cursor.getColumnIndexOrThrow("link_if_any"));
                            String given_deadline = cursor.getString(cursor.getColumnIndexOrThrow("given_deadline"));
                            String deadline_time = cursor.getString(cursor.getColumnIndexOrThrow("deadline_time"));
                            String from_user_name = cursor.getString(cursor.getColumnIndexOrThrow("from_user_name"));
                            String to_user_name = cursor.getString(cursor.getColumnIndexOrThrow("to_user_name"));
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                            String file_links = cursor.getString(cursor.getColumnIndexOrThrow("file_links"));
                            int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
                            // group_id is optional: getColumnIndex returns -1 when the column is
                            // absent, which leaves groupId null instead of throwing like the other
                            // columns.
                            String groupId = null;
                            try {
                                int gi = cursor.getColumnIndex("group_id");
                                if (gi >= 0 && !cursor.isNull(gi)) groupId = cursor.getString(gi);
                            } catch (Exception ignored) {}
                            
                            // Debug the actual values retrieved from database
                            Log.d("MYPA_DIAGNOSTIC", "Database link_if_any: " + link_if_any);
                            Log.d("MYPA_DIAGNOSTIC", "Database given_deadline: " + given_deadline);
                            
                            // The argument order must match the TaskListModel constructor exactly;
                            // dbTaskId goes in the id position, so result.id equals the id that
                            // was searched for.
                            TaskListModel result = new TaskListModel(created_at, updated_at, from_user, to_user, title, description, 
                                                 link_if_any, given_deadline, deadline_time, from_user_name, to_user_name, status, file_links, dbTaskId, priority, groupId);
                            
                            Log.d("MYPA_DIAGNOSTIC", "Loaded complete task from DB - link_if_any: " + result.link_if_any);
                            // Returning from inside the try still runs the finally block, so the
                            // cursor is closed.
                            return result;
                        }
                    } catch (Exception e) {
                        Log.e("TaskDetailFragment", "Error processing task record", e);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("TaskDetailFragment", "Error getting complete task from database", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d("MYPA_DIAGNOSTIC", "No complete task found in database for ID: " + taskId);
        return null;
    }

    /**
     * Get actual link from task logs when main task object has placeholder values
     */
    private String getLinkFromTaskLogs() {
        // Returns the link_if_any of the first task_logs row for this task whose value is not
        // blank, "2 hours", "NULL" or "No link", or null if none qualifies.
        if (task == null) {
            return null;
        }
        
        Cursor cursor = null;
        try {
            // Rows are checked in cursor order, not in the sorted timeline order, so "first" means
            // first as returned by the query.
            cursor = dbHandler.getDataFromTable("task_logs", 1000);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        int taskId = cursor.getInt(cursor.getColumnIndexOrThrow("task_id"));
                        // Rows for other tasks are skipped without reading their link column.
                        if (taskId == task.id) {
                            String linkIfAny = cursor.getString(cursor.getColumnIndexOrThrow("link_if_any"));
                            // This filter also rejects "No link", which the checks in onCreate do
                            // not include.
                            if (linkIfAny != null && !linkIfAny.trim().isEmpty() && 
                                !linkIfAny.equals("2 hours") && !linkIfAny.equals("NULL") && 
                                !linkIfAny.equals("No link")) {
                                Log.d("MYPA_DIAGNOSTIC", "Found valid link in task logs: " + linkIfAny);
                                return linkIfAny;
                            }
                        }
                    } catch (Exception e) {
                        // Continue with next record
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("TaskDetailFragment", "Error getting link from task logs", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d("MYPA_DIAGNOSTIC", "No valid link found in task logs for task: " + task.id);
        return null;
    }

    /**
     * Get user name by user ID from local database
     */
    private String getUserNameById(int userId) {
        // Zero and negative ids return null at once without opening any cursor, so such entries
        // show no user name.
        if (userId <= 0) {
            return null;
        }
        
        Cursor cursor = null;
        try {
            // First try to get from app_user table
            cursor = dbHandler.getDataFromTable("app_user", 1000);
            // app_user is searched first; a match there wins even if members has the same id with
            // another name.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                        if (id == userId) {
                            // Returning inside the try still reaches the finally block, which
                            // closes this cursor.
                            return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        }
                    } catch (Exception e) {
                        // Continue with next record
                    }
                } while (cursor.moveToNext());
            }
            
            // If not found in app_user, try members table
            if (cursor != null) {
                // The first cursor is closed here because the variable is about to be reused, and
                // the finally block only closes whichever cursor it holds last.
                cursor.close();
            }
            // members is only read when app_user has no row with this id.
            cursor = dbHandler.getDataFromTable("members", 1000);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                        if (id == userId) {
                            return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        }
                    } catch (Exception e) {
                        // Continue with next record
                    }
                } while (cursor.moveToNext());
            }
            
        } catch (Exception e) {
            // Return null if any error occurs
        } finally {
            // Any error is swallowed and gives null, so a missing user table leaves the name empty
            // instead of failing the timeline.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return null;
    }

    /**
     * Add a new timeline entry for the current task
     */
    private void addTimelineEntry(String description, TaskLogActionType actionType) {
        // Nothing is sent without a task, since the log entry needs the task id.
        if (task == null) {
            return;
        }
        
        // Get token from SharedPreferences
        String token = getSharedPreferences("login_token", MODE_PRIVATE)
            .getString("token", "");
            
        // actionType must be non-null: getValue is called on it here, before the request is built.
        Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Adding timeline entry - Task: " + task.id + 
            ", Action: " + actionType.getValue() + ", Message: " + description);

        // Use the action type value
        String actionTypeValue = actionType.getValue();

        // Call the API to add the timeline entry
        ApiHandler.getInstance(this).addTaskLog(
            String.valueOf(task.id),
            description,
            actionTypeValue,
            token,
            new Callback<ApiResponse>() {
                // The API result only triggers a re-sync; the new entry reaches the timeline after
                // DataLoader has stored fresh rows and loadTimelineFromLocalDatabase reads them
                // back.
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    // Success needs both a 2xx status and a body; any other response goes to the
                    // else branch with a failure toast and no refresh.
                    if (response.isSuccessful() && response.body() != null) {
                        Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Timeline entry added successfully via API");

                        // Check if this is a status change that requires full refresh
                        boolean isStatusChange = (actionType == TaskLogActionType.TASK_ACCEPTED ||
                                                 actionType == TaskLogActionType.TASK_COMPLETED);

                        // Handle task acceptance and completion
                        if (actionType == TaskLogActionType.TASK_ACCEPTED) {
                            // Accepted and completed entries also get a toast from their handler
                            // before the refresh starts.
                            Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Task accepted, updating local status");
                            handleTaskAccepted();
                        } else if (actionType == TaskLogActionType.TASK_COMPLETED) {
                            Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Task completed, updating local status");
                            handleTaskCompleted();
                        }

                        // Setup refresh callback
                        DataLoader.LoadCallback refreshCallback = new DataLoader.LoadCallback() {
                            // Both outcomes rebuild the timeline, so even after a failed sync any
                            // rows already stored locally are shown.
                            @Override
                            public void onComplete(boolean success) {
                                if (TaskDetailActivity.this != null) {
                                    // runOnUiThread makes the list and adapter changes and the
                                    // toast happen on the main thread whichever thread DataLoader
                                    // calls back on.
                                    runOnUiThread(() -> {
                                        // The success flag only picks which toast is shown; the
                                        // reload itself runs in both cases.
                                        if (success) {
                                            Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Data refresh completed after timeline entry");
                                            // Refresh timeline after successful data refresh
                                            loadTimelineFromLocalDatabase();
                                            Toast.makeText(TaskDetailActivity.this, "Timeline entry added successfully", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Log.e("MYPA_DIAGNOSTIC", "TaskDetailFragment: Data refresh failed after timeline entry");
                                            // Still refresh timeline even if data refresh failed
                                            loadTimelineFromLocalDatabase();
                                            Toast.makeText(TaskDetailActivity.this, "Timeline entry added but refresh failed", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Use appropriate refresh method based on action type
                        if (isStatusChange) {
                            // For status changes, do full data reload
                            dataLoader.loadData(token, refreshCallback);
                        } else {
                            // For logs only, use the efficient logs-only method
                            dataLoader.loadTaskLogsOnly(token, refreshCallback);
                        }
                    } else {
                        // Reached for error status codes or an empty body; nothing local is
                        // changed and no refresh runs.
                        Log.e("MYPA_DIAGNOSTIC", "TaskDetailFragment: Failed to add timeline entry via API");
                        Toast.makeText(TaskDetailActivity.this, "Failed to add timeline entry", Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    // Network or conversion failures end here with the exception message in a
                    // toast and no refresh.
                    Log.e("MYPA_DIAGNOSTIC", "TaskDetailFragment: Failed to add timeline entry", t);
                    Toast.makeText(TaskDetailActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        );
    }

    /**
     * Handle task acceptance by notifying the user
     */
    private void handleTaskAccepted() {
        // Only logs and shows a toast; the status change itself reaches local data through the
        // full loadData refresh that addTimelineEntry starts next.
        Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Handling task acceptance for task " + task.id);
        try {
            Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Task " + task.id + " marked as accepted");

            // Show success message
            Toast.makeText(this, "Task accepted successfully! Task will appear in Pending tab.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "TaskDetailFragment: Error handling task acceptance", e);
        }
    }

    /**
     * Handle task completion by notifying the user
     */
    private void handleTaskCompleted() {
        // Like the accept handler, this changes no stored data itself; the completed status
        // arrives with the loadData refresh that follows.
        Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Handling task completion for task " + task.id);
        try {
            Log.d("MYPA_DIAGNOSTIC", "TaskDetailFragment: Task " + task.id + " marked as completed");

            // Show success message
            Toast.makeText(this, "Task completed successfully! Task will appear in Completed tab.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "TaskDetailFragment: Error handling task completion", e);
        }
    }



}
