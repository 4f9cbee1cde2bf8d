/*
 * Shows a splash screen with a typed-out title, then asks a server for the latest app version and
 * either offers an update or carries on. onCreate starts the animation and, after 1 s, runs
 * checkAppVersion on a worker thread that returns to the UI thread to show the update dialog or
 * call continueNormalFlow. continueNormalFlow uses a saved first-run flag to choose a one-time
 * permission dialog or go straight to startAppFlow. The dialog starts a step counter that walks
 * through the notification, exact-alarm and battery-optimization requests before startAppFlow.
 * startAppFlow opens login when no saved token exists; otherwise it loads data and opens the main
 * screen, with a 10-second timeout as a fallback. Delayed steps of the flow share one handler, the
 * typing steps use a second one, and onDestroy clears both handlers and both dialogs.
 */
package com.cytalin.opsmanager.OnBoarding;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cytalin.opsmanager.Auth.LoginActivity;
import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in ms before continueNormalFlow once the version check ends without an update. With
     * the 1000 ms start delay, the earliest next step is about 3.5 s plus network time.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 2500;
    /**
     * Prefs file that holds the login token under the key "token", which startAppFlow reads.
     */
    private static final String SHARED_PREFS = "login_token";
    private static final String PERMISSION_PREFS = "permission_prefs";
    /**
     * Read with a default of true, so the permission dialog appears on every launch until Allow
     * has been tapped once.
     */
    private static final String FIRST_TIME_KEY = "first_time_permissions";
    /**
     * Request code that onRequestPermissionsResult matches to move on from the notification step.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 1001;
    /**
     * Index for requestNextPermission's switch: 0 is notifications, 1 exact alarms, 2 battery
     * optimization, and any higher value starts the app flow. Each step adds one before calling
     * requestNextPermission again.
     */
    private int currentPermissionStep = 0;

    private static final String VERSION_CHECK_URL = ApiHandler.serverUrl("https://backend.opsapp.example/api/v1/version");

    private TextView typingText;
    private TextView hindiText;
    private TextView cursor;
    /**
     * Created with no looper argument on the main thread, so its runnables run on the UI thread.
     * typingHandler only drives the typing effect, and onDestroy clears both.
     */
    private Handler handler;
    private Handler typingHandler;
    private Runnable timeoutRunnable;
    /**
     * Kept as fields so the dismiss helpers, button listeners and onDestroy can reach the dialog
     * that is showing.
     */
    private AlertDialog permissionDialog;
    private AlertDialog updateDialog;

    private final String textToType = "Sanchalan Setu";
    /**
     * Count of characters of textToType shown so far; typeNextCharacter advances it by one per
     * call.
     */
    private int charIndex = 0;

    /**
     * Set from the version response on the worker thread, then read on the UI thread by
     * showUpdateDialog and its Update button.
     */
    private String updateUrl = "";
    private String latestVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The current version is written as the literal "1.0" here, in checkAppVersion and in
        // showUpdateDialog, so all three must change together.
        String APP_VERSION = "1.0";
        Toast.makeText(this, "Current App Version: " + APP_VERSION, Toast.LENGTH_LONG).show();
        typingText = findViewById(R.id.typingText);
        hindiText = findViewById(R.id.hindiText);
        cursor = findViewById(R.id.cursor);
        handler = new Handler();
        typingHandler = new Handler();

        startTypingAnimation();

        // The version check starts 1 s in, while the typing animation keeps running on its own
        // handler.
        handler.postDelayed(() -> checkAppVersion(), 1000);
    }

    private void checkAppVersion() {
        Log.d("MYPA_VERSION", "=== Starting version check ===");

        // Android does not allow network I/O on the main thread, so the request runs on a plain
        // thread and sends its result back through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                Log.d("MYPA_VERSION", "Connecting to: " + VERSION_CHECK_URL);

                URL url = new URL(VERSION_CHECK_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connect and read each get 10 s. A timeout throws into the outer catch, which
                // still continues the normal flow.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "SanchalanSetu-Android");

                connection.setDoInput(true);

                connection.connect();

                int responseCode = connection.getResponseCode();
                Log.d("MYPA_VERSION", "Response code: " + responseCode);

                // Only 200 counts as success. Any other code logs the error body and goes on
                // without an update.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Lines are joined with no separators and trimmed. An empty body is thrown as
                    // an error so the catch path takes over.
                    String jsonString = response.toString().trim();
                    Log.d("MYPA_VERSION", "Raw API Response: [" + jsonString + "]");
                    Log.d("MYPA_VERSION", "Response length: " + jsonString.length());

                    if (jsonString.isEmpty()) {
                        throw new Exception("Empty response from server");
                    }

                    JSONObject jsonResponse = new JSONObject(jsonString);
                    // getString throws if "version" or "url" is missing, which sends control to
                    // the outer catch and then to continueNormalFlow.
                    latestVersion = jsonResponse.getString("version");
                    updateUrl = jsonResponse.getString("url");

                    String currentVersion = "1.0";

                    Log.d("MYPA_VERSION", "Current version: " + currentVersion);
                    Log.d("MYPA_VERSION", "Latest version: " + latestVersion);
                    Log.d("MYPA_VERSION", "Update URL: " + updateUrl);
                    Log.d("MYPA_VERSION", "Versions equal? " + currentVersion.equals(latestVersion));

                    runOnUiThread(() -> {
                        // The thread can finish after the activity is gone; the check skips the
                        // toast and the posted step in that case.
                        if (isDestroyed()) return;
                        // Exact string equality, not an ordering: a server "0.9" against the
                        // current "1.0" also counts as a mismatch and shows the update dialog.
                        if (!currentVersion.equals(latestVersion)) {
                            Log.d("MYPA_VERSION", "Versions DO NOT match - showing update dialog");
                            Toast.makeText(this, "Update available: " + latestVersion, Toast.LENGTH_LONG).show();
                            handler.postDelayed(this::showUpdateDialog, 500);
                        } else {
                            Log.d("MYPA_VERSION", "Versions match - continuing normal flow");
                            Toast.makeText(this, "App is up to date", Toast.LENGTH_SHORT).show();
                            handler.postDelayed(this::continueNormalFlow, SPLASH_DISPLAY_LENGTH);
                        }
                    });

                } else {
                    Log.e("MYPA_VERSION", "Failed to check version. Response code: " + responseCode);

                    // If getErrorStream returns null, building the reader throws, and this inner
                    // catch only logs, so the fallback below still runs.
                    try {
                        BufferedReader errorReader = new BufferedReader(
                                new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                        StringBuilder errorResponse = new StringBuilder();
                        String line;
                        while ((line = errorReader.readLine()) != null) {
                            errorResponse.append(line);
                        }
                        errorReader.close();
                        Log.e("MYPA_VERSION", "Error response: " + errorResponse.toString());
                    } catch (Exception e) {
                        Log.e("MYPA_VERSION", "Could not read error stream");
                    }

                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        Toast.makeText(this, "Version check failed, continuing...", Toast.LENGTH_SHORT).show();
                        handler.postDelayed(this::continueNormalFlow, SPLASH_DISPLAY_LENGTH);
                    });
                }

            } catch (Exception e) {
                Log.e("MYPA_VERSION", "Error checking version: " + e.getMessage(), e);
                e.printStackTrace();
                // The exception message can be null, in which case the toast shows "Version check
                // error: null".
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    Toast.makeText(this, "Version check error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    handler.postDelayed(this::continueNormalFlow, SPLASH_DISPLAY_LENGTH);
                });
            } finally {
                // Runs on every path, after the UI step has already been posted.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons must be tapped. Update opens
     * updateUrl in a viewing app and finishes the splash, ending the flow there; Later dismisses
     * it and continues.
     */
    private void showUpdateDialog() {
        Log.d("MYPA_VERSION", "Showing update dialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_update, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        updateDialog = builder.create();
        if (updateDialog.getWindow() != null) {
            updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvCurrentVersion = dialogView.findViewById(R.id.tvCurrentVersion);
        TextView tvLatestVersion = dialogView.findViewById(R.id.tvLatestVersion);
        CardView btnUpdate = dialogView.findViewById(R.id.btnUpdate);
        CardView btnLater = dialogView.findViewById(R.id.btnLater);

        tvCurrentVersion.setText("Current Version: 1.0");
        tvLatestVersion.setText("Latest Version: " + latestVersion);

        btnUpdate.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
            startActivity(intent);
            // The dialog is left open here; onDestroy dismisses it when the activity goes away.
            finish();
        });

        btnLater.setOnClickListener(v -> {
            Log.d("MYPA_VERSION", "User chose to update later");
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            continueNormalFlow();
        });

        updateDialog.show();
        fadeInDialog(dialogView);
    }

    /**
     * Both branches wait 500 ms. The first-run flag decides whether the permission dialog appears
     * or the app flow starts directly.
     */
    private void continueNormalFlow() {
        Log.d("MYPA_VERSION", "=== Continue Normal Flow Called ===");

        SharedPreferences permissionPrefs = getSharedPreferences(PERMISSION_PREFS, MODE_PRIVATE);
        boolean isFirstTime = permissionPrefs.getBoolean(FIRST_TIME_KEY, true);
        Log.d("MYPA_VERSION", "Is first time: " + isFirstTime);

        if (isFirstTime) {
            handler.postDelayed(this::showPermissionDialog, 500);
        } else {
            handler.postDelayed(this::startAppFlow, 500);
        }
    }

    /**
     * Timeline: hindiText fades in from 200 ms to 600 ms, and at 600 ms the typed line and cursor
     * appear and typing begins.
     */
    private void startTypingAnimation() {
        hindiText.animate()
                .alpha(1f)
                .setDuration(400)
                .setStartDelay(200)
                .start();

        handler.postDelayed(() -> {
            typingText.setAlpha(1f);
            cursor.setAlpha(1f);

            startBlinkingCursor();

            typeNextCharacter();
        }, 600);
    }

    private void typeNextCharacter() {
        // Each call shows one more character of the prefix. For the 14-character text, calls with
        // charIndex 0 to 13 show "S" up to the full text, and the 15th call schedules the cursor
        // fade.
        if (charIndex < textToType.length()) {
            String currentText = textToType.substring(0, charIndex + 1);
            typingText.setText(currentText);
            charIndex++;

            // Math.random is in [0,1), so the delay is 80 to 149 ms. Fourteen characters take
            // roughly 1.1 to 2.1 s in all.
            int delay = (int) (80 + Math.random() * 70);
            typingHandler.postDelayed(this::typeNextCharacter, delay);
        } else {
            typingHandler.postDelayed(() -> {
                // Stops the endless blink first, so the cursor can fade out and stay hidden.
                cursor.clearAnimation();
                cursor.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .start();
            }, 500);
        }
    }

    private void startBlinkingCursor() {
        // Fades 0 to 1 over 530 ms, then reverses forever, so one full blink takes about 1060 ms.
        Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(530);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        cursor.startAnimation(blinkAnimation);
    }

    /**
     * Allow is the only way out of this dialog. The first-run flag is cleared when Allow is
     * tapped, before any permission is asked, so the dialog does not return even if the sequence
     * is cut short.
     */
    private void showPermissionDialog() {
        Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Showing permission dialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        permissionDialog = builder.create();
        if (permissionDialog.getWindow() != null) {
            permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        CardView btnAllow = dialogView.findViewById(R.id.btnAllowPermissions);

        btnAllow.setOnClickListener(v -> {
            Log.d("MYPA_DIAGNOSTIC", "SplashActivity: User clicked Allow Permissions");
            dismissDialogWithAnimation();

            SharedPreferences permissionPrefs = getSharedPreferences(PERMISSION_PREFS, MODE_PRIVATE);
            permissionPrefs.edit().putBoolean(FIRST_TIME_KEY, false).apply();

            // The 300 ms delay lets the 200 ms fade-out in dismissDialogWithAnimation finish
            // before any system prompt appears.
            handler.postDelayed(this::requestPermissionsSequentially, 300);
        });

        permissionDialog.show();
        fadeInDialog(dialogView);
    }

    private void fadeInDialog(View dialogView) {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        dialogView.startAnimation(fadeIn);
    }

    private void dismissDialogWithAnimation() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            // Looks up the dialog's content view for the fade. If it is absent, the dialog is
            // dismissed at once with no animation.
            View dialogView = permissionDialog.findViewById(android.R.id.content);
            if (dialogView != null) {
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(200);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The dismiss happens only after the fade ends, so the dialog stays on
                        // screen for those 200 ms.
                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                dialogView.startAnimation(fadeOut);
            } else {
                permissionDialog.dismiss();
            }
        }
    }

    private void requestPermissionsSequentially() {
        // Resetting to 0 makes the sequence always begin with the notification step.
        currentPermissionStep = 0;
        requestNextPermission();
    }

    // Steps: notification permission, exact alarms, battery optimization, then the app flow
    private void requestNextPermission() {
        // Step 0 runs at once. Steps 1 and 2 wait 400 ms, and the final step waits 500 ms before
        // startAppFlow.
        switch (currentPermissionStep) {
            case 0:
                requestNotificationPermission();
                break;
            case 1:
                handler.postDelayed(this::requestExactAlarmPermission, 400);
                break;
            case 2:
                handler.postDelayed(this::requestBatteryOptimization, 400);
                break;
            default:
                handler.postDelayed(this::startAppFlow, 500);
                break;
        }
    }

    private void requestNotificationPermission() {
        Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Requesting notification permission");
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older devices
        // skip straight to step 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The sequence pauses here until the system calls onRequestPermissionsResult with
                // NOTIFICATION_PERMISSION_CODE.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_CODE);
            } else {
                Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Notification permission already granted");
                currentPermissionStep++;
                requestNextPermission();
            }
        } else {
            currentPermissionStep++;
            requestNextPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            // An empty grantResults array, which a cancelled request produces, is logged as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Notification permission granted");
            } else {
                Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Notification permission denied");
            }
            // The step advances whether or not the permission was granted.
            currentPermissionStep++;
            requestNextPermission();
        }
    }

    private void requestExactAlarmPermission() {
        Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Checking exact alarm permission");
        // canScheduleExactAlarms exists from API 31 (S). The settings screen is opened without
        // waiting for a result, so the counter advances at once and the battery step follows 400
        // ms later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                boolean canExact = am != null && am.canScheduleExactAlarms();
                Log.d("MYPA_DIAGNOSTIC", "SplashActivity: canScheduleExactAlarms=" + canExact);
                if (!canExact) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            } catch (Throwable t) {
                Log.e("MYPA_DIAGNOSTIC", "SplashActivity: exact alarm request failed", t);
            }
        }
        currentPermissionStep++;
        requestNextPermission();
    }

    private void requestBatteryOptimization() {
        Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Checking battery optimization");
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The exemption screen is requested only when the app is not already exempt.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Requesting battery optimization exemption");
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Throwable e) {
                    Log.e("MYPA_DIAGNOSTIC", "SplashActivity: Battery optimization request failed");
                }
            }
        } catch (Throwable t) {
            Log.e("MYPA_DIAGNOSTIC", "SplashActivity: Battery optimization error", t);
        }
        // Moves the counter past 2, so requestNextPermission takes the default branch and starts
        // the app flow after 500 ms.
        currentPermissionStep++;
        requestNextPermission();
    }

    private void startAppFlow() {
        Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Starting app flow");

        // The token fetch is asynchronous and not awaited; navigation below goes ahead
        // independently of it.
        generateFCMToken();

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // Defaults to an empty string, so a missing token takes the login branch.
        String token = prefs.getString("token", "");

        if (token != null && !token.isEmpty()) {
            DBHandler dbHandler = new DBHandler(SplashActivity.this);
            DataLoader dataLoader = new DataLoader(SplashActivity.this, dbHandler);

            // The fallback opens the main screen 10 s after loading starts, even if loadData never
            // calls back.
            timeoutRunnable = () -> navigateToMain();

            handler.postDelayed(timeoutRunnable, 10000);

            // Success and failure both lead to the main screen; the callback cancels the pending
            // timeout first, and opens nothing when the timeout has already opened it.
            dataLoader.loadData(token, success -> {
                Log.d("MYPA_DIAGNOSTIC", "SplashActivity: loadData complete success=" + success);
                handler.removeCallbacks(timeoutRunnable);
                if (!isFinishing()) navigateToMain();
            });
        } else {
            // Without a token, no data is loaded; login opens and the splash finishes.
            Intent i = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    }

    private void generateFCMToken() {
        Log.d("MYPA_DIAGNOSTIC", "SplashActivity: Generating FCM token");

        // Tasks listeners added without an executor run on the main thread, so the prefs write
        // happens there.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e("MYPA_DIAGNOSTIC", "SplashActivity: FCM token retrieval failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        Log.d("MYPA_DIAGNOSTIC", "SplashActivity: FCM token retrieved: " +
                                (token != null ? token.substring(0, Math.min(20, token.length())) + "..." : "null"));

                        // Saved in its own prefs file named "fcm_token", under a key of the same
                        // name.
                        SharedPreferences prefs = getSharedPreferences("fcm_token", MODE_PRIVATE);
                        prefs.edit().putString("fcm_token", token).apply();
                        Log.d("MYPA_DIAGNOSTIC", "SplashActivity: FCM token stored");
                    }
                });
    }

    private void navigateToMain() {
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(i);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing both handlers cancels any pending typing step, flow step or the 10 s timeout,
        // so none of them run after destroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (typingHandler != null) {
            typingHandler.removeCallbacksAndMessages(null);
        }
        // Open dialogs are dismissed so their windows do not outlive the activity.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }
}
