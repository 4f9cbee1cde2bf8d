/*
 * Feeds a list of TimelineItem objects to a RecyclerView, one inflated item_timeline row per
 * entry, with a connector line that is hidden on the last row. Each bind fills a title and time,
 * builds a hidden detail block from the item's description, link and user name, and lets a tap on
 * the card show or hide that block. The adapter keeps the list it was given and refills that same
 * list in updateData, so the caller's list and the adapter's rows stay tied together.
 */
package com.cytalin.opsmanager.Timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.R;

import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ViewHolder> {

    /**
     * Shared with the constructor's caller: updateData clears and refills this same object instead
     * of replacing the reference, so it needs a mutable list.
     */
    private List<TimelineItem> timelineList;

    public TimelineAdapter(List<TimelineItem> timelineList) {
        this.timelineList = timelineList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_timeline, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TimelineItem item = timelineList.get(position);

        // Set short title and time
        holder.title.setText(item.getTitle());
        // getFormattedTime returns the stored time text as it is, or a dash when the item has no
        // time.
        holder.time.setText(item.getFormattedTime());

        // Show vertical line only if not the last item
        holder.line.setVisibility(position == timelineList.size() - 1 ? View.GONE : View.VISIBLE);

        // Bind expanded info if present (guard views exist in layout)
        if (holder.expandedContent != null && holder.expandedInfoText != null) {
            // Each optional part is added only when non-blank, and a link whose text is "NULL" in
            // any letter case is skipped too; an item with only a user name yields just "By:
            // name".
            StringBuilder details = new StringBuilder();
            if (item.getDescription() != null && !item.getDescription().trim().isEmpty()) {
                details.append("Description: ").append(item.getDescription()).append("\n");
            }
            if (item.getLinkIfAny() != null && !item.getLinkIfAny().trim().isEmpty() && !"NULL".equalsIgnoreCase(item.getLinkIfAny())) {
                details.append("Link: ").append(item.getLinkIfAny()).append("\n");
            }
            if (item.getUserName() != null && !item.getUserName().trim().isEmpty()) {
                details.append("By: ").append(item.getUserName());
            }
            // trim drops the newline left after the last Description or Link line when the parts
            // after it are missing.
            holder.expandedInfoText.setText(details.toString().trim());
            // A recycled row starts collapsed.
            holder.expandedContent.setVisibility(View.GONE);

            // Card tap toggles expanded content
            if (holder.card != null) {
                // The listener is set again on every bind, replacing the one left from the row's
                // previous item; it flips whatever visibility the detail block has at tap time.
                holder.card.setOnClickListener(v -> {
                    holder.expandedContent.setVisibility(
                            holder.expandedContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE
                    );
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return timelineList.size();
    }

    /** Replaces the list contents and refreshes the view */
    public void updateData(List<TimelineItem> newTimelineList) {
        this.timelineList.clear();
        this.timelineList.addAll(newTimelineList);
        // Rebinds every row, and since each bind hides the detail block, any expanded row
        // collapses again.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, time;
        View line;
        LinearLayout expandedContent;
        TextView expandedInfoText;
        View card;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.timeline_title);
            time = itemView.findViewById(R.id.timeline_date);
            line = itemView.findViewById(R.id.timeline_line);
            expandedContent = itemView.findViewById(R.id.timeline_expanded_content);
            expandedInfoText = itemView.findViewById(R.id.timeline_expanded_info);
            card = itemView.findViewById(R.id.timeline_card);
        }
    }
}
