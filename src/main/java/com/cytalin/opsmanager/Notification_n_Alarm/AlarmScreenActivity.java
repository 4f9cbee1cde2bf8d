/*
 * Shows the full-screen alarm for one task and turns the user's choice into a task log on the
 * server. On creation it stops AlarmSoundService, fills the title and description, and logs
 * TASK_READ when a login token is stored. Each of the four buttons posts a different log type
 * through ApiHandler and acts only after the server answers: complete, accept and reject stop the
 * sound and return to MainActivity, accept and reject also reload local data, and snooze schedules
 * the same task again five minutes later through AlarmSettings. A failed request is only logged,
 * and the screen stays open so the user can press again.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlarmScreenActivity extends AppCompatActivity {
    /**
     * 5 * 60 * 1000 = 300000 ms, added to the current time when the user snoozes.
     */
    public static final long SNOOZE_DELAY_MS = 5 * 60 * 1000L; // 5 minutes in milliseconds
    /**
     * Built in onCreate from the application context; only the snooze path uses it, to schedule
     * the repeat.
     */
    private AlarmSettings alarmSettings;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_screen);

        // Ensure the foreground media is stopped once the alarm screen is displayed
        try {
            // Stopping here silences the tone and removes the service notification as soon as the
            // screen appears. The buttons send the stop again, and stopAlarm then finds no player
            // and only cancels the notification once more. Any exception from starting the service
            // is swallowed so that the screen still shows.
            Intent stopIntent = new Intent(getApplicationContext(), AlarmSoundService.class)
                    .setAction(AlarmSoundService.ACTION_STOP);
            startService(stopIntent);
        } catch (Exception ignored) {}


        // Find UI elements
        TextView taskTitle = findViewById(R.id.alarmTitle);
        TextView taskDescription = findViewById(R.id.alarmDescription);
        Button btnMarkComplete = findViewById(R.id.btnMarkComplete);
        Button btnSnooze = findViewById(R.id.btn_snooze);
        Button btnAccept = findViewById(R.id.btn_accept);
        Button btnReject = findViewById(R.id.btn_reject);

        ApiHandler apiHandler=ApiHandler.getInstance(this);
        alarmSettings=new AlarmSettings(getApplicationContext());
        Intent intent = getIntent();
        String taskTitleText = intent.getStringExtra("TASK_TITLE");
        String taskId = intent.getStringExtra("TASK_ID");
        String taskDesc = intent.getStringExtra("TASK_DESC");
        // The description falls back in three steps: TASK_DESC, then TASK_DESCRIPTION, then the
        // local database by task id. The first check treats only an empty string as missing, while
        // the database step also treats a whitespace-only value as missing.
        if (taskDesc == null || taskDesc.isEmpty()) {
            // Try alternate key
            taskDesc = intent.getStringExtra("TASK_DESCRIPTION");
        }

        // If still empty, try to resolve from local DB by taskId
        if ((taskDesc == null || taskDesc.trim().isEmpty()) && taskId != null && !taskId.isEmpty()) {
            try {
                // getTaskDescriptionById returns null on no match or on error, so a failed lookup
                // leaves taskDesc as it was.
                String resolved = getTaskDescriptionById(taskId);
                if (resolved != null && !resolved.trim().isEmpty()) {
                    taskDesc = resolved;
                }
            } catch (Exception e) {
                Log.d("ALARM", "DB lookup failed: " + e.getMessage());
            }
        }
        // Lambdas may capture only effectively final locals, and taskDesc is reassigned above, so
        // the snooze handler uses this copy.
        String taskDescFinal=taskDesc;

        // Set the data
        if (taskTitleText != null) {
            taskTitle.setText(taskTitleText);
        }

        // The trimmed text is shown. A null or whitespace-only description shows the placeholder
        // instead.
        if (taskDesc != null && taskDesc.trim().length() > 0) {
            taskDescription.setText(taskDesc.trim());
        } else {
            taskDescription.setText("No task description");
        }
        // A long description is cut to four lines, with an ellipsis at the end.
        taskDescription.setMaxLines(4);
        taskDescription.setEllipsize(TextUtils.TruncateAt.END);


        try{
        // The token comes from the login_token preferences. An empty token skips the TASK_READ
        // log, but the buttons below send their logs even with an empty token.
        SharedPreferences prefs=getSharedPreferences("login_token",MODE_PRIVATE);
         String token=prefs.getString("token","");
         if(token!=null && !token.isEmpty())
         {
             // taskId is passed as is, even when the extra was absent. The reply is only logged,
             // and the screen does not wait for it.
             apiHandler.addTaskLog(taskId, "Task is read by assignee", "TASK_READ", token, new Callback<ApiResponse>() {
                 @Override
                 public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                     Log.d("ALARM","Logged TASK_READ for task "+taskId);

                 }

                 @Override
                 public void onFailure(Call<ApiResponse> call, Throwable t) {
                    Log.d("ALARM","Failed to log TASK_READ: "+ t.getMessage());

                 }
             });
         }


        } catch (Exception e) {
            Log.d("ALARM",e.getMessage());
        }


        // Completion: onResponse runs for any HTTP reply, error codes included, because Retrofit
        // calls onFailure only for network or conversion failures. Only then is the sound stopped
        // and the user sent back to MainActivity.
        btnMarkComplete.setOnClickListener(v -> {
            try{
                Log.e("ALARM REPLY DATA","Task id is - "+taskId);
                SharedPreferences prefs=getSharedPreferences("login_token",MODE_PRIVATE);
                String token=prefs.getString("token","");
                apiHandler.addTaskLog( taskId,"Alarm marked as complete", "COMPLETED_USER",token, new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Stop sound and redirect to MainActivity
                        Intent stopIntent = new Intent(getApplicationContext(), AlarmSoundService.class).setAction(AlarmSoundService.ACTION_STOP);
                        startService(stopIntent);
                        Intent mainIntent=new Intent(AlarmScreenActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TOP closes the activities above an existing
                        // MainActivity in its task rather than stacking them under a new copy.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();

                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        Log.d("ALARM SETTING ERRRROR", t.getMessage());
                    }
                });
            } catch(Exception e){
                Log.d("ALARM SETTINg ERRRROR",e.getMessage());
            }
        });


        // Snooze logs a REPLY first. The new alarm is set only inside onResponse, so if the
        // request fails no repeat is scheduled and the user stays on this screen.
        btnSnooze.setOnClickListener(v -> {
            try{
                Log.e("ALARM REPLY DATA","Task id is - "+taskId);
                SharedPreferences prefs=getSharedPreferences("login_token",MODE_PRIVATE);
                String token=prefs.getString("token","");
                apiHandler.addTaskLog( taskId,"Alarm snoozed", "REPLY",token, new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Recreate the same alarm after 5 minutes
                        Intent i=new Intent(getApplicationContext(), AlarmReciever.class);
                        i.putExtra("TASK_TITLE", taskTitleText);
                        i.putExtra("TASK_ID", taskId);
                        if (taskDescFinal != null && !taskDescFinal.isEmpty()) i.putExtra("TASK_DESC", taskDescFinal);

                        // For example, a press at 10:00:00 gives a trigger time 300000 ms later,
                        // at 10:05:00 on the wall clock.
                        long traiggerTime=System.currentTimeMillis()+ SNOOZE_DELAY_MS;

                        // String.valueOf turns a null taskId into the text "null", so hashCode
                        // cannot throw here.
                        try{
                        // The request code comes from the task id, and setAlarm derives the action
                        // from it. A later snooze therefore replaces only a pending alarm of the
                        // same task.
                        alarmSettings.setAlarm(traiggerTime,i,String.valueOf(taskId).hashCode());
                        // Stop current media immediately
                        Intent stopIntent = new Intent(getApplicationContext(), AlarmSoundService.class).setAction(AlarmSoundService.ACTION_STOP);
                        startService(stopIntent);
                        } catch (Exception e){
                            Log.d("ALARM SET ERROR",e.getMessage());
                        }


                        // Navigate back to MainActivity so user isn't stuck on alarm screen
                        Intent mainIntent=new Intent(AlarmScreenActivity.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();

                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        Log.d("ALARM SETTING ERRRROR", t.getMessage());
                    }
                });
            } catch(Exception e){
            }
        });

        // Accept: after any server reply it reloads data with the stored token, stops the sound
        // and leaves. The loadData callback shows its toast through runOnUiThread and the
        // application context, so the toast can appear after finish() below.
        btnAccept.setOnClickListener(v -> {
            try {
                SharedPreferences prefs=getSharedPreferences("login_token",MODE_PRIVATE);
                String token=prefs.getString("token","");
                apiHandler.addTaskLog(taskId, "Task accepted from alarm", "TASK_ACCEPTED", token, new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        Toast.makeText(getApplicationContext(), "Logging acceptance...", Toast.LENGTH_SHORT).show();

                        // Refresh local timeline so status updates immediately
                        DataLoader dl = new DataLoader(getApplicationContext(), new DBHandler(getApplicationContext()));
                        dl.loadData(token, success -> runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), success ? "Timeline updated" : "Update failed", Toast.LENGTH_SHORT).show();
                        }));

                        Intent stopIntent = new Intent(getApplicationContext(), AlarmSoundService.class).setAction(AlarmSoundService.ACTION_STOP);
                        startService(stopIntent);
                        Intent mainIntent=new Intent(AlarmScreenActivity.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        Log.d("ALARM ACCEPT ERROR", t.getMessage());
                    }
                });
            } catch (Exception e) {
                Log.d("ALARM ACCEPT ERROR", e.getMessage());
            }
        });

        // Reject follows the same flow as accept, with the TASK_REJECTED type. The reply status is
        // not examined before the screen leaves.
        btnReject.setOnClickListener(v -> {


            try{
                SharedPreferences prefs=getSharedPreferences("login_token",MODE_PRIVATE);
                String token=prefs.getString("token","");
                apiHandler.addTaskLog(taskId, "Task rejected from alarm", "TASK_REJECTED", token, new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        Toast.makeText(getApplicationContext(), "Logging rejection...", Toast.LENGTH_SHORT).show();

                        // Refresh local timeline so status updates immediately
                        DataLoader dl = new DataLoader(getApplicationContext(), new DBHandler(getApplicationContext()));
                        dl.loadData(token, success -> runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), success ? "Timeline updated" : "Update failed", Toast.LENGTH_SHORT).show();
                        }));

                        Intent stopIntent = new Intent(getApplicationContext(), AlarmSoundService.class).setAction(AlarmSoundService.ACTION_STOP);
                        startService(stopIntent);
                        Intent mainIntent=new Intent(AlarmScreenActivity.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        Log.d("ALARM REJECT ERROR", t.getMessage());
                    }
                });
            }
            catch (Exception e)
            {
                Log.d("ALARM REJECT ERROR",e.getMessage());
            }
        });

        // Load GIF using Glide
        ImageView imageView = findViewById(R.id.imageView);
        // Glide loads the alarm drawable as an animated GIF and ties the request to this
        // activity's lifecycle.
        Glide.with(this)
                .asGif()  // Ensure it loads as a GIF
                .load(R.drawable.alarm)  // Load from drawable
                .into(imageView);  // Set it into ImageView
    }

    /**
     * Returns an epoch-millisecond time. Inside Monday to Saturday 10:00 to 19:00 it is 25 minutes
     * from now, otherwise the next 10:00 that is not a Sunday, with the current milliseconds kept.
     * Example: Saturday 20:30 is outside hours, so the time is set to Saturday 10:00, moved a day
     * to Sunday, then skipped to Monday 10:00.
     */
    public long getOfficeHoursTriggerTime() {
        Calendar now = Calendar.getInstance();
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK); // Calendar.SUNDAY = 1, MONDAY = 2, etc.
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // Office hours: Monday(2) to Saturday(7), 10:00 AM to 7:00 PM
        int officeStartHour = 10; // 10:00 AM
        int officeStartMinute = 0;
        int officeEndHour = 19;   // 7:00 PM
        int officeEndMinute = 0;

        // Check if within office hours (Monday to Saturday, 10:00 AM to 7:00 PM)
        boolean isWithinOfficeHours = (dayOfWeek >= Calendar.MONDAY && dayOfWeek <= Calendar.SATURDAY) &&
                (hour > officeStartHour || (hour == officeStartHour && minute >= officeStartMinute)) &&
                (hour < officeEndHour || (hour == officeEndHour && minute <= officeEndMinute));

        if (isWithinOfficeHours) {
            // Set trigger for 25 minutes from now
            return System.currentTimeMillis() + (25 * 60 * 1000);
        } else {
            // Outside office hours, set for next 10:00 AM
            Calendar nextOfficeTime = Calendar.getInstance();
            nextOfficeTime.set(Calendar.HOUR_OF_DAY, officeStartHour);
            nextOfficeTime.set(Calendar.MINUTE, officeStartMinute);
            nextOfficeTime.set(Calendar.SECOND, 0);

            // If current time is past 7:00 PM or it's Sunday, move to next day
            if (hour >= officeEndHour || dayOfWeek == Calendar.SUNDAY) {
                nextOfficeTime.add(Calendar.DAY_OF_YEAR, 1); // Move to next day
                // Only a Saturday evening lands on Sunday here. Starting from Sunday, the first
                // add already reaches Monday.
                while (nextOfficeTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    nextOfficeTime.add(Calendar.DAY_OF_YEAR, 1); // Skip Sunday if we jumped to it
                }
            }
            return nextOfficeTime.getTimeInMillis();
        }
    }

    // Look up task description from local DB using TASK_ID
    private String getTaskDescriptionById(String taskId) {
        // Opens a readable database and returns the description of the first task_lists row whose
        // task_id matches. It returns null when no row matches or when any error occurs. The
        // finally block closes the cursor and the database on every path, including the early
        // return.
        DBHandler handler = new DBHandler(this);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = handler.getReadableDatabase();
            // The id is bound as a ? argument, not concatenated, and LIMIT 1 stops at the first
            // match.
            String sql = "SELECT description FROM task_lists WHERE task_id = ? LIMIT 1";
            cursor = db.rawQuery(sql, new String[]{taskId});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("description"));
            }
        } catch (Exception e) {
            Log.d("ALARM", "Error fetching description: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return null;
    }
}
