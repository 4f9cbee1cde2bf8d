/*
 * Shows a list of CallHistory records in a RecyclerView, one row per call with its date, a
 * readable duration and a phone icon tinted by call type. The adapter owns the current list.
 * updateCallHistory swaps in a new list and uses DiffUtil, so only rows that changed are animated
 * and rebound. Taps and long presses look up the record at the holder's current position and pass
 * it to a listener, if one has been set.
 */
package com.cytalin.opsmanager.phone.CallHistory;

import android.content.Context;
import android.graphics.PorterDuff;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.R;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallHistoryViewHolder> {
    /**
     * Never null, since both the constructor and updateCallHistory replace null with an empty
     * list. The caller's list is held by reference, not copied.
     */
    private List<CallHistory> callHistoryList;
    /**
     * Optional, and null means clicks do nothing. It is read at click time, so it can be set after
     * rows are bound.
     */
    private CallHistoryItemClickListener clickListener;
    /**
     * Used only to resolve icon tint colors in bind.
     */
    private Context context;

    /**
     * Both methods receive the CallHistory at the touched row's current adapter position.
     */
    public interface CallHistoryItemClickListener {
        void onCallHistoryItemClick(CallHistory callHistory);
        void onCallHistoryItemLongClick(CallHistory callHistory);
    }

    public CallHistoryAdapter(Context context, List<CallHistory> callHistoryList) {
        this.context = context;
        this.callHistoryList = callHistoryList != null ? callHistoryList : new ArrayList<>();
    }

    public void setClickListener(CallHistoryItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public CallHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_history, parent, false);
        return new CallHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CallHistoryViewHolder holder, int position) {
        CallHistory callHistory = callHistoryList.get(position);
        holder.bind(callHistory, position);
    }

    @Override
    public int getItemCount() {
        return callHistoryList.size();
    }

    /**
     * The diff is computed synchronously while callHistoryList still holds the old rows. The field
     * must be swapped after calculateDiff returns and before dispatchUpdatesTo, because the
     * rebinds that dispatch triggers read from the new list.
     */
    public void updateCallHistory(List<CallHistory> newCallHistory) {
        // Create a final reference to be used in inner class
        final List<CallHistory> finalNewCallHistory = (newCallHistory != null) ? newCallHistory : new ArrayList<>();

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return callHistoryList.size();
            }

            @Override
            public int getNewListSize() {
                return finalNewCallHistory.size();
            }

            // Rows count as the same call when their callDate timestamps match, whatever their
            // numbers are.
            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Identify by call date as unique key if phone number can be duplicated
                return callHistoryList.get(oldItemPosition).getCallDate() == finalNewCallHistory.get(newItemPosition).getCallDate();
            }

            // Only number, date and type are compared. For example, a row whose duration changes
            // from "30" to "45" with the other three unchanged is not rebound. The old item's
            // phone number must be non-null for equals to be called.
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                CallHistory oldItem = callHistoryList.get(oldItemPosition);
                CallHistory newItem = finalNewCallHistory.get(newItemPosition);
                return oldItem.getPhoneNumber().equals(newItem.getPhoneNumber())
                        && oldItem.getCallDate() == newItem.getCallDate()
                        && oldItem.getCallType() == newItem.getCallType();
            }
        });

        callHistoryList = finalNewCallHistory;
        diffResult.dispatchUpdatesTo(this);
    }

    public class CallHistoryViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ImageView callTypeIcon;
        private TextView callDateText;
        private TextView callDurationText;

        public CallHistoryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            callTypeIcon = itemView.findViewById(R.id.callTypeIcon);
            callDateText = itemView.findViewById(R.id.callTimeText);
            callDurationText = itemView.findViewById(R.id.callDurationText);

            // Set up click listener
            itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    // NO_POSITION is returned while the row is being removed or its position is
                    // pending after a data change. In that case the click is ignored instead of
                    // indexing the list.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onCallHistoryItemClick(callHistoryList.get(position));
                    }
                }
            });

            // Set up long click listener
            itemView.setOnLongClickListener(v -> {
                if (clickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onCallHistoryItemLongClick(callHistoryList.get(position));
                        // True consumes the long press. Without a listener or a valid position,
                        // false lets the view fall back to its default handling.
                        return true;
                    }
                }
                return false;
            });
        }

        /**
         * A duration is either a seconds string from the call log or a label set by the
         * CallHistory constructor. Only the first kind is reformatted.
         */
        public void bind(CallHistory callHistory, int position) {
            // Set the date
            callDateText.setText(callHistory.getFormattedDate());

            // Set the duration text
            String durationText = callHistory.getDuration();

            // Check if it's a numeric string (duration in seconds)
            if (durationText != null && !durationText.equals("Not Connected") &&
                    !durationText.equals("Not Received")) {
                // "Missed" and "Rejected" are not excluded above, so they reach parseLong, fail,
                // and are shown as stored. A value such as "125" becomes "2m 5s".
                try {
                    // Parse as a long and format using our helper
                    long seconds = Long.parseLong(durationText);
                    durationText = CallLogHelper.formatCallDuration(seconds);
                } catch (NumberFormatException e) {
                    // Keep original text if not a number (e.g., "Missed", "Rejected", etc.)
                    Log.d("CallHistoryAdapter", "Non-numeric duration: " + durationText);
                }
            }

            callDurationText.setText(durationText);

            // Set the call icon tinted by call type
            callTypeIcon.setImageResource(R.drawable.ic_call);
            int iconColor;

            // The tint follows the raw type code, not the duration label. An incoming call shown
            // as "Not Received" is still blue, and rejected or any other code falls to gray.
            switch (callHistory.getCallType()) {
                case CallLog.Calls.INCOMING_TYPE:
                    iconColor = ContextCompat.getColor(context, android.R.color.holo_blue_dark);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    iconColor = ContextCompat.getColor(context, android.R.color.holo_green_dark);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    iconColor = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                    break;
                default:
                    iconColor = ContextCompat.getColor(context, android.R.color.darker_gray);
                    break;
            }

            // SRC_IN recolors the icon's visible pixels with iconColor and keeps its shape.
            callTypeIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
