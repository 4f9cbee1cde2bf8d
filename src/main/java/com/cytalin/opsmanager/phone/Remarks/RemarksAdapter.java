/*
 * Binds call remarks to item_remark rows in a RecyclerView. Each row shows the call's date and
 * time, the remark text, how long ago the remark was added, and an icon whose colour and rotation
 * encode the call type; the number view is hidden. updateRemarks swaps the whole list at once and
 * triggers a full rebind.
 */
package com.cytalin.opsmanager.phone.Remarks;

import android.content.Context;
import android.graphics.PorterDuff;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.opsmanager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RemarksAdapter extends RecyclerView.Adapter<RemarksAdapter.RemarkViewHolder> {

    private Context context;
    private List<RemarksHelper.CallRemark> remarksList;
    private String phoneNumber;

    public RemarksAdapter(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        // Starts as an empty list, so the RecyclerView can ask for the item count before the first
        // updateRemarks.
        this.remarksList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RemarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_remark, parent, false);
        return new RemarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RemarkViewHolder holder, int position) {
        RemarksHelper.CallRemark remark = remarksList.get(position);
        holder.bind(remark);
    }

    @Override
    public int getItemCount() {
        return remarksList.size();
    }

    /**
     * Stores the caller's list reference rather than a copy. notifyDataSetChanged then rebinds
     * every visible row, since no per-item difference is worked out.
     */
    public void updateRemarks(List<RemarksHelper.CallRemark> newRemarks) {
        this.remarksList = newRemarks;
        notifyDataSetChanged();
    }

    /**
     * Declared as an inner class so setCallTypeIcon can use the adapter's context to resolve
     * colours.
     */
    class RemarkViewHolder extends RecyclerView.ViewHolder {
        private TextView callDateText;
        private TextView callTimeText;
        private TextView remarkText;
        private TextView addedTimeText;
        private TextView callNumberText;
        private ImageView callTypeIcon;

        public RemarkViewHolder(@NonNull View itemView) {
            super(itemView);
            callDateText = itemView.findViewById(R.id.callDateText);
            callTimeText = itemView.findViewById(R.id.callTimeText);
            remarkText = itemView.findViewById(R.id.remarkText);
            addedTimeText = itemView.findViewById(R.id.addedTimeText);
            callNumberText = itemView.findViewById(R.id.callNumberText);
            callTypeIcon = itemView.findViewById(R.id.callTypeIcon);
        }

        public void bind(RemarksHelper.CallRemark remark) {
            // Hide number since we're filtering by number anyway
            callNumberText.setVisibility(View.GONE);
            
            // Format date and time
            Date callDate = new Date(remark.getCallDate());
            // Both patterns follow the device locale. A call at 14:05, for example, gives "2:05
            // PM" in an English locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
            
            callDateText.setText(dateFormat.format(callDate));
            callTimeText.setText(timeFormat.format(callDate));
            
            // Remark text
            remarkText.setText(remark.getRemark());
            
            // Relative time for when remark was added
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                remark.getTimestampCreated(),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            );
            addedTimeText.setText("Added " + relativeTime);
            
            // Set call type icon
            setCallTypeIcon(callTypeIcon, remark.getCallType());
        }
        
        private Integer getCallTypeForDate(long callDate) {
            // Unused
            return null;
        }

        
        /**
         * Every branch sets the image, rotation and colour. This matters because a recycled holder
         * would otherwise keep the previous row's rotation or tint.
         */
        private void setCallTypeIcon(ImageView iconView, int callType) {
            switch (callType) {
                // Incoming and missed calls both rotate the handset 180 degrees and differ only in
                // green versus red.
                case CallLog.Calls.INCOMING_TYPE:
                    iconView.setImageResource(R.drawable.ic_call);
                    iconView.setRotation(180);
                    iconView.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_green_dark), 
                                          PorterDuff.Mode.SRC_IN);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    iconView.setImageResource(R.drawable.ic_call);
                    iconView.setRotation(0);
                    iconView.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_blue_dark), 
                                          PorterDuff.Mode.SRC_IN);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    iconView.setImageResource(R.drawable.ic_call);
                    iconView.setRotation(180);
                    iconView.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_red_dark), 
                                          PorterDuff.Mode.SRC_IN);
                    break;
                // Any other call type, such as rejected or voicemail, gets an unrotated grey icon.
                default:
                    iconView.setImageResource(R.drawable.ic_call);
                    iconView.setRotation(0);
                    iconView.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray), 
                                          PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
