/*
 * Sets up process-wide behaviour when the app starts: it creates the one AlarmReciever that the
 * rest of the app reaches through getAlarmReceiver, registers two high-importance notification
 * channels, and replaces the default uncaught-exception handler. On a crash, the new handler
 * starts a separate thread that builds a JSON report from the throwable and POSTs it to the crash
 * endpoint. It then waits two seconds, passes the crash to the handler that was installed before
 * it, and ends the process. The previous handler is captured in onCreate before the new one is
 * set, so the chain of handlers stays intact.
 */
package com.cytalin.opsmanager.Base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Notification_n_Alarm.AlarmReciever;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MyPAApplication extends Application {

    /**
     * Created once in onCreate and handed out by getAlarmReceiver; it is null until onCreate has
     * run.
     */
    private AlarmReciever alarmReceiver;

    // Crash reporter endpoint
    private static final String CRASH_ENDPOINT = ApiHandler.serverUrl("https://reports.example/bugs/api/crash-report.php");
    /**
     * Fixed values copied into the app_key, app_name and env fields of every report so the server
     * can tell which app and environment sent it.
     */
    private static final String APP_KEY = "Android PA";
    private static final String APP_NAME = "MY PA";
    private static final String ENV = "production";
    /**
     * Connect timeout for the report POST; the read timeout is set separately to 10 seconds in
     * sendCrashReport.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;

    /**
     * The default handler before onCreate replaced it; the crash handler forwards to it so other
     * installed reporters and the platform's own crash handling still run.
     */
    private Thread.UncaughtExceptionHandler originalHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        alarmReceiver = new AlarmReciever();

        // Notification channels
        createNotificationChannels();

        // Set up global uncaught exception handler
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Runs on whichever thread threw. The report goes on a new thread because the crashing
        // thread may be the main thread, where Android forbids network access.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // Fire report on background thread
                new Thread(() -> {
                    // Catches Throwable so an error inside the reporter is only logged, instead of
                    // going uncaught on the reporter thread and re-entering this same default
                    // handler.
                    try { sendCrashReport(throwable); } catch (Throwable t) {
                        Log.e("CrashReporter", "sendCrashReport failed", t);
                    }
                }, "CrashReporter").start();

                // Small grace period so network thread may flush
                try { Thread.sleep(2000); } catch (InterruptedException ignored) {}

                // Chain to the previously installed handler
                if (originalHandler != null) {
                    // The report thread is not joined: after the two-second wait this call runs
                    // whether or not the POST has finished, and the original handler may itself
                    // end the process. Anything it throws is logged so the finally block still
                    // runs.
                    try { originalHandler.uncaughtException(thread, throwable); } catch (Throwable chainError) {
                        Log.e("CrashReporter", "Original handler threw", chainError);
                    }
                }
            } finally {
                // The finally block ends the process on every path, whether there is no original
                // handler or it returned or threw; the log call is wrapped so a failure there
                // cannot skip the kill.
                try { Log.e("CrashReporter", "Terminating process after uncaught exception"); } catch (Throwable ignored) {}
                android.os.Process.killProcess(android.os.Process.myPid());
                // Reached only if killProcess has not yet taken effect; exits with status 1.
                System.exit(1);
            }
        });
    }

    /**
     * Channels exist only on Android 8.0 (API 26) and later, so older versions only log. Creating
     * a channel whose id already exists does not replace it, so this can run on every start. The
     * id strings are what notifications must name to be posted to these channels.
     */
    private void createNotificationChannels() {
        Log.d("MYPA_DIAGNOSTIC", "MyPAApplication.createNotificationChannels: Starting channel creation");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // One try covers both channels, so if the first call throws, the second channel is not
            // created either; the error is only logged and start-up continues.
            try {
                // TASK_ALARM_CHANNEL
                Log.d("MYPA_DIAGNOSTIC", "MyPAApplication.createNotificationChannels: Creating TASK_ALARM_CHANNEL");
                // IMPORTANCE_HIGH lets these notifications make a sound and show as heads-up
                // alerts; once a channel exists, the user's settings for it win over later changes
                // made here.
                NotificationChannel taskAlarm = new NotificationChannel(
                        "TASK_ALARM_CHANNEL",
                        "Task Alarms",
                        NotificationManager.IMPORTANCE_HIGH
                );
                taskAlarm.setDescription("Alerts when a task is assigned or due");
                manager.createNotificationChannel(taskAlarm);
                Log.d("MYPA_DIAGNOSTIC", "MyPAApplication.createNotificationChannels: TASK_ALARM_CHANNEL created successfully");

                // DUE_DATE_CHANNEL
                Log.d("MYPA_DIAGNOSTIC", "MyPAApplication.createNotificationChannels: Creating DUE_DATE_CHANNEL");
                NotificationChannel dueDateChannel = new NotificationChannel(
                        "DUE_DATE_CHANNEL",
                        "Due Date Reminders",
                        NotificationManager.IMPORTANCE_HIGH
                );
                dueDateChannel.setDescription("Reminders for upcoming task due dates");
                manager.createNotificationChannel(dueDateChannel);
                Log.d("MYPA_DIAGNOSTIC", "MyPAApplication.createNotificationChannels: DUE_DATE_CHANNEL created successfully");
                
                Log.d("MYPA_DIAGNOSTIC", "MyPAApplication.createNotificationChannels: All channels created successfully");
            } catch (Throwable t) {
                Log.e("MyPAApplication", "Failed creating notification channels", t);
                Log.e("MYPA_DIAGNOSTIC", "MyPAApplication.createNotificationChannels: Failed to create channels", t);
            }
        } else {
            Log.d("MYPA_DIAGNOSTIC", "MyPAApplication.createNotificationChannels: Skipping channel creation (Android < O)");
        }
    }

    /**
     * Returns the single receiver created in onCreate, so every caller shares one instance.
     */
    public AlarmReciever getAlarmReceiver() {
        return alarmReceiver;
    }

    /**
     * Send crash report to remote endpoint as JSON POST.
     * Runs on a background thread. Defensive against exceptions.
     */
    private void sendCrashReport(Throwable throwable) {
        // A null throwable sends nothing.
        if (throwable == null) return;

        // Prepare payload values defensively
        String errorType = throwable.getClass() != null ? throwable.getClass().getName() : "Unknown";
        String message = throwable.getMessage();
        String file = null;
        Integer line = null;
        String fullTrace = null;
        StackTraceElement[] stackElements = throwable.getStackTrace();
        // File and line come from the top stack frame, where the exception was raised.
        // getLineNumber returns a negative number when the line is unknown (for example -2 for a
        // native method), and that value is sent as is.
        if (stackElements != null && stackElements.length > 0 && stackElements[0] != null) {
            try {
                file = stackElements[0].getFileName();
            } catch (Throwable ignored) {}
            try {
                line = stackElements[0].getLineNumber();
            } catch (Throwable ignored) {}
        }
        try {
            StringBuilder sb = new StringBuilder();
            // The trace includes the cause chain; the empty-string fallback keeps the trace field
            // a string even if formatting fails.
            sb.append(Log.getStackTraceString(throwable));
            fullTrace = sb.toString();
        } catch (Throwable t) {
            fullTrace = "";
        }

        String userAgent = "Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
        // No user is tied to reports, so user_id, like url, method and ip_address below, is always
        // sent as N/A.
        String userId = "N/A";

        JSONObject json = null;
        HttpURLConnection conn = null;
        try {
            json = new JSONObject();
            json.put("app_key", APP_KEY);
            json.put("app_name", APP_NAME);
            json.put("env", ENV);
            json.put("error_type", errorType);
            // Missing values are written as JSONObject.NULL because put with a Java null removes
            // the key. This way every report carries the same keys; for example, a throwable with
            // no message gives "message": null.
            if (message != null) json.put("message", message); else json.put("message", JSONObject.NULL);
            if (file != null) json.put("file", file); else json.put("file", JSONObject.NULL);
            if (line != null) json.put("line", line); else json.put("line", JSONObject.NULL);
            json.put("trace", fullTrace != null ? fullTrace : "");
            json.put("url", "N/A");
            json.put("method", "N/A");
            json.put("ip_address", "N/A");
            json.put("user_agent", userAgent);
            json.put("user_id", userId);

            URL url = new URL(CRASH_ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // The content length is the UTF-8 byte count, not the character count; a message
            // containing é adds two bytes for that one character. The writer below encodes the
            // same string in UTF-8, so exactly this many bytes are written, as fixed-length
            // streaming mode requires.
            byte[] outputBytes = json.toString().getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(outputBytes.length);

            try (OutputStream os = conn.getOutputStream();
                 OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                 BufferedWriter bw = new BufferedWriter(osw)) {
                bw.write(json.toString());
                bw.flush();
            }

            // Waits for the server's status line, bounded by the 10-second read timeout.
            int status = conn.getResponseCode();
            String response = null;
            try {
                // Statuses 200 to 399 are read from the normal stream and all others from the
                // error stream, which can be null when the server sent no body; hence the null
                // check.
                InputStream is = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();
                if (is != null) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        StringBuilder sb = new StringBuilder();
                        String responseLine;
                        while ((responseLine = br.readLine()) != null) sb.append(responseLine);
                        // Lines are joined with no separator, so a multi-line body is logged as
                        // one line.
                        response = sb.toString();
                    }
                }
            } catch (Throwable readErr) {
                Log.e("CrashReporter", "Failed reading response", readErr);
            }
            // Logged at error level even on success, under the CrashReporter tag, with the
            // server's status and body.
            Log.e("CrashReporter", "Crash report sent. HTTP " + status + (response != null ? ": " + response : ""));
        } catch (Throwable t) {
            Log.e("CrashReporter", "Failed to send crash report", t);
        } finally {
            // Disconnect releases the connection on every path, including after a failed write or
            // read.
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }
}
