/*
 * Settings menu screen: the back button finishes it, and two rows start the profile editor and the
 * notification tone screen, each on top of this activity, so going back from them returns here.
 */
package com.cytalin.opsmanager.Settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cytalin.opsmanager.Profile.EditProfileActivity;
import com.cytalin.opsmanager.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Handle back button click
        findViewById(R.id.backButton).setOnClickListener(view -> {
            finish(); // Go back to the previous screen
        });

        findViewById(R.id.edit_profile_ll).setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, EditProfileActivity.class);
            startActivity(intent); // Navigate to EditProfileActivity
        });
        findViewById(R.id.notification_settings_ll).setOnClickListener(view -> {
            Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
            startActivity(intent);
        });
    }
}
