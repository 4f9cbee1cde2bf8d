/*
 * Shows members in a grid, where each tile has a name, a designation, a round avatar and a
 * selection overlay. The adapter never changes its own selection. A tap only passes the member's
 * id to the toggle listener, and the tile's look changes only after the caller passes the new set
 * to setSelected. Both setters replace their whole contents and rebind every tile, and both treat
 * null as empty.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MembersGridAdapter extends RecyclerView.Adapter<MembersGridAdapter.MemberViewHolder> {

    public interface OnToggleSelectListener {
        void onToggleSelected(int memberId);
    }

    private final Context context;
    private final List<DepartmentMembersAdapter.MemberItem> members = new ArrayList<>();
    private final Set<Integer> selectedIds = new HashSet<>();
    private final OnToggleSelectListener toggleListener;

    public MembersGridAdapter(Context context, OnToggleSelectListener toggleListener) {
        this.context = context;
        this.toggleListener = toggleListener;
    }

    /**
     * Copies the given members into the adapter's own list, so later changes to the caller's list
     * do not show until this is called again.
     */
    public void setMembers(List<DepartmentMembersAdapter.MemberItem> list) {
        members.clear();
        if (list != null) members.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Replaces the highlighted ids; passing null clears all highlights.
     */
    public void setSelected(Set<Integer> ids) {
        selectedIds.clear();
        if (ids != null) selectedIds.addAll(ids);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_member_grid, parent, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        DepartmentMembersAdapter.MemberItem m = members.get(position);
        holder.memberName.setText(m.getName());
        holder.memberDesignation.setText(m.getDesignation());
        // Glide shows the user placeholder until the image loads, then crops the image to a
        // circle.
        Glide.with(context)
                .load(m.getProfileUrl())
                .placeholder(R.drawable.user)
                .circleCrop()
                .into(holder.memberAvatar);

        // The overlay and checkmark are shown together, or removed from the layout together,
        // depending on whether the id is in the selected set.
        boolean isSelected = selectedIds.contains(m.getId());
        holder.selectionOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.checkmarkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        // The click handler is rebound on each bind, so a recycled tile reports the member it
        // currently shows.
        holder.itemView.setOnClickListener(view -> {
            if (toggleListener != null) toggleListener.onToggleSelected(m.getId());
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView memberAvatar;
        TextView memberName;
        TextView memberDesignation;
        ImageView checkmarkIcon;
        View selectionOverlay;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            memberAvatar = itemView.findViewById(R.id.memberAvatar);
            checkmarkIcon = itemView.findViewById(R.id.checkmarkIcon);
            selectionOverlay = itemView.findViewById(R.id.selectionOverlay);
            memberName = itemView.findViewById(R.id.memberName);
            memberDesignation = itemView.findViewById(R.id.memberDesignation);
        }
    }
}
