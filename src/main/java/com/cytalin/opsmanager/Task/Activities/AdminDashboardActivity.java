/*
 * Builds an admin dashboard from local database cursors. It shows overall task counters, one card
 * per department with a completion bar, and collapsible team sections grouped by department.
 * onCreate connects the views and DBHandler, then runs three loaders in turn. Each loader reads a
 * cursor, copies its rows into model objects, closes the cursor and inflates views into one of two
 * containers. Database errors in the department and team loaders are logged, and any rows read
 * before the failure are still shown. Member avatars load asynchronously through Glide from a path
 * that buildImageUrl resolves.
 */
package com.cytalin.opsmanager.Task.Activities;

import android.animation.LayoutTransition;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Models.DepartmentStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class AdminDashboardActivity extends AppCompatActivity {

    /**
     * Receives one inflated card per department row; it is cleared before each department load.
     */
    private LinearLayout deptStatsContainer;
    /**
     * Receives one collapsible section per department key, in the order the members cursor first
     * names each department.
     */
    private LinearLayout teamHierarchyContainer;

    private DBHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_dashboard);
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        // The handler and both containers must be assigned before the loaders below run, because
        // all three read these fields.
        dbHandler = new DBHandler(this);
        deptStatsContainer = findViewById(R.id.dept_stats_container);
        teamHierarchyContainer = findViewById(R.id.team_hierarchy_container);

        setOverallStats();
        loadDepartmentStats();
        loadTeamHierarchy();
    }

    private void setOverallStats() {
        TextView totalTasksCounter = findViewById(R.id.total_tasks_counter);
        TextView pendingCounter = findViewById(R.id.overall_pending_counter);
        TextView delayedCounter = findViewById(R.id.overall_delayed_counter);
        TextView completedCounter = findViewById(R.id.overall_completed_counter);

        // Indexing assumes the returned array holds at least three elements in the order noted.
        int[] summary = dbHandler.getDepartmentStatsSummary(); // [total, pending, completed]

        int total = summary[0];
        int pending = summary[1];
        int completed = summary[2];
        int delayed = 0; // delayed is not tracked, always 0


        totalTasksCounter.setText(String.valueOf(total));
        pendingCounter.setText(String.valueOf(pending));
        delayedCounter.setText(String.valueOf(delayed));
        completedCounter.setText(String.valueOf(completed));
    }


    private void loadDepartmentStats() {
        // Clearing first means a repeated call replaces the cards instead of appending duplicates.
        deptStatsContainer.removeAllViews();

        List<DepartmentStats> departments = new ArrayList<>();

        try {
            Cursor cursor = dbHandler.getAllDepartmentStats();
            // column expected aliases: name, total, pending, completed

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // getColumnIndexOrThrow throws when a column alias is missing; the
                            // outer catch logs it, and only the departments read so far get cards.
                            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                            int total = cursor.getInt(cursor.getColumnIndexOrThrow("total"));
                            int pending = cursor.getInt(cursor.getColumnIndexOrThrow("pending"));
                            int completed = cursor.getInt(cursor.getColumnIndexOrThrow("completed"));

                            // delayed is not tracked, always 0
                            int delayed = 0;

                            // Counts tasks that are neither pending nor completed. For example,
                            // total 10, pending 4 and completed 3 give 3. If the counts add up to
                            // more than the total, the result is clamped to 0.
                            int inProgress = Math.max(0, total - pending - completed);

                            departments.add(new DepartmentStats("", name, pending, completed, delayed, inProgress, total));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // The finally block closes the cursor even when a column lookup throws partway
                    // through the rows.
                    if (cursor != null) cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("DASHBOARD", "Error loading department stats from DB", e);
        }

        // Creating cards from the loaded departments
        for (DepartmentStats dept : departments) {
            View deptCard = inflateDepartmentCard(dept);
            deptStatsContainer.addView(deptCard);
        }
    }


    private void loadTeamHierarchy() {
        HashMap<String, List<TeamMember>> teams = getTeamHierarchyData();

        // The map is a LinkedHashMap, so sections appear in the order each department was first
        // seen in the cursor.
        for (String department : teams.keySet()) {
            LinearLayout departmentSection = createTeamSection(department, teams.get(department));
            teamHierarchyContainer.addView(departmentSection);
        }
    }

    private View inflateDepartmentCard(DepartmentStats dept) {
        View card = LayoutInflater.from(this)
                .inflate(R.layout.item_department_stat, deptStatsContainer, false);

        TextView deptName = card.findViewById(R.id.tv_dept_name);
        TextView totalCount = card.findViewById(R.id.tv_total_count);
        TextView tvPending = card.findViewById(R.id.tv_pending);
        TextView tvCompleted = card.findViewById(R.id.tv_completed);
        TextView tvDelayed = card.findViewById(R.id.tv_delayed);
        FrameLayout progressFill = card.findViewById(R.id.progress_fill);
        TextView progressText = card.findViewById(R.id.tv_progress_text);

        deptName.setText(dept.getName());
        totalCount.setText(String.valueOf(dept.getTotal()));
        tvPending.setText("Pending: " + dept.getPending());
        tvCompleted.setText("Completed: " + dept.getCompleted());
        tvDelayed.setText("Delayed: " + dept.getDelayed());

        // Dividing by at least 1 keeps a department with zero tasks at 0% instead of dividing by
        // zero.
        int totalSafe = Math.max(1, dept.getTotal());
        // Worked example: completed 3 of total 8 gives 3/8 * 100 = 37.5, which rounds to 38.
        int percent = Math.round((float) dept.getCompleted() / totalSafe * 100f);
        // The fill width is the completed fraction of a 300dp track, truncated to whole pixels.
        // For 3 of 8 at density 2, that is 0.375 * 600 = 225 px.
        int progressWidth = (int)(dept.getCompleted() * 1f / totalSafe * dpToPx(300));

        // Casting to FrameLayout.LayoutParams requires progress_fill's parent in the layout to be
        // a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressFill.getLayoutParams();
        lp.width = progressWidth;
        progressFill.setLayoutParams(lp);
        progressText.setText(percent + "% Completed");

        return card;
    }


    private LinearLayout createTeamSection(String department, List<TeamMember> members) {
        LinearLayout section = new LinearLayout(this);
        section.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        section.setOrientation(LinearLayout.VERTICAL);
        // These margins are raw pixels, not dp, so the visible gap varies with screen density.
        LinearLayout.LayoutParams sectionParams = (LinearLayout.LayoutParams) section.getLayoutParams();
        sectionParams.setMargins(12, 8, 12, 8);
        section.setLayoutParams(sectionParams);

        // Header view
        View headerCard = LayoutInflater.from(this)
                .inflate(R.layout.item_team_section_header, section, false);
        TextView headerText = headerCard.findViewById(R.id.tv_team_section_title);
        ImageView ivExpand = headerCard.findViewById(R.id.iv_expand);
        // The header shows the department value exactly as stored in the cursor.
        headerText.setText("Department " + department);
        section.addView(headerCard);

        // Members container
        LinearLayout membersContainer = new LinearLayout(this);
        membersContainer.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        membersContainer.setOrientation(LinearLayout.VERTICAL);
        // Every section starts collapsed; only the header click listener below makes the members
        // visible.
        membersContainer.setVisibility(View.GONE);

        // Enable animation
        section.setLayoutTransition(new LayoutTransition());

        // Add member cards
        for (TeamMember member : members) {
            View memberCard = inflateMemberCard(member);
            membersContainer.addView(memberCard);
        }
        section.addView(membersContainer);

        // Toggle on header click
        headerCard.setOnClickListener(v -> {
            // The next state is decided from the current visibility, so each click flips between
            // shown and hidden. The icon rotates to 90 degrees on expand and 270 degrees on
            // collapse.
            boolean expanding = membersContainer.getVisibility() != View.VISIBLE;
            membersContainer.setVisibility(expanding ? View.VISIBLE : View.GONE);
            ivExpand.animate()
                    .rotation(expanding ? 90f : 270f)
                    .setDuration(200)
                    .start();
        });

        return section;
    }



    // Inflate member card layout
    private View inflateMemberCard(TeamMember member) {
        // Inflating with a null root drops the layout root's own layout attributes. addView then
        // gives the card the vertical container's default parameters.
        View card = LayoutInflater.from(this)
                .inflate(R.layout.item_team_member, null, false);

        ImageView avatar = card.findViewById(R.id.img_avatar);
        TextView nameView = card.findViewById(R.id.tv_name);
        TextView roleView = card.findViewById(R.id.tv_role);
        TextView statusView = card.findViewById(R.id.tv_status);

        String url = buildImageUrl(member.avatarUrl);
        // The user drawable is shown while the image loads and when the load fails.
        Glide.with(this)
                .load(url)
                .placeholder(R.drawable.user)
                .error(R.drawable.user)
                .circleCrop()
                .into(avatar);

        nameView.setText(member.name);
        roleView.setText(member.role);
        statusView.setText(member.status);

        statusView.setBackgroundResource(
                "Available".equals(member.status)
                        ? R.drawable.availability_badge_available
                        : R.drawable.availability_badge_busy
        );

        return card;
    }
    /**
     * Resolves an avatar path in three cases. Blank or null input returns an empty string. A value
     * with an http or https scheme is returned as is. A relative path is joined to the server base
     * with exactly one slash, so "/img/a.png" and "img/a.png" produce the same result, which is
     * then passed through ApiHandler.serverUrl.
     */
    private String buildImageUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        raw = raw.trim();
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        if (raw.startsWith("/")) return ApiHandler.serverUrl("https://backend.example" + raw);
        return ApiHandler.serverUrl("https://backend.example/" + raw);
    }

    // models

    static class TeamMember {
        String name;
        String role;
        String status;
        String avatarUrl;

        TeamMember(String name, String role, String status, String avatarUrl) {
            this.name = name;
            this.role = role;
            this.status = status;
            this.avatarUrl = avatarUrl;
        }
    }


    // Fetch data from DB
    private HashMap<String, List<TeamMember>> getTeamHierarchyData() {
        HashMap<String, List<TeamMember>> teams = new LinkedHashMap<>();

        try {
            Cursor cursor = dbHandler.getAllMembers();
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            int memberId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                            String role = cursor.getString(cursor.getColumnIndexOrThrow("designation"));
                            String avatar = cursor.getString(cursor.getColumnIndexOrThrow("profile_url"));
                            String avail = cursor.getString(cursor.getColumnIndexOrThrow("availability"));
                            String department = cursor.getString(cursor.getColumnIndexOrThrow("department"));

                            // The list for a department is created the first time that department
                            // appears. Later rows for the same department are appended to it.
                            if (!teams.containsKey(department)) {
                                teams.put(department, new ArrayList<>());
                            }

                            teams.get(department).add(new TeamMember(name, role, avail, avatar));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // The cursor is closed even if a column lookup fails; the outer catch then
                    // returns the groups built so far.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("DASHBOARD", "Error loading team hierarchy", e);
        }

        return teams;
    }



    /**
     * Converts dp to pixels by multiplying by the display density and rounding. For example, 300dp
     * at density 2.75 gives 825 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
