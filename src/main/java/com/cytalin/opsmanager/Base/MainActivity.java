/*
 * Serves as the signed-in home screen: onCreate checks for a stored login token and hands off to
 * LoginActivity when there is none; otherwise it registers the push token, builds the drawer,
 * toolbar and bottom-navigation shell, and loads data. Both navigation menus swap fragments into
 * one container through loadFragment, which also sets the toolbar title. The sidebar header is
 * filled from the first app_user row, first from local data and again after DataLoader finishes.
 * The refresh menu item reuses the DataLoader created in loadInitialData, so it depends on
 * onCreate having reached that step.
 */
package com.cytalin.opsmanager.Base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.cytalin.opsmanager.Auth.LoginActivity;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.Document.DocumentManagmentFragment;
import com.cytalin.opsmanager.Profile.EditProfileActivity;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Self.SelfFragment;
import com.cytalin.opsmanager.Task.Fragments.AssignRequestFragment;
import com.cytalin.opsmanager.Task.Fragments.AssignTaskFragment;
import com.cytalin.opsmanager.Task.Fragments.DashboardFragment;
import com.cytalin.opsmanager.Task.Fragments.FragmentStatusTracking;
import com.cytalin.opsmanager.phone.Fragments.PhoneFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Name of the SharedPreferences file that holds the login token under the key "token";
     * logoutUser clears this whole file, so any other key stored here is erased on logout too.
     */
    public static final String SHARED_PREFS = "login_token";


    BottomNavigationView bottomNavigationView;
    NavigationView navigationView;
    ImageView editBtn;
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    Button assignTaskFormPageOpenButton;
    Cursor cursor;

    /**
     * Read in onCreate and again in loadInitialData; the manual refresh reads its own local copy
     * from preferences instead of this field.
     */
    private String token;

    TextView dashboardUsername, sidebarName, sidebarEmail, sidebarRole;
    /**
     * Assigned only in loadInitialData; the refresh menu listener calls loadData on it.
     */
    private DataLoader dataLoader;
    /**
     * Created before the login check, so it already exists when the logout drawer item calls
     * deleteAllUsers.
     */
    private DBHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize DBHandler
        dbHandler = new DBHandler(this);

        // Add diagnostic logging
        Log.d("MYPA_DIAGNOSTIC", "MainActivity.onCreate: MainActivity started");

        // Create notification channel
        createNotificationChannel();
        Log.d("MYPA_DIAGNOSTIC", "MainActivity.onCreate: Notification channel created");

        // Check if user is logged in
        boolean isLoggedIn = false;
        // With an empty-string default, an absent token takes the same not-logged-in path as an
        // empty one.
        token = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).getString("token", "");
        if (token != null && !token.isEmpty()) {
            isLoggedIn = true;
        }
        Log.d("MYPA_DIAGNOSTIC", "MainActivity.onCreate: User token found: " + isLoggedIn);

        // The return skips FCM registration, UI setup and data loading, so no views are bound when
        // the user is sent to login.
        if (!isLoggedIn) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Register FCM token with backend
        registerFCMTokenWithBackend();

        // Initialize UI components
        initializeUI();

        // Load initial data automatically
        loadInitialData();
    }

    /**
     * Must run after setContentView. The toolbar is assigned before the first loadFragment call so
     * that updateToolbarTitle can set the initial title rather than return early.
     */
    private void initializeUI() {
        // Initialize UI elements
        navigationView = findViewById(R.id.navigationView);
        toolbar = findViewById(R.id.toolbar_pro);
        drawerLayout = findViewById(R.id.main_home);

        // Set up sidebar header views
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            editBtn = headerView.findViewById(R.id.edit_btn);

            // Set click listener for edit button
            if (editBtn != null) {
                editBtn.setOnClickListener(v -> {
                    Intent intent = new Intent(MainActivity.this, EditProfileActivity.class);
                    // Request code 1001 is matched in onActivityResult, which refreshes the
                    // sidebar and the current fragment after RESULT_OK.
                    startActivityForResult(intent, 1001);
                });
            }

            sidebarName = headerView.findViewById(R.id.sidebar_name);
            sidebarEmail = headerView.findViewById(R.id.sidebar_email);
            sidebarRole = headerView.findViewById(R.id.sidebar_role);
            // Load avatar if available
            ImageView sidebarAvatar = headerView.findViewById(R.id.sidebar_avatar);
            if (sidebarAvatar != null) {
                try {
                    // Only the first app_user row is read, as the signed-in user. Any exception
                    // from the lookup or from Glide is swallowed, so the avatar simply keeps the
                    // layout's default image.
                    DBHandler db = new DBHandler(this);
                    Cursor c = db.getDataFromTable("app_user", null);
                    if (c != null && c.moveToFirst()) {
                        int avatarIdx = c.getColumnIndex("avatar");
                        // getColumnIndex returns -1 when the column is absent, so a table without
                        // an avatar column is skipped instead of throwing.
                        if (avatarIdx >= 0) {
                            String avatar = c.getString(avatarIdx);
                            if (avatar != null && !avatar.isEmpty()) {
                                // Shows the user drawable while loading and on failure, and crops
                                // the image to a circle.
                                Glide.with(this).load(avatar)
                                        .placeholder(R.drawable.user)
                                        .error(R.drawable.user)
                                        .circleCrop()
                                        .into(sidebarAvatar);
                            }
                        }
                    }
                    if (c != null) c.close();
                } catch (Exception ignored) {}
            }
        }

        setSupportActionBar(toolbar);
        // The toggle's own indicator is disabled, so the custom icon and the click listener below
        // do the opening and closing; the toggle is still registered as a drawer listener and
        // synced.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.OpenDrawer, R.string.CloseDrawer);
        
        // Disable the default drawer indicator
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        
        // Set custom hamburger icon
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        // The dashboard is the starting content, loaded before the bottom navigation listener is
        // attached.
        loadFragment(new DashboardFragment());

        // Set up bottom navigation
        bottomNavigationView = findViewById(R.id.bottomNavView);

        // Set click listeners for bottom navigation items
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.nav_home) {
                    loadFragment(new DashboardFragment());
                } else if (id == R.id.nav_tasks) {
                    loadFragment(new AssignRequestFragment());
                } else if (id == R.id.nav_add) {
                    loadFragment(new AssignTaskFragment());
                } else if (id == R.id.nav_self) {
                    loadFragment(new SelfFragment());
                } else if (id == R.id.nav_phone) {
                    loadFragment(new PhoneFragment());
                }


                return true;
            }
        });
        // A due-date reminder's tap carries fragment=self.
        if ("self".equals(getIntent().getStringExtra("fragment"))) bottomNavigationView.setSelectedItemId(R.id.nav_self);

        // Four items swap fragments, leave request and settings open separate activities, and
        // logout ends the session; the drawer is closed after every choice.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.nav_task_management) {
                    loadFragment(new DashboardFragment());
                } else if (id == R.id.nav_request_assign) {
                    loadFragment(new AssignRequestFragment());
                } else if (id == R.id.nav_status_tracking) {
                    loadFragment(new FragmentStatusTracking());
                } else if (id == R.id.nav_document_management) {
                    loadFragment(new DocumentManagmentFragment());
                } else if (id == R.id.nav_leave_request) {
                    Intent intent = new Intent(MainActivity.this, com.cytalin.opsmanager.Leave.LeaveRequestActivity.class);
                    startActivity(intent);
                } else if (id == R.id.nav_settings) {
                    Intent intent = new Intent(MainActivity.this, com.cytalin.opsmanager.Settings.SettingsActivity.class);
                    startActivity(intent);
                } else if (id == R.id.nav_logout) {
                    // finish() does not stop this method, so the local users are still deleted and
                    // the drawer still closes after logoutUser returns.
                    logoutUser();
                    dbHandler.deleteAllUsers();
                }

                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }

        });
    }

    /**
     * Uses a local DBHandler that shadows the field. Cached data fills the sidebar at once, and
     * the callback fills it again once DataLoader reports back.
     */
    private void loadInitialData() {
        // Initialize data loader and automatically fetch all data
        DBHandler dbHandler = new DBHandler(this);
        dataLoader = new DataLoader(this, dbHandler);

        // Populate sidebar from local DB for instant UI
        updateSidebarFromDb(dbHandler);

        token = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).getString("token", "");
        if (token != null && !token.isEmpty()) {
            Log.d("MYPA_DIAGNOSTIC", "MainActivity: triggering data refresh on start");
            // The sidebar is reloaded whatever the success flag is; the flag is only logged.
            dataLoader.loadData(token, success -> {
                Log.d("MYPA_DIAGNOSTIC", "MainActivity: data refresh complete success=" + success);
                // After refresh update UI
                updateSidebarFromDb(dbHandler);
            });
        }
    }

    /**
     * Update sidebar UI with user data from local database
     */
    private void updateSidebarFromDb(DBHandler db) {
        Cursor c = null;
        try {
            c = db.getDataFromTable("app_user", null);
            if (c != null && c.moveToFirst()) {
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                String email = c.getString(c.getColumnIndexOrThrow("email"));
                String role = c.getString(c.getColumnIndexOrThrow("role"));
                if (sidebarName != null) sidebarName.setText(name);
                if (sidebarEmail != null) sidebarEmail.setText(email);
                if (sidebarRole != null) sidebarRole.setText(role);
                
                // Update avatar if available
                try {
                    // The inner try keeps an avatar failure from undoing the text already set
                    // above.
                    View headerView = navigationView.getHeaderView(0);
                    ImageView sidebarAvatar = headerView.findViewById(R.id.sidebar_avatar);
                    int avatarIdx = c.getColumnIndex("avatar");
                    if (sidebarAvatar != null && avatarIdx >= 0) {
                        String avatar = c.getString(avatarIdx);
                        if (avatar != null && !avatar.isEmpty()) {
                            Glide.with(this).load(avatar)
                                    .placeholder(R.drawable.user)
                                    .error(R.drawable.user)
                                    .circleCrop()
                                    .into(sidebarAvatar);
                        }
                    }
                } catch (Exception ignored) {}
                
                Log.d("MYPA_DIAGNOSTIC", "MainActivity: sidebar updated from app_user");
            } else {
                Log.d("MYPA_DIAGNOSTIC", "MainActivity: no app_user data yet");
            }
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "MainActivity: updateSidebarFromDb error", e);
        } finally {
            if (c != null) c.close();
        }
    }


    /**
     * Both icons are tinted white before their listeners are attached; returning true makes the
     * menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navbar_menu, menu);
        MenuItem item = menu.findItem(R.id.notification);
        MenuItem refreshItem = menu.findItem(R.id.refreshBtnMain);

        if (item != null && item.getIcon() != null) {
            Drawable tintedIcon = item.getIcon();
            tintedIcon.setTint(getResources().getColor(R.color.white));
        }

        if (refreshItem != null && refreshItem.getIcon() != null) {
            Drawable tintedIcon = refreshItem.getIcon();
            tintedIcon.setTint(getResources().getColor(R.color.white));
        }

        // Set click listener for notification icon
        if (item != null) {
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
                    Intent intent = new Intent(MainActivity.this, com.cytalin.opsmanager.Notification_n_Alarm.NotificationActivity.class);
                    startActivity(intent);
                    // Returning false lets the click continue to onOptionsItemSelected, which here
                    // only defers to the superclass.
                    return false;
                }
            });
        }

        // Set click listener for manual refresh icon
        if (refreshItem != null) {
            refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
                    try {
                        Log.d("MYPA_DIAGNOSTIC", "MainActivity: Manual refresh triggered");
                        Toast.makeText(MainActivity.this, "Refreshing data...", Toast.LENGTH_SHORT).show();
                        
                        // Trigger data refresh
                        String token = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).getString("token", "");
                        // Exceptions thrown while starting the load are caught below and shown as
                        // an "Error:" toast; failures reported through the callback get the
                        // "Refresh failed" toast instead.
                        dataLoader.loadData(token, new DataLoader.LoadCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // Posting to the UI thread keeps the toasts and view updates on
                                // the main thread, whichever thread invokes onComplete.
                                runOnUiThread(() -> {
                                    if (success) {
                                        Log.d("MYPA_DIAGNOSTIC", "MainActivity: Manual refresh completed successfully");
                                        Toast.makeText(MainActivity.this, "Refresh Complete", Toast.LENGTH_SHORT).show();
                                        
                                        // Update sidebar and refresh current fragment
                                        DBHandler db = new DBHandler(MainActivity.this);
                                        updateSidebarFromDb(db);
                                        // Only a successful refresh reloads the sidebar and
                                        // rebuilds the visible fragment.
                                        refreshCurrentFragment();
                                    } else {
                                        Log.e("MYPA_DIAGNOSTIC", "MainActivity: Manual refresh failed");
                                        Toast.makeText(MainActivity.this, "Refresh failed. Please try again.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        Log.e("MYPA_DIAGNOSTIC", "MainActivity: Manual refresh error", e);
                        Toast.makeText(MainActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });
        }

        return true;
    }


    /**
     * clear() removes every key in the login preferences file, not just the token, and apply()
     * writes in the background. NEW_TASK with CLEAR_TASK empties the task, so Back cannot return
     * to this screen.
     */
    private void logoutUser() {
        // Clear token from SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        // Redirect to LoginActivity
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment is in the container, and no back-stack entry is added,
        // so Back leaves the activity instead of returning to the previous fragment.
        fragmentTransaction.replace(R.id.congtainer, fragment);
        fragmentTransaction.commit();
        // The title is set right away, even though the commit itself runs later.
        updateToolbarTitle(fragment);
    }

    /**
     * Only these seven fragment types have a title; any other type leaves the current title
     * unchanged. The null check covers calls made before initializeUI assigns the toolbar.
     */
    private void updateToolbarTitle(Fragment fragment) {
        if (toolbar == null) return;
        if (fragment instanceof DashboardFragment) {
            toolbar.setTitle("My PA");
        } else if (fragment instanceof AssignRequestFragment) {
            toolbar.setTitle("Assign Request");
        } else if (fragment instanceof AssignTaskFragment) {
            toolbar.setTitle("Assign Task");
        } else if (fragment instanceof SelfFragment) {
            toolbar.setTitle("Self");
        } else if (fragment instanceof PhoneFragment) {
            toolbar.setTitle("Phone");
        } else if (fragment instanceof FragmentStatusTracking) {
            toolbar.setTitle("Status Tracking");
        } else if (fragment instanceof DocumentManagmentFragment) {
            toolbar.setTitle("Document Management");
        }
    }

    /**
     * Runs on every onCreate, before the login check. On API 26 and above, notifications posted to
     * id DUE_DATE_CHANNEL need this channel to exist; on lower levels nothing is created.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Due Date Reminder";
            String description = "Notifications for due dates";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel("DUE_DATE_CHANNEL", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Register FCM token with backend when user is logged in
     */
    private void registerFCMTokenWithBackend() {
        Log.d("MYPA_DIAGNOSTIC", "MainActivity.registerFCMTokenWithBackend: Starting FCM token registration");
        
        // Get FCM token from SharedPreferences
        SharedPreferences fcmPrefs = getSharedPreferences("fcm_token", MODE_PRIVATE);
        String fcmToken = fcmPrefs.getString("fcm_token", null);
        
        if (fcmToken == null) {
            // If no token exists, generate a new one
            Log.d("MYPA_DIAGNOSTIC", "MainActivity.registerFCMTokenWithBackend: No FCM token found, generating new one");
            com.google.firebase.messaging.FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String newToken = task.getResult();
                        // Only the first 20 characters are logged; Math.min covers tokens shorter
                        // than that.
                        Log.d("MYPA_DIAGNOSTIC", "MainActivity.registerFCMTokenWithBackend: New FCM token generated: " + 
                              (newToken != null ? newToken.substring(0, Math.min(20, newToken.length())) + "..." : "null"));
                        sendFCMTokenToBackend(newToken);
                    } else {
                        Log.e("MYPA_DIAGNOSTIC", "MainActivity.registerFCMTokenWithBackend: Failed to generate FCM token", 
                              task.getException());
                    }
                });
        } else {
            Log.d("MYPA_DIAGNOSTIC", "MainActivity.registerFCMTokenWithBackend: Using existing FCM token: " + 
                  fcmToken.substring(0, Math.min(20, fcmToken.length())) + "...");
            sendFCMTokenToBackend(fcmToken);
        }
    }
    
    /**
     * Send FCM token to backend server
     */
    private void sendFCMTokenToBackend(String fcmToken) {
        Log.d("MYPA_DIAGNOSTIC", "MainActivity.sendFCMTokenToBackend: Sending FCM token to backend");
        
        // No backend call is made here; the token is only logged.
        Log.d("MYPA_DIAGNOSTIC", "MainActivity.sendFCMTokenToBackend: Skipping FCM token update (endpoint not implemented)");
        Log.d("MYPA_DIAGNOSTIC", "MainActivity.sendFCMTokenToBackend: FCM token ready for use: " + 
              fcmToken.substring(0, Math.min(20, fcmToken.length())) + "...");
    }
    
    /**
     * Build details of this device
     */
    private String getDeviceInfo() {
        return "Manufacturer: " + Build.MANUFACTURER + "\n" +
               "Model: " + Build.MODEL + "\n" +
               "OS Version: " + Build.VERSION.RELEASE + "\n" +
               "API Level: " + Build.VERSION.SDK_INT + "\n" +
               "Product: " + Build.PRODUCT + "\n" +
               "Device: " + Build.DEVICE + "\n";
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The drawer toggle is not consulted here, since the toolbar's own click listener handles
        // the navigation icon.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Refresh the current fragment to display updated data
     */
    private void refreshCurrentFragment() {
        try {
            Log.d("MYPA_DIAGNOSTIC", "MainActivity: Refreshing current fragment");
            
            // Get the current fragment and reload it
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.congtainer);
            if (currentFragment != null) {
                // Reload the current fragment to refresh its data
                Log.d("MYPA_DIAGNOSTIC", "MainActivity: Current fragment is " + currentFragment.getClass().getSimpleName());
                loadFragment(currentFragment.getClass().newInstance());
            } else {
                // Fallback to DashboardFragment if no current fragment found
                Log.d("MYPA_DIAGNOSTIC", "MainActivity: No current fragment found, loading DashboardFragment");
                loadFragment(new DashboardFragment());
            }
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "MainActivity: Error refreshing current fragment", e);
            // Fallback to DashboardFragment
            loadFragment(new DashboardFragment());
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the profile editor's request code with RESULT_OK triggers a refresh; a cancelled
        // edit leaves the sidebar as it is.
        if (requestCode == 1001 && resultCode == android.app.Activity.RESULT_OK) {
            Log.d("MYPA_DIAGNOSTIC", "MainActivity: Profile updated, refreshing sidebar");
            // Refresh sidebar with updated user data
            DBHandler db = new DBHandler(this);
            updateSidebarFromDb(db);
            
            // Also refresh the current fragment to show updated user info
            refreshCurrentFragment();
        }
    }
}
