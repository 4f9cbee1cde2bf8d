/*
 * Presents departments as collapsible headers in one flat RecyclerView list and lets the user pick
 * members by id. setData loads every department collapsed, so the list starts with headers only.
 * Tapping a header calls toggleDepartment, which splices that department's members into or out of
 * the flat list right after the header. Both view holders are inner classes that read and write
 * the adapter's shared state: the flat item list, the per-department expanded flags and the
 * selected id set. Member taps change the selection in place and report it to the listener, while
 * setSelectedMembers replaces it from outside without calling the listener.
 */
package com.cytalin.opsmanager.Team;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DepartmentMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_MEMBER = 1;

    /**
     * Rows as shown on screen, each either a DepartmentHeader or a MemberItem. An expanded
     * department's members sit directly after its header, in the order of its list in
     * departmentDataMap.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Member lists keyed by department, kept in the iteration order of the map passed to setData.
     * Collapsing removes exactly the current size of a department's list, so that list must not
     * change size while the department is expanded.
     */
    private final Map<String, List<MemberItem>> departmentDataMap = new LinkedHashMap<>();
    /**
     * Expanded flag per department; a missing entry counts as collapsed, both in toggleDepartment
     * and for the header arrow.
     */
    private final Map<String, Boolean> expandedDepartments = new HashMap<>();
    /**
     * Selected member ids; setData does not clear this set, so a selection survives a data reload.
     */
    private final Set<Integer> selectedMemberIds = new HashSet<>();
    private final Context context;
    private final OnMemberSelectedListener listener;

    public interface OnMemberSelectedListener {
        void onMemberSelectionChanged(Set<Integer> selectedIds);
    }

    public DepartmentMembersAdapter(Context context, OnMemberSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Rebuilds all state from the given map: clears the old state, adds one header per department
     * with its member count taken now, and marks each department collapsed.
     */
    public void setData(Map<String, List<MemberItem>> departmentData) {
        items.clear();
        expandedDepartments.clear();
        departmentDataMap.clear();
        departmentDataMap.putAll(departmentData);
        
        for (Map.Entry<String, List<MemberItem>> entry : departmentData.entrySet()) {
            String department = entry.getKey();
            List<MemberItem> members = entry.getValue();
            items.add(new DepartmentHeader(department, members.size()));
            expandedDepartments.put(department, false);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection with a copy of the given ids and rebinds all rows so the overlays
     * match; the listener is not called.
     */
    public void setSelectedMembers(Set<Integer> selectedIds) {
        selectedMemberIds.clear();
        selectedMemberIds.addAll(selectedIds);
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers can change it without affecting the adapter.
     */
    public Set<Integer> getSelectedMemberIds() {
        return new HashSet<>(selectedMemberIds);
    }

    /**
     * position must be the header's current adapter position, because members are inserted or
     * removed starting at position + 1. Example: items are [A, B] and A holds 3 members. Expanding
     * A at 0 gives [A, a1, a2, a3, B]. Collapsing it removes index 1 three times, and each removal
     * shifts the next member down into index 1.
     */
    private void toggleDepartment(String department, int position) {
        Boolean isExpanded = expandedDepartments.get(department);
        if (isExpanded == null) isExpanded = false;
        
        if (isExpanded) {
            // Collapse: Remove members from items
            List<MemberItem> members = departmentDataMap.get(department);
            if (members != null) {
                int count = members.size();
                for (int i = 0; i < count; i++) {
                    items.remove(position + 1); // Remove members right after header
                }
                notifyItemRangeRemoved(position + 1, count);
            }
            expandedDepartments.put(department, false);
        } else {
            // Expand: Insert members into items
            List<MemberItem> members = departmentDataMap.get(department);
            if (members != null) {
                items.addAll(position + 1, members);
                notifyItemRangeInserted(position + 1, members.size());
            }
            expandedDepartments.put(department, true);
        }
        // Update header to show correct arrow icon
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The row type is decided by the item's class, so anything in items that is not a
        // DepartmentHeader is bound as a member.
        return (items.get(position) instanceof DepartmentHeader) 
            ? VIEW_TYPE_HEADER 
            : VIEW_TYPE_MEMBER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(context)
                .inflate(R.layout.item_department_header, parent, false);
            return new DepartmentHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context)
                .inflate(R.layout.item_member_selectable, parent, false);
            return new MemberViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder class chosen in onCreateViewHolder matches the item type reported by
        // getItemViewType, which is what makes these casts hold.
        if (holder instanceof DepartmentHeaderViewHolder) {
            DepartmentHeader header = (DepartmentHeader) items.get(position);
            ((DepartmentHeaderViewHolder) holder).bind(header, position);
        } else if (holder instanceof MemberViewHolder) {
            MemberItem member = (MemberItem) items.get(position);
            ((MemberViewHolder) holder).bind(member);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Department Header ViewHolder
    class DepartmentHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView departmentName;
        TextView memberCount;
        ImageView expandIcon;

        public DepartmentHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            departmentName = itemView.findViewById(R.id.departmentName);
            memberCount = itemView.findViewById(R.id.memberCount);
            expandIcon = itemView.findViewById(R.id.expandIcon);
        }

        public void bind(DepartmentHeader header, int position) {
            departmentName.setText("Department " + header.departmentName);
            memberCount.setText("(" + header.memberCount + ")");
            
            Boolean isExpanded = expandedDepartments.get(header.departmentName);
            // Expanded headers rotate the arrow 180 degrees; collapsed or unknown ones show it at
            // 0.
            expandIcon.setRotation(isExpanded != null && isExpanded ? 180 : 0);
            
            // The listener is set on every bind and replaces the previous one, so a recycled
            // header view toggles the department it now shows.
            itemView.setOnClickListener(v -> {
                // The bound position goes stale once other departments expand or collapse
                int currentPosition = getAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    toggleDepartment(header.departmentName, currentPosition);
                }
            });
        }
    }

    // Member ViewHolder
    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView memberAvatar;
        TextView memberName;
        TextView memberDesignation;
        TextView availabilityBadge;
        ImageView checkmarkIcon;
        View selectionOverlay;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            memberAvatar = itemView.findViewById(R.id.memberAvatar);
            memberName = itemView.findViewById(R.id.memberName);
            memberDesignation = itemView.findViewById(R.id.memberDesignation);
            availabilityBadge = itemView.findViewById(R.id.availabilityBadge);
            checkmarkIcon = itemView.findViewById(R.id.checkmarkIcon);
            selectionOverlay = itemView.findViewById(R.id.selectionOverlay);
        }

        public void bind(MemberItem member) {
            memberName.setText(member.name);
            memberDesignation.setText(member.designation);
            
            // Set availability badge
            availabilityBadge.setText(member.availability);
            // The match ignores case; any other text, including null, gets the busy background.
            if ("Available".equalsIgnoreCase(member.availability)) {
                availabilityBadge.setBackgroundResource(R.drawable.availability_badge_available);
            } else {
                availabilityBadge.setBackgroundResource(R.drawable.availability_badge_busy);
            }
            
            // Load profile image
            Glide.with(context)
                .load(member.profileUrl)
                .placeholder(R.drawable.user)
                .circleCrop()
                .into(memberAvatar);
            
            // Show selection state
            boolean isSelected = selectedMemberIds.contains(member.id);
            // The overlay and the checkmark follow the same set membership, so a selected row
            // shows both and an unselected row removes both from the layout.
            selectionOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            checkmarkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            
            // A tap flips this member's id in the shared set, rebinds only this row, then passes
            // the listener the adapter's own set rather than a copy.
            itemView.setOnClickListener(v -> {
                if (selectedMemberIds.contains(member.id)) {
                    selectedMemberIds.remove(member.id);
                } else {
                    selectedMemberIds.add(member.id);
                }
                notifyItemChanged(getAdapterPosition());
                
                if (listener != null) {
                    listener.onMemberSelectionChanged(selectedMemberIds);
                }
            });
        }
    }

    // Data classes
    public static class DepartmentHeader {
        String departmentName;
        int memberCount;

        public DepartmentHeader(String departmentName, int memberCount) {
            this.departmentName = departmentName;
            this.memberCount = memberCount;
        }
    }

    public static class MemberItem {
        /**
         * The member's id is the key used for selection in every adapter here.
         */
        int id;
        String name;
        String designation;
        String profileUrl;
        String availability;
        int status;

        public MemberItem(int id, String name, String designation, String profileUrl, String availability, int status) {
            this.id = id;
            this.name = name;
            this.designation = designation;
            this.profileUrl = profileUrl;
            this.availability = availability;
            this.status = status;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public String getDesignation() { return designation; }
        public String getProfileUrl() { return profileUrl; }
        public String getAvailability() { return availability; }
        public int getStatus() { return status; }
    }
}
