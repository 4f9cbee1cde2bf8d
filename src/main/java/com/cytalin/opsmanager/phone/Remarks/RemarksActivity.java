/*
 * Shows the call remarks saved for one phone number and filters them live as the user types in a
 * toolbar SearchView. loadRemarks fetches the full list into allRemarks through RemarksHelper and
 * hands it to RemarksAdapter. filterRemarks then builds subsets from that cached list without
 * going back to the database. updateEmptyState swaps the list for the empty-state text based on
 * what the adapter now holds. onCreateOptionsMenu restyles the SearchView's inner views: white on
 * the toolbar when collapsed, dark text on a light background when open. The list reloads on every
 * resume.
 */
package com.cytalin.opsmanager.phone.Remarks;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.R;

import java.util.List;

public class RemarksActivity extends AppCompatActivity {

    private RecyclerView remarksRecyclerView;
    private TextView emptyStateText;
    private RemarksAdapter adapter;
    private String phoneNumber;
    /**
     * Holds the unfiltered list from the last load. The search filter always starts from this
     * list, so deleting characters from the query can bring rows back.
     */
    private List<RemarksHelper.CallRemark> allRemarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remarks);
        
        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Call Remarks");
        
        // Light status bar with dark icons
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryLight));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        
        // Initialize views
        remarksRecyclerView = findViewById(R.id.remarksRecyclerView);
        emptyStateText = findViewById(R.id.emptyStateText);
        
        // Get phone number from intent
        phoneNumber = getIntent().getStringExtra("phone_number");
        String contactName = getIntent().getStringExtra("contact_name");
        
        if (contactName != null && !contactName.isEmpty()) {
            getSupportActionBar().setSubtitle(contactName);
        } else {
            getSupportActionBar().setSubtitle(phoneNumber);
        }
        
        // Set up RecyclerView
        remarksRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter also receives the number, though its rows hide it.
        adapter = new RemarksAdapter(this, phoneNumber);
        remarksRecyclerView.setAdapter(adapter);
        
        // Load remarks
        loadRemarks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remarks_menu, menu);
        
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The cast requires the menu item's action view to be the AppCompat SearchView.
        SearchView searchView = (SearchView) searchItem.getActionView();
        
        // Make search icon white and visible
        ImageView searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_button);
        if (searchIcon != null) {
            searchIcon.setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        // Make close button white when search is expanded
        ImageView closeIcon = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        if (closeIcon != null) {
            closeIcon.setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        // Style the search text
        android.widget.EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setTextColor(android.graphics.Color.WHITE);
            searchEditText.setHintTextColor(android.graphics.Color.parseColor("#DDDDDD"));
            // Let the cursor follow the text color
            try {
                java.lang.reflect.Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                // A zero resource id makes the cursor draw in the current text colour. Any
                // exception, such as the field not existing, is swallowed and the default cursor
                // stays.
                mCursorDrawableRes.set(searchEditText, 0);
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // Remove extra margin before search icon
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            // The cast requires the plate's layout params to be MarginLayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchPlate.getLayoutParams();
            params.leftMargin = 0;
            searchPlate.setLayoutParams(params);
        }
        
        // Get the search bar container to change background
        LinearLayout searchBar = searchView.findViewById(androidx.appcompat.R.id.search_bar);
        
        // Store original background drawable to restore later
        final Drawable[] originalBackground = {null};
        
        // Fires when the collapsed search icon is tapped. The white text set earlier would not
        // show up on the light search background, so the colours flip to dark here.
        searchView.setOnSearchClickListener(v -> {
            // When search is opened
            if (searchBar != null) {
                // Save original background
                originalBackground[0] = searchBar.getBackground();
                // Set search background
                searchBar.setBackground(ContextCompat.getDrawable(this, R.drawable.search_background));
                // Set black text with gray hint
                if (searchEditText != null) {
                    searchEditText.setTextColor(android.graphics.Color.BLACK);
                    searchEditText.setHintTextColor(android.graphics.Color.GRAY);
                }
                // Make close button black
                if (closeIcon != null) {
                    closeIcon.setColorFilter(android.graphics.Color.BLACK, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        });
        
        // When search is closed
        searchView.setOnCloseListener(() -> {
            // originalBackground is still null if the bar had no background or the open listener
            // never ran. Either way the bar ends up with no background.
            if (searchBar != null && originalBackground[0] != null) {
                searchBar.setBackground(originalBackground[0]);
            } else if (searchBar != null) {
                // If original background was null, set to null (transparent)
                searchBar.setBackground(null);
            }
            // Change search icon back to white for the collapsed state
            if (searchIcon != null) {
                searchIcon.setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            // Collapse the search view
            searchItem.collapseActionView();
            // Returning false lets SearchView also carry out its own default close behaviour.
            return false;
        });
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering has
                // already happened on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Refilters on every keystroke, so the list follows the query as it is typed.
                filterRemarks(newText);
                return true;
            }
        });
        
        return true;
    }
    
    private void filterRemarks(String query) {
        // Guards against a query arriving before the first load has filled the cache.
        if (allRemarks == null) {
            return;
        }
        
        // Clearing the query puts back the full cached list rather than reloading from the
        // database.
        if (query.isEmpty()) {
            // Show all remarks
            adapter.updateRemarks(allRemarks);
        } else {
            // Filter remarks by their text
            List<RemarksHelper.CallRemark> filteredRemarks = 
                RemarksHelper.filterRemarksByTitle(allRemarks, query);
            adapter.updateRemarks(filteredRemarks);
        }
        
        // Update empty state
        updateEmptyState();
    }
    
    private void updateEmptyState() {
        // Reads the adapter's count, so the result reflects whichever list, full or filtered, was
        // set last.
        if (adapter.getItemCount() == 0) {
            emptyStateText.setVisibility(View.VISIBLE);
            remarksRecyclerView.setVisibility(View.GONE);
        } else {
            emptyStateText.setVisibility(View.GONE);
            remarksRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadRemarks();
    }

    private void loadRemarks() {
        // Replaces the cache on each load, so a remark saved while the activity was paused appears
        // on return.
        allRemarks = RemarksHelper.getAllRemarksForNumber(this, phoneNumber);
        adapter.updateRemarks(allRemarks);
        
        // Update empty state
        updateEmptyState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
