/*
 * Feeds task log entries into a RecyclerView as chat bubbles, each bound into message_item_layout
 * with its text and time. The adapter owns its list, which setMessages replaces and addMessage
 * extends, each issuing the matching change notification. The side a bubble sits on depends on the
 * message's action type and on whether the viewer, currentUserId, is the task's assigner,
 * fromUserId.
 */
package com.cytalin.opsmanager.Task.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Models.TaskLogListModel;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatViewHolder> {

    /**
     * Owned by the adapter: setMessages copies elements into it, so later changes to the caller's
     * list are not seen.
     */
    private final List<TaskLogListModel> messages = new ArrayList<>();
    private final int currentUserId;
    /**
     * Id of the user who assigned the task; compared with currentUserId to tell whether the viewer
     * is the assigner.
     */
    private final int fromUserId;

    public ChatMessageAdapter(int currentUserId, int fromUserId) {
        this.currentUserId = currentUserId;
        this.fromUserId = fromUserId;
    }

    /**
     * Replaces all rows and redraws everything; a null argument throws NullPointerException from
     * addAll.
     */
    public void setMessages(List<TaskLogListModel> newMessages) {
        messages.clear();
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    public void addMessage(TaskLogListModel message) {
        messages.add(message);
        // Notifies only the appended position, for example index 4 after the fifth message.
        notifyItemInserted(messages.size() - 1);
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_item_layout, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        TaskLogListModel message = messages.get(position);

        // --- Decide alignment ---
        boolean isCurrentUserAssigner = (currentUserId == fromUserId);
        // A bubble is the viewer's own when its action type, compared case-insensitively, names
        // the viewer's role: REPLY_ASSIGNER when the viewer assigned the task, REPLY_ASSIGNEE
        // otherwise. Any other action type is drawn as the other side's message.
        boolean isMine = ("REPLY_ASSIGNER".equalsIgnoreCase(message.getAction_type()) && isCurrentUserAssigner) ||
                ("REPLY_ASSIGNEE".equalsIgnoreCase(message.getAction_type()) && !isCurrentUserAssigner);

        // --- Set text and time ---
        holder.messageText.setText(message.getDescription());
        // Falls back to updated_at when created_at is null.
        holder.messageTime.setText(message.getCreated_at() != null ? message.getCreated_at() : message.getUpdated_at());

        // --- Set gravity and width ---
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.bubbleContainer.getLayoutParams();
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = isMine ? android.view.Gravity.END : android.view.Gravity.START;
        holder.bubbleContainer.setLayoutParams(params);

        int screenWidth = holder.itemView.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = (int) (screenWidth * 0.8f);
        holder.bubbleContainer.setMinimumWidth(0);

        // --- Set background and colors ---
        holder.bubbleContainer.setBackgroundResource(
                isMine ? R.drawable.message_drawable : R.drawable.message_drawable_light
        );

        holder.messageText.setTextColor(isMine ? Color.WHITE : Color.BLACK);
        holder.messageTime.setTextColor(
                holder.itemView.getResources().getColor(isMine ? R.color.dark_gray : R.color.light_gray)
        );
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ChatViewHolder extends RecyclerView.ViewHolder {
        LinearLayout bubbleContainer;
        TextView messageText;
        TextView messageTime;

        ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            bubbleContainer = itemView.findViewById(R.id.bubbleContainer);
            messageText = itemView.findViewById(R.id.messageText);
            messageTime = itemView.findViewById(R.id.messageTime);
        }
    }
}
