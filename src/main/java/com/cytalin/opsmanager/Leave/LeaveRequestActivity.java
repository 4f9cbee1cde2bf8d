package com.cytalin.opsmanager.Leave;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Leave application form. Dates are stored as "dd-MM-yyyy" (the format LeaveHistoryAdapter
 * parses) and the submission time as "yyyy-MM-dd HH:mm:ss", so history sorts newest first.
 */
public class LeaveRequestActivity extends AppCompatActivity {

    private static final String[] LEAVE_TYPES = {"Casual Leave", "Sick Leave", "Earned Leave", "Unpaid Leave"};

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    private AutoCompleteTextView leaveTypeDropdown;
    private EditText startDateEdit, endDateEdit, reasonEdit;
    private TextView durationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_request);

        Toolbar toolbar = findViewById(R.id.toolbar_leave);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        leaveTypeDropdown = findViewById(R.id.leave_type_dropdown);
        startDateEdit = findViewById(R.id.start_date_edit);
        endDateEdit = findViewById(R.id.end_date_edit);
        reasonEdit = findViewById(R.id.reason_edit);
        durationInfo = findViewById(R.id.leave_duration_info);
        Button submitButton = findViewById(R.id.submit_button);

        leaveTypeDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, LEAVE_TYPES));

        // Typing is disabled so the fields only ever hold a picked date.
        startDateEdit.setFocusable(false);
        endDateEdit.setFocusable(false);
        startDateEdit.setOnClickListener(v -> pickDate(startDateEdit));
        endDateEdit.setOnClickListener(v -> pickDate(endDateEdit));

        submitButton.setOnClickListener(v -> submit());
    }

    private void pickDate(EditText target) {
        Calendar calendar = Calendar.getInstance();
        Date current = parse(target.getText().toString());
        if (current != null) calendar.setTime(current);
        new DatePickerDialog(this, (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            target.setText(dateFormat.format(picked.getTime()));
            target.setError(null);
            updateDuration();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private Date parse(String text) {
        try {
            return text.isEmpty() ? null : dateFormat.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Counts both end days, as LeaveHistoryAdapter does. Returns -1 while a date is missing or the
     * range is reversed.
     */
    private long updateDuration() {
        Date start = parse(startDateEdit.getText().toString());
        Date end = parse(endDateEdit.getText().toString());
        long days = -1;
        if (start != null && end != null && !end.before(start)) {
            // Rounded so a daylight-saving shift inside the range does not lose a day.
            days = Math.round((end.getTime() - start.getTime()) / (double) TimeUnit.DAYS.toMillis(1)) + 1;
            durationInfo.setText(days + (days == 1 ? " day" : " days"));
        } else {
            durationInfo.setText("");
        }
        return days;
    }

    private void submit() {
        String type = leaveTypeDropdown.getText().toString().trim();
        String start = startDateEdit.getText().toString();
        String end = endDateEdit.getText().toString();
        String reason = reasonEdit.getText().toString().trim();

        boolean valid = true;
        if (type.isEmpty()) {
            leaveTypeDropdown.setError("Select leave type");
            valid = false;
        }
        if (start.isEmpty()) {
            startDateEdit.setError("Select start date");
            valid = false;
        }
        if (end.isEmpty()) {
            endDateEdit.setError("Select end date");
            valid = false;
        }
        if (reason.isEmpty()) {
            reasonEdit.setError("Enter reason");
            valid = false;
        }
        if (!valid) return;
        if (updateDuration() < 0) {
            endDateEdit.setError("End date must not be before start date");
            Toast.makeText(this, "End date must not be before start date", Toast.LENGTH_SHORT).show();
            return;
        }

        String submissionDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        long id = new DBHandler(this).addLeaveRequest(type, start, end, reason, "Pending", submissionDate);
        if (id == -1) {
            Toast.makeText(this, "Could not save leave request", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, LeaveHistoryActivity.class);
        intent.putExtra("NEWLY_SUBMITTED", true);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leave_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_leave_history) {
            startActivity(new Intent(this, LeaveHistoryActivity.class));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
