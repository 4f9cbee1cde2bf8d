package com.cytalin.opsmanager.Leave;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.util.ArrayList;
import java.util.List;

public class LeaveHistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LeaveHistoryAdapter adapter;
    private List<LeaveRequest> leaveRequests;
    private LinearLayout emptyStateContainer;
    private TextView summaryText;
    private DBHandler dbHandler;
    private boolean showingSubmitted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_history);

        // Initialize DBHandler
        dbHandler = new DBHandler(this);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_leave_history);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Initialize views
        recyclerView = findViewById(R.id.recycler_view_leave_history);
        emptyStateContainer = findViewById(R.id.empty_state_container);
        summaryText = findViewById(R.id.summary_text);

        // Set layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Initialize list and adapter
        leaveRequests = new ArrayList<>();

        // Load data from DB
        loadLeaveRequests();

        // The adapter keeps this same list instance, and loadLeaveRequests clears and refills it
        // in place, so notifyDataSetChanged in onResume shows new rows. Assigning a new list to
        // leaveRequests would leave the adapter showing the old one.
        adapter = new LeaveHistoryAdapter(this, leaveRequests);
        recyclerView.setAdapter(adapter);

        // Check if we have data to show
        checkIfEmpty();

        // Check if we were redirected from a successful request submission
        boolean isNewlySubmitted = getIntent().getBooleanExtra("NEWLY_SUBMITTED", false);

        // Position 0 is treated as the new request, so the order returned by the query decides
        // which row is highlighted. An empty list skips the toast and the highlight.
        if (isNewlySubmitted && !leaveRequests.isEmpty()) {
            // Show toast and highlight first item in list (the newest request)
            Toast.makeText(this, "Your leave request has been successfully submitted and is pending approval", Toast.LENGTH_LONG).show();

            // Scroll to the top to show the newly added item
            recyclerView.smoothScrollToPosition(0);

            // Flash the summary text to indicate update
            summaryText.setBackgroundResource(R.color.colorPrimaryLight);
            // setPadding takes raw pixels, not dp.
            summaryText.setPadding(16, 16, 16, 16);
            summaryText.setText("✓ Leave request submitted successfully!");
            showingSubmitted = true;

            // Mark the first item as new
            adapter.highlightItem(0);

            // After a short delay, restore the summary text
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count is read when the runnable fires, 1500 ms later, so it reflects any
                    // reload done by onResume in between.
                    int count = leaveRequests.size();
                    showingSubmitted = false;
                    summaryText.setBackgroundResource(android.R.color.transparent);
                    // This text must match the wording set in checkIfEmpty.
                    summaryText.setText("You have " + count + (count == 1 ? " leave request" : " leave requests") + " in your history");

                    // Remove highlight from first item
                    adapter.highlightItem(-1);
                }
            }, 1500); // 1.5 seconds delay
        }
    }

    // Method to load leave requests from database
    private void loadLeaveRequests() {
        // Clear existing list
        leaveRequests.clear();

        // Get all leave requests from database
        Cursor cursor = dbHandler.getAllLeaveRequests();

        // Process cursor data and add to list
        if (cursor != null && cursor.moveToFirst()) {
            // moveToFirst returns false on an empty cursor, so no rows are read and the list stays
            // empty.
            do {
                // Get column indices
                int idIndex = cursor.getColumnIndex("id");
                // These names must match the columns the query returns. getColumnIndex gives -1
                // for a name that is not there.
                int typeIndex = cursor.getColumnIndex("leave_type");
                int startDateIndex = cursor.getColumnIndex("start_date");
                int endDateIndex = cursor.getColumnIndex("end_date");
                int reasonIndex = cursor.getColumnIndex("reason");
                int statusIndex = cursor.getColumnIndex("status");

                // Get values
                String id = cursor.getString(idIndex);
                String type = cursor.getString(typeIndex);
                String startDate = cursor.getString(startDateIndex);
                String endDate = cursor.getString(endDateIndex);
                String reason = cursor.getString(reasonIndex);
                String status = cursor.getString(statusIndex);

                // Create LeaveRequest object
                LeaveRequest leaveRequest = new LeaveRequest(id, type, startDate, endDate, reason, status);
                leaveRequest.setSubmissionDate(cursor.getString(cursor.getColumnIndex("submission_date")));

                // Add to list
                leaveRequests.add(leaveRequest);
            } while (cursor.moveToNext());
        }

        // Close cursor
        if (cursor != null) {
            // The cursor is closed even when it had no rows.
            cursor.close();
        }
    }

    /**
     * With no requests, only the empty-state container stays visible.
     */
    private void checkIfEmpty() {
        if (leaveRequests.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyStateContainer.setVisibility(View.VISIBLE);
            summaryText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateContainer.setVisibility(View.GONE);
            summaryText.setVisibility(View.VISIBLE);

            int count = leaveRequests.size();
            summaryText.setText("You have " + count + (count == 1 ? " leave request" : " leave requests") + " in your history");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload data if coming back from another activity
        loadLeaveRequests();
        // onResume also runs right after onCreate, so the list is loaded twice on first launch.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (!showingSubmitted) {
            checkIfEmpty();
        }
    }
}
