/*
 * Lists the reminders stored for one phone number, which arrives in the launching intent. The
 * toolbar subtitle shows the contact name, or the number when there is no name. onCreate wires up
 * the toolbar, the views and ReminderAdapter. loadReminders queries DBHandler and switches between
 * the list and an empty-state text. It runs again on every resume, so reminders deleted by the
 * receiver or changed elsewhere show up.
 */
package com.cytalin.opsmanager.phone.Remainder;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.util.List;

public class RemindersActivity extends AppCompatActivity {

    private RecyclerView remindersRecyclerView;
    private TextView emptyStateText;
    private ReminderAdapter adapter;
    /**
     * Set once from the intent in onCreate and used as the query key by every load.
     */
    private String phoneNumber;
    private String contactName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);
        
        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns non-null here only because the toolbar was installed as the
        // action bar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Reminders");
        
        // Light status bar with dark icons
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryLight));
        // The light-status-bar flag is what turns the icons dark; the light colour set above keeps
        // them readable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        
        // Initialize views
        remindersRecyclerView = findViewById(R.id.remindersRecyclerView);
        emptyStateText = findViewById(R.id.emptyStateText);
        
        // Get phone number and contact name from intent
        phoneNumber = getIntent().getStringExtra("phone_number");
        contactName = getIntent().getStringExtra("contact_name");
        
        // An empty name is treated like a missing one, so the number is shown instead.
        if (contactName != null && !contactName.isEmpty()) {
            getSupportActionBar().setSubtitle(contactName);
        } else {
            getSupportActionBar().setSubtitle(phoneNumber);
        }
        
        // Set up RecyclerView
        remindersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReminderAdapter(this);
        remindersRecyclerView.setAdapter(adapter);
        
        // Load reminders
        loadReminders();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first launch the query runs twice. Later
        // resumes pick up changes made while the activity was hidden.
        loadReminders();
    }

    private void loadReminders() {
        DBHandler dbHandler = new DBHandler(this);
        List<ReminderHelper.Reminder> reminders = dbHandler.getRemindersForNumber(phoneNumber);
        
        Log.d("RemindersActivity", "Loading reminders for number: " + phoneNumber);
        Log.d("RemindersActivity", "Number of reminders found: " + reminders.size());
        
        // In the empty branch the adapter keeps whatever list it had before. The RecyclerView is
        // hidden, though, so none of it is visible.
        if (reminders.isEmpty()) {
            emptyStateText.setVisibility(View.VISIBLE);
            remindersRecyclerView.setVisibility(View.GONE);
            Log.d("RemindersActivity", "No reminders found, showing empty state");
        } else {
            emptyStateText.setVisibility(View.GONE);
            remindersRecyclerView.setVisibility(View.VISIBLE);
            adapter.setReminders(reminders);
            Log.d("RemindersActivity", "Reminders loaded successfully");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
