/*
 * Shows the stored alert notifications as a list of rows, each with a title and a time. onCreate
 * enables edge-to-edge layout, and then initViews wires the views and creates the DBHandler that
 * loadNotifications needs, so that order must stay. loadNotifications reads up to 200 rows from
 * the alert_notifications table into two parallel lists. updateUI then either shows the
 * empty-state layout or inflates one row per entry.
 */
package com.cytalin.opsmanager.Notification_n_Alarm;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * NotificationActivity displays a list of all alerts that were received.
 * Each alert shows its title and timestamp, newest first.
 */
public class NotificationActivity extends AppCompatActivity {
    private LinearLayout notificationsContainer;
    private LinearLayout emptyStateLayout;
    private DBHandler dbHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_notification_actvity);
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars once edge-to-edge is on.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();

        loadNotifications();

    }

    private void initViews() {
        // Back button
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(v -> {
            // Uses the activity's own back handling, which closes this screen.
            super.onBackPressed();
        });

        // Notifications container
        notificationsContainer = findViewById(R.id.notificiations_linear_layout);
        emptyStateLayout = findViewById(R.id.no_data_layout);

        // Load empty state image
        ImageView nodataImage = findViewById(R.id.nodataImage);
        // The empty-state image is fetched from the network, and the placeholder drawable shows
        // until it loads.
        Glide.with(this)
                .load("https://cdn-icons-png.flaticon.com/512/7486/7486754.png")
                .placeholder(R.drawable.ic_attachment_icon)
                .into(nodataImage);

        // Initialize database handler
        dbHandler = new DBHandler(this);
    }

    /**
     * Load all alerts from database
     */
    private void loadNotifications() {
        List<String> alertTitles = new ArrayList<>();
        List<String> alertTimes = new ArrayList<>();
        // Caps the rows read; when more alerts are stored, which ones come back depends on the
        // query inside getDataFromTable.
        int MAX_RECENT = 200;
        // try-with-resources closes the cursor afterwards; a null cursor is allowed, skips the
        // loop and leaves both lists empty.
        try (Cursor cursor = dbHandler.getDataFromTable("alert_notifications",MAX_RECENT)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if a column is missing; the catch below then logs
                // it and the screen shows the empty state.
                int titleIdx = cursor.getColumnIndexOrThrow("title");
                int timeIdx = cursor.getColumnIndexOrThrow("updated_at");
                // Both lists grow in step, one entry per row, so index i in each refers to the
                // same alert.
                do {
                    alertTitles.add(cursor.getString(titleIdx));
                    alertTimes.add(cursor.getString(timeIdx));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors are only logged; any rows read before a failure are still shown.
            Log.e("NotificationActivity", "Error loading notifications", e);
        }

        updateUI(alertTitles, alertTimes);
    }

    /**
     * Update UI based on whether there is data or not
     * This function add `if` statement to on/off no data image
     */
    private void updateUI(List<String> alertTitles, List<String> alertTimes) {
        // Titles alone decide emptiness, since the times list always has the same size.
        boolean hasData = !alertTitles.isEmpty();

        emptyStateLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);

        // Clearing first keeps a repeated call from adding the rows a second time.
        notificationsContainer.removeAllViews();
        if (!hasData)
            return;

        LayoutInflater inflater = LayoutInflater.from(this);

        // Add notification items
        for (int i = alertTitles.size() - 1; i >= 0; i--) {
            // Iterating from the last index down puts the last cursor row at the top, reversing
            // the order the query returned.
            View notificationView = inflater.inflate(
                    R.layout.notification_item_layout,
                    notificationsContainer,
                    false);

            // Set notification text
            TextView messageText = notificationView.findViewById(R.id.messageText);
            TextView alertTimeDescription = notificationView.findViewById(R.id.messageDescription);

            // Highlighting effect
            messageText.setText(alertTitles.get(i));
            messageText.setTextColor(Color.BLACK);
            messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            alertTimeDescription.setText(alertTimes.get(i));

            // Set margins
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 16 on the left and right, 8 on the top and bottom.
            params.setMargins(8 * 2, 4 * 2, 8 * 2, 4 * 2);
            notificationView.setLayoutParams(params);

            notificationsContainer.addView(notificationView);
        }
    }

}
