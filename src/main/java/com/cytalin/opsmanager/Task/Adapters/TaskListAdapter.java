package com.cytalin.opsmanager.Task.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Activities.ChatActivity;
import com.cytalin.opsmanager.Task.Activities.TaskDetailActivity;
import com.cytalin.opsmanager.Task.Models.TaskListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Shows one row per group: the first task seen for each group_id stands for the group, and every
 * task in it adds one assignee to that row.
 */
public class TaskListAdapter extends ArrayAdapter<TaskListModel> {
    private DBHandler dbHandler;
    private FragmentManager fragmentManager;
    private HashMap<String, ArrayList<AssigneeInfo>> groupAssigneeMap;
    private HashMap<String, String> taskKeyToGroupIdMap; // Map task key to group ID
    private ArrayList<TaskListModel> groupedTasks;

    // Helper class to store assignee info
    public static class AssigneeInfo {
        public int userId;
        public String userName;
        
        public AssigneeInfo(int userId, String userName) {
            this.userId = userId;
            this.userName = userName;
        }
    }

    public TaskListAdapter(Context context, ArrayList<TaskListModel> taskList, FragmentManager fragmentManager) {
        // Starts empty with no layout resource, because getView inflates its own layout and the
        // rows are the grouped tasks added below, not the list passed in.
        super(context, 0, new ArrayList<>());
        dbHandler = new DBHandler(context);
        this.fragmentManager = fragmentManager;
        
        // Group tasks by group_id
        groupAssigneeMap = new HashMap<>();
        taskKeyToGroupIdMap = new HashMap<>();
        // Grouping must fill both lookup maps before addAll, because getView reads them for every
        // row it binds.
        groupedTasks = groupTasksByGroupId(taskList, groupAssigneeMap, taskKeyToGroupIdMap);
        addAll(groupedTasks);
    }
    
    /**
     * Group tasks by group_id and collect all assignees for each group
     */
    private ArrayList<TaskListModel> groupTasksByGroupId(
            ArrayList<TaskListModel> taskList, 
            HashMap<String, ArrayList<AssigneeInfo>> groupAssigneeMap,
            HashMap<String, String> taskKeyToGroupIdMap) {
        
        // Use LinkedHashMap to maintain order
        LinkedHashMap<String, TaskListModel> groupedTasksMap = new LinkedHashMap<>();
        LinkedHashMap<String, ArrayList<AssigneeInfo>> assigneeMap = new LinkedHashMap<>();
        
        // The counter keeps ungrouped keys apart even when id and to_user repeat, e.g. two
        // ungrouped tasks with id 7 and to_user 3 become "single_7_3_0" and "single_7_3_1".
        int singleTaskCounter = 0;
        for (TaskListModel task : taskList) {
            String groupId = task.getGroup_id();
            
            // If no group_id, create a unique key for this task
            if (groupId == null || groupId.isEmpty()) {
                groupId = "single_" + task.getId() + "_" + task.getTo_user() + "_" + singleTaskCounter++;
            }
            
            // Only the first task of a group becomes the row. Later tasks with the same group id
            // only add their assignee. Rows keep the order in which each group first appears.
            if (!groupedTasksMap.containsKey(groupId)) {
                // First task in group - add it to the map
                groupedTasksMap.put(groupId, task);
                assigneeMap.put(groupId, new ArrayList<>());
                
                // Create unique key for this task-user combination
                String taskKey = task.getId() + "_" + task.getTo_user();
                if (task.getGroup_id() != null && !task.getGroup_id().isEmpty()) {
                    taskKey += "_" + task.getGroup_id();
                }
                if (taskKeyToGroupIdMap != null) {
                    taskKeyToGroupIdMap.put(taskKey, groupId);
                }
            }
            
            // Add assignee to the group
            ArrayList<AssigneeInfo> assignees = assigneeMap.get(groupId);
            // Assignees are not de-duplicated, so a user who appears twice in a group is listed
            // twice.
            assignees.add(new AssigneeInfo(task.getTo_user(), task.getTo_user_name()));
        }
        
        // Update the group assignee map
        if (groupAssigneeMap != null) {
            // putAll replaces any entry already in the caller's map under the same key.
            groupAssigneeMap.putAll(assigneeMap);
        }
        
        // Return the first task from each group
        return new ArrayList<>(groupedTasksMap.values());
    }
    
    /**
     * Static method to group tasks (can be called from other adapters/fragments)
     */
    public static ArrayList<TaskListModel> groupTasksByGroupId(
            ArrayList<TaskListModel> taskList, 
            HashMap<String, ArrayList<AssigneeInfo>> groupAssigneeMap) {
        
        LinkedHashMap<String, TaskListModel> groupedTasksMap = new LinkedHashMap<>();
        LinkedHashMap<String, ArrayList<AssigneeInfo>> assigneeMap = new LinkedHashMap<>();
        
        int singleTaskCounter = 0;
        for (TaskListModel task : taskList) {
            String groupId = task.getGroup_id();
            
            // If no group_id, create a unique key for this task
            if (groupId == null || groupId.isEmpty()) {
                groupId = "single_" + task.getId() + "_" + task.getTo_user() + "_" + singleTaskCounter++;
            }
            
            if (!groupedTasksMap.containsKey(groupId)) {
                // First task in group - add it to the map
                groupedTasksMap.put(groupId, task);
                assigneeMap.put(groupId, new ArrayList<>());
            }
            
            // Add assignee to the group
            ArrayList<AssigneeInfo> assignees = assigneeMap.get(groupId);
            assignees.add(new AssigneeInfo(task.getTo_user(), task.getTo_user_name()));
        }
        
        // Update the group assignee map
        if (groupAssigneeMap != null) {
            groupAssigneeMap.putAll(assigneeMap);
        }
        
        // Return the first task from each group
        return new ArrayList<>(groupedTasksMap.values());
    }

    /**
     * Every text, listener and avatar is set again on each bind, because convertView may still
     * hold another task's row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_list_tile, parent, false);
        }

        // Get the data item for this position
        TaskListModel task = getItem(position);

        // Lookup view for data population
        TextView titleView = convertView.findViewById(R.id.task_title);
        TextView subtitleView = convertView.findViewById(R.id.task_subtitle);
        CardView tile = convertView.findViewById(R.id.custom_list_tile);
        TextView taskAssignedInfo = convertView.findViewById(R.id.task_assignment);
        TextView assignedOnView = convertView.findViewById(R.id.task_assigned_on);
        ImageView fromUserAvatar = convertView.findViewById(R.id.from_user_avatar);
        FrameLayout toUserAvatarsContainer = convertView.findViewById(R.id.to_user_avatars_container);
        ImageView chatIcon = convertView.findViewById(R.id.chat_icon);

        // Set click listener on chat icon
        chatIcon.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ChatActivity.class);
            intent.putExtra("task", task);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        });

        TextView priorityText = convertView.findViewById(R.id.priorityText);

        // 0 shows "H", 1 shows "M" and any other value shows "L".
        switch (task.getPriority()) {
            case 0:
                priorityText.setText("H");
                priorityText.setBackgroundResource(R.drawable.gradient_proirity_high);
                priorityText.setVisibility(View.VISIBLE);
                break;
            case 1:
                priorityText.setText("M");
                priorityText.setBackgroundResource(R.drawable.gradient_proirity_med);
                priorityText.setVisibility(View.VISIBLE);
                break;
            default:
                priorityText.setText("L");
                priorityText.setBackgroundResource(R.drawable.gradient_proirity_low);
                priorityText.setVisibility(View.VISIBLE);
        }

        // Populate the data into the template view using the data object
        if (task != null) {
            titleView.setText(task.getTitle());
            subtitleView.setText("Deadline: " + task.getDeadline_time());
            assignedOnView.setText("Assigned on: " + task.getCreatedAt());

            // Load from_user avatar (left side)
            String fromUserAvatarUrl = dbHandler.getMemberAvatar(task.getFrom_user());
            // The member table is tried first, then the user table. If both return null, Glide
            // shows the error drawable.
            if (fromUserAvatarUrl == null) {
                // Try alternative table
                fromUserAvatarUrl = dbHandler.getUserAvatar(task.getFrom_user());
            }
            
            // Always load avatar (either from DB or placeholder image)
            Glide.with(getContext())
                    .load(fromUserAvatarUrl)
                    .placeholder(R.drawable.user)
                    .error(R.drawable.user)
                    .circleCrop()
                    .into(fromUserAvatar);

            // Look up group ID for this task
            String groupId = null;
            // Builds the same key as the grouping step. If it is not found, the task's own
            // group_id is used.
            if (taskKeyToGroupIdMap != null) {
                // Create the task key to look up
                String taskKey = task.getId() + "_" + task.getTo_user();
                if (task.getGroup_id() != null && !task.getGroup_id().isEmpty()) {
                    taskKey += "_" + task.getGroup_id();
                }
                groupId = taskKeyToGroupIdMap.get(taskKey);
            }
            if (groupId == null) {
                groupId = task.getGroup_id();
            }
            
            // Display "From -> Assigned to" text
            ArrayList<AssigneeInfo> assignees = null;
            // Without a known group, the row lists only this task's own assignee.
            if (groupId != null && !groupId.isEmpty() && groupAssigneeMap != null && groupAssigneeMap.containsKey(groupId)) {
                assignees = groupAssigneeMap.get(groupId);
            } else {
                // Single task - just use current task
                assignees = new ArrayList<>();
                assignees.add(new AssigneeInfo(task.getTo_user(), task.getTo_user_name()));
            }
            
            // Build assigned to names separated by commas
            StringBuilder assignedNames = new StringBuilder();
            for (int i = 0; i < assignees.size(); i++) {
                if (i > 0) {
                    assignedNames.append(", ");
                }
                assignedNames.append(assignees.get(i).userName);
            }
            
            // Display "From -> Assigned to"
            taskAssignedInfo.setText(task.from_user_name + " -> " + assignedNames.toString());
            
            // Display multiple to_user avatars on the right side
            toUserAvatarsContainer.removeAllViews();
            final int MAX_AVATARS_DISPLAY = 5; // Maximum number of avatars to show before showing "+X"
            int totalAssignees = assignees.size();
            // For example, 8 assignees give 5 avatars and "+3", while 3 assignees give 3 avatars
            // and no badge.
            int avatarsToShow = Math.min(totalAssignees, MAX_AVATARS_DISPLAY);
            int remainingCount = Math.max(0, totalAssignees - MAX_AVATARS_DISPLAY);
            
            // Converts dp to px: at density 2, avatars are 48px and the offset is -16px.
            float avatarSize = 24 * getContext().getResources().getDisplayMetrics().density;
            float overlapOffset = -8 * getContext().getResources().getDisplayMetrics().density;
            
            for (int i = 0; i < avatarsToShow; i++) {
                AssigneeInfo assignee = assignees.get(i);
                ImageView avatarView = new ImageView(getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)avatarSize, (int)avatarSize);
                // Each avatar starts one avatar width less the overlap after the one before, so at
                // density 2 the third avatar (i = 2) gets 64px.
                params.leftMargin = (int)(i * (avatarSize + overlapOffset));
                avatarView.setLayoutParams(params);
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                
                String assigneeAvatarUrl = dbHandler.getMemberAvatar(assignee.userId);
                if (assigneeAvatarUrl == null) {
                    // Try alternative table
                    assigneeAvatarUrl = dbHandler.getUserAvatar(assignee.userId);
                }
                
                // Always load avatar (either from DB or placeholder image)
                Glide.with(getContext())
                        .load(assigneeAvatarUrl)
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .circleCrop()
                        .into(avatarView);
                
                toUserAvatarsContainer.addView(avatarView);
            }
            
            // Add "+X" indicator if there are more assignees than the maximum
            if (remainingCount > 0) {
                TextView overflowText = new TextView(getContext());
                FrameLayout.LayoutParams overflowParams = new FrameLayout.LayoutParams((int)avatarSize, (int)avatarSize);
                // The badge takes the slot the next avatar would have used.
                overflowParams.leftMargin = (int)(avatarsToShow * (avatarSize + overlapOffset));
                overflowText.setLayoutParams(overflowParams);
                overflowText.setText("+" + remainingCount);
                // setTextSize with one argument uses sp.
                overflowText.setTextSize(8); // 8sp
                overflowText.setTextColor(getContext().getResources().getColor(android.R.color.white));
                overflowText.setGravity(android.view.Gravity.CENTER);
                overflowText.setBackgroundResource(R.drawable.circle_background);
                overflowText.setPadding((int)(4 * getContext().getResources().getDisplayMetrics().density), 0, (int)(4 * getContext().getResources().getDisplayMetrics().density), 0);
                toUserAvatarsContainer.addView(overflowText);
            }

            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the adapter's context is not an
            // Activity.
            tile.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), TaskDetailActivity.class);
                intent.putExtra("task", task);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            });
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
