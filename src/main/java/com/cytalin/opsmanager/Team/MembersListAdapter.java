/*
 * Shows members as a vertical list of selectable rows, each with a name, a designation, an
 * availability badge, a round avatar and a selection overlay. The caller owns the selection. A tap
 * only sends the member's id to the listener, and the row changes only after the caller gives the
 * new id set to setSelected. setMembers and setSelected each replace their contents, rebind all
 * rows and treat null as empty.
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

public class MembersListAdapter extends RecyclerView.Adapter<MembersListAdapter.MemberViewHolder> {

    public interface OnToggleSelectListener {
        void onToggleSelected(int memberId);
    }

    private final Context context;
    private final List<DepartmentMembersAdapter.MemberItem> members = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private final OnToggleSelectListener listener;

    public MembersListAdapter(Context context, OnToggleSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Holds a copy of the given list, so the rows change only when this is called again.
     */
    public void setMembers(List<DepartmentMembersAdapter.MemberItem> list) {
        members.clear();
        if (list != null) members.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The set is cleared before adding, so ids missing from the new set lose their highlight.
     */
    public void setSelected(Set<Integer> ids) {
        selected.clear();
        if (ids != null) selected.addAll(ids);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_member_selectable, parent, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        DepartmentMembersAdapter.MemberItem m = members.get(position);
        holder.memberName.setText(m.getName());
        holder.memberDesignation.setText(m.getDesignation());
        holder.availabilityBadge.setText(m.getAvailability());
        // Text equal to "Available" in any case gets the available background; everything else,
        // null included, gets the busy one.
        if ("Available".equalsIgnoreCase(m.getAvailability())) {
            holder.availabilityBadge.setBackgroundResource(R.drawable.availability_badge_available);
        } else {
            holder.availabilityBadge.setBackgroundResource(R.drawable.availability_badge_busy);
        }
        Glide.with(context)
                .load(m.getProfileUrl())
                .placeholder(R.drawable.user)
                .circleCrop()
                .into(holder.memberAvatar);

        // The overlay and checkmark toggle together: visible when the id is selected, gone from
        // the layout otherwise.
        boolean isSelected = selected.contains(m.getId());
        holder.selectionOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.checkmarkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        // The handler is rebound on each bind so a recycled row reports the member it now shows.
        // The highlight itself does not change until the caller calls setSelected.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onToggleSelected(m.getId());
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Holds the row's views, looked up once per inflated row so that binding does not search the
     * layout again.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView memberAvatar;
        TextView memberName;
        TextView memberDesignation;
        TextView availabilityBadge;
        ImageView checkmarkIcon;
        View selectionOverlay;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            memberAvatar = itemView.findViewById(R.id.memberAvatar);
            checkmarkIcon = itemView.findViewById(R.id.checkmarkIcon);
            selectionOverlay = itemView.findViewById(R.id.selectionOverlay);
            memberName = itemView.findViewById(R.id.memberName);
            memberDesignation = itemView.findViewById(R.id.memberDesignation);
            availabilityBadge = itemView.findViewById(R.id.availabilityBadge);
        }
    }
}
