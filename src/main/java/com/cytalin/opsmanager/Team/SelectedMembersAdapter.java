/*
 * Shows the currently chosen members as cards with a name, a designation and a round avatar.
 * Tapping either the remove button or anywhere on the card sends the member's id to the remove
 * listener. The adapter does not drop the card itself, so a card disappears only when the caller
 * passes a new list to setSelected.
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
import java.util.List;

public class SelectedMembersAdapter extends RecyclerView.Adapter<SelectedMembersAdapter.SelectedViewHolder> {

    public interface OnRemoveListener {
        void onRemove(int memberId);
    }

    private final Context context;
    private final List<DepartmentMembersAdapter.MemberItem> selected = new ArrayList<>();
    private final OnRemoveListener onRemoveListener;

    public SelectedMembersAdapter(Context context, OnRemoveListener onRemoveListener) {
        this.context = context;
        this.onRemoveListener = onRemoveListener;
    }

    /**
     * Replaces the shown cards with a copy of the given list; null leaves the grid empty.
     */
    public void setSelected(List<DepartmentMembersAdapter.MemberItem> list) {
        selected.clear();
        if (list != null) selected.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SelectedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_selected_member_grid, parent, false);
        return new SelectedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedViewHolder holder, int position) {
        DepartmentMembersAdapter.MemberItem m = selected.get(position);
        holder.name.setText(m.getName());
        holder.designation.setText(m.getDesignation());
        // Glide shows the user placeholder until the picture loads, then crops it to a circle.
        Glide.with(context)
                .load(m.getProfileUrl())
                .placeholder(R.drawable.user)
                .circleCrop()
                .into(holder.avatar);

        // The remove button and the card itself both call onRemove with the same id, so either tap
        // has the same effect.
        holder.removeButton.setOnClickListener(v -> {
            if (onRemoveListener != null) onRemoveListener.onRemove(m.getId());
        });

        holder.itemView.setOnClickListener(v -> {
            if (onRemoveListener != null) onRemoveListener.onRemove(m.getId());
        });
    }

    @Override
    public int getItemCount() {
        return selected.size();
    }

    static class SelectedViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        ImageView removeButton;
        TextView name;
        TextView designation;

        /**
         * Looks up the four views once per inflated card, so binding only sets their content.
         */
        public SelectedViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.selectedAvatar);
            removeButton = itemView.findViewById(R.id.removeButton);
            name = itemView.findViewById(R.id.selectedName);
            designation = itemView.findViewById(R.id.selectedDesignation);
        }
    }
}
