/*
 * Binds a list of leave requests into RecyclerView cards and opens a full-height bottom sheet with
 * details and an event timeline when a card is tapped. onBindViewHolder fills each card from a
 * LeaveRequest, parsing its day-month-year dates to show a readable range and an inclusive day
 * count; a tap plays a short press animation and then calls showDetailBottomSheet. The sheet reads
 * timeline rows through DBHandler and falls back to one or two built-in events when none come
 * back. Only pending requests can be cancelled, through a confirming Snackbar that writes the new
 * status to the database and refreshes the list. Two index fields carry state between calls: the
 * highlighted card, set through highlightItem, and the one expanded timeline entry in the open
 * sheet.
 */
package com.cytalin.opsmanager.Leave;

import android.animation.LayoutTransition;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the caller's list by reference, so a change made to one of its request objects, such as a
 * cancellation, appears once the adapter is notified.
 */
public class LeaveHistoryAdapter extends RecyclerView.Adapter<LeaveHistoryAdapter.LeaveViewHolder> {

    private Context context;
    private List<LeaveRequest> leaveRequests;
    /**
     * Parses the stored start and end strings, which are expected as two-digit day, month and
     * four-digit year separated by dashes; a string in another shape throws ParseException and the
     * raw text is shown instead.
     */
    private SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    /**
     * Output pattern for dates on cards and in the sheet: abbreviated month, unpadded day, then
     * four-digit year.
     */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
    /**
     * Adapter position of the card drawn with the highlight colour and pulse; -1 means no card is
     * highlighted.
     */
    private int highlightedPosition = -1;
    /**
     * Created in the constructor and used both to read timeline events and to write cancellations.
     */
    private DBHandler dbHandler;
    /**
     * Child index, inside the open sheet's timeline container, of the entry whose details are
     * showing; -1 when all are collapsed. It is reset each time a sheet opens, because the field
     * outlives any one dialog.
     */
    private int expandedTimelineItemPosition = -1;

    public LeaveHistoryAdapter(Context context, List<LeaveRequest> leaveRequests) {
        this.context = context;
        this.leaveRequests = leaveRequests;
        this.dbHandler = new DBHandler(context);
    }

    @NonNull
    @Override
    public LeaveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the layout's root must
        // be a MaterialCardView, since the holder casts it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_leave_history, parent, false);
        return new LeaveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LeaveViewHolder holder, int position) {
        // This same object is captured by the click listener below, so the sheet and any later
        // cancellation act on the list's own entry.
        LeaveRequest leaveRequest = leaveRequests.get(position);

        // Set data to views
        holder.leaveType.setText(leaveRequest.getLeaveType());

        // Both strings go through inputDateFormat; if either throws, the catch below shows both
        // raw strings and N/A for the duration, and the null branch gives the same result.
        try {
            // Format and calculate dates and duration
            Date startDate = inputDateFormat.parse(leaveRequest.getStartDate());
            Date endDate = inputDateFormat.parse(leaveRequest.getEndDate());

            if (startDate != null && endDate != null) {
                // Calculate duration in days
                long durationInMillis = Math.abs(endDate.getTime() - startDate.getTime());
                // Math.abs makes a reversed range count the same as a forward one. Rounding to
                // whole days absorbs the hour a daylight saving change adds or removes, and the
                // + 1 counts both end days: a start and end two days apart give 172800000 ms,
                // which is 2 days and is shown as "3 days", and equal dates show "1 day".
                long durationInDays = Math.round(durationInMillis / (double) TimeUnit.DAYS.toMillis(1)) + 1; // +1 to include both start and end days

                // Format dates for display
                String formattedStartDate = displayDateFormat.format(startDate);
                String formattedEndDate = displayDateFormat.format(endDate);

                // Both dates are reformatted with displayDateFormat, so the card never shows the
                // stored dash form when parsing succeeds.
                holder.fromDate.setText(formattedStartDate);
                holder.toDate.setText(formattedEndDate);

                // Set duration
                String durationText = durationInDays + (durationInDays == 1 ? " day" : " days");
                holder.leaveDuration.setText(durationText);
            } else {
                // Fallback if parsing fails
                holder.fromDate.setText(leaveRequest.getStartDate());
                holder.toDate.setText(leaveRequest.getEndDate());
                holder.leaveDuration.setText("N/A");
            }
        } catch (ParseException e) {
            // Fallback to original dates if parsing fails
            holder.fromDate.setText(leaveRequest.getStartDate());
            holder.toDate.setText(leaveRequest.getEndDate());
            holder.leaveDuration.setText("N/A");
        }

        holder.reason.setText(leaveRequest.getReason());
        holder.status.setText(leaveRequest.getStatus());

        // Set submission date if available, otherwise use current date
        String submissionDateText = "Submitted on ";
        // A stored submission text is shown exactly as saved; without one, today's date from
        // getCurrentDate is shown, so such a row shows whatever day it was last bound.
        if (leaveRequest.getSubmissionDate() != null) {
            submissionDateText += leaveRequest.getSubmissionDate();
        } else {
            submissionDateText += getCurrentDate();
        }
        holder.submissionDate.setText(submissionDateText);

        // Set appropriate status background and status bar color
        String status = leaveRequest.getStatus();
        // Only the exact, case-sensitive strings "Approved" and "Rejected" get their own tag and
        // bar colours; "Pending", "Cancelled" or any other text share the pending tag and the dark
        // primary bar.
        if ("Approved".equals(status)) {
            holder.status.setBackgroundResource(R.drawable.status_tag_approved);
            holder.statusBar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorApproved));
        } else if ("Rejected".equals(status)) {
            holder.status.setBackgroundResource(R.drawable.status_tag_rejected);
            holder.statusBar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRejected));
        } else { // Any other status
            holder.status.setBackgroundResource(R.drawable.status_tag_pending);
            holder.statusBar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }

        // Highlight the selected item
        if (position == highlightedPosition) {
            // The pulse fades from 0.7 to full opacity in 300 ms, and one REVERSE repeat plays it
            // back the other way, so it runs 600 ms in all.
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorHighlight));

            AlphaAnimation pulse = new AlphaAnimation(0.7f, 1.0f);
            pulse.setDuration(300);
            pulse.setRepeatMode(AlphaAnimation.REVERSE);
            pulse.setRepeatCount(1);
            holder.cardView.startAnimation(pulse);
        } else {
            // Resetting to white and clearing the animation matters because a recycled holder may
            // still carry the highlight from another position.
            holder.cardView.setCardBackgroundColor(Color.WHITE);
            holder.cardView.clearAnimation();
        }

        // Set up click animation and open detail dialog
        View.OnClickListener detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // Shrinks the view to 95% over 50 ms, grows it back over 100 ms, and only then
                // opens the sheet, so the details appear about 150 ms after the tap.
                v.animate()
                        .scaleX(0.95f)
                        .scaleY(0.95f)
                        .setDuration(50)
                        .withEndAction(() -> {
                            v.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(100)
                                    .withEndAction(() -> showDetailBottomSheet(leaveRequest))
                                    .start();
                        })
                        .start();
            }
        };

        // The whole card and the view-details text share one listener, so either opens the same
        // sheet for this request; each rebind replaces both listeners with ones bound to the new
        // item.
        holder.cardView.setOnClickListener(detailClickListener);
        holder.viewDetailsText.setOnClickListener(detailClickListener);
    }

    /**
     * Builds a new BottomSheetDialog on every call, fills it from the request, builds its timeline
     * and shows it; the only state shared with earlier sheets is expandedTimelineItemPosition.
     */
    private void showDetailBottomSheet(LeaveRequest leaveRequest) {
        // Create and configure the bottom sheet dialog
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.BottomSheetDialogTheme);

        // Inflate the layout
        View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.dialog_leave_detail, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // Configure the bottom sheet behavior
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
        // After setContentView the view's parent is the sheet container that carries the
        // BottomSheetBehavior; the sheet opens fully expanded and cannot be dragged down, which
        // leaves the buttons below as the in-sheet way to close it.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setDraggable(false); // Prevent dragging

        // Set the bottom sheet to cover the full screen height
        ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();
        int windowHeight = context.getResources().getDisplayMetrics().heightPixels;
        // The display's pixel height is used as the sheet height, so the sheet fills the screen.
        layoutParams.height = windowHeight;
        bottomSheetView.setLayoutParams(layoutParams);

        // Get references to views
        TextView dialogLeaveType = bottomSheetView.findViewById(R.id.dialog_leave_type);
        TextView dialogLeaveDuration = bottomSheetView.findViewById(R.id.dialog_leave_duration);
        TextView dialogLeaveStatus = bottomSheetView.findViewById(R.id.dialog_leave_status);
        TextView dialogDateRange = bottomSheetView.findViewById(R.id.dialog_date_range);
        TextView dialogLeaveReason = bottomSheetView.findViewById(R.id.dialog_leave_reason);
        Button btnClose = bottomSheetView.findViewById(R.id.btn_close_dialog);
        Button btnCancelLeave = bottomSheetView.findViewById(R.id.btn_cancel_leave);
        LinearLayout timelineContainer = bottomSheetView.findViewById(R.id.timeline_container);

        // Set up animations for timeline container
        if (timelineContainer.getLayoutTransition() == null) {
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            layoutTransition.setDuration(300);
            timelineContainer.setLayoutTransition(layoutTransition);
        }

        // Set up animation for status tag
        dialogLeaveStatus.setAlpha(0f);
        dialogLeaveStatus.setScaleX(0.7f);
        dialogLeaveStatus.setScaleY(0.7f);

        // Clear previous timeline
        timelineContainer.removeAllViews();

        // Set data with formatted dates
        dialogLeaveType.setText(leaveRequest.getLeaveType());
        dialogLeaveStatus.setText(leaveRequest.getStatus());
        dialogLeaveReason.setText(leaveRequest.getReason());

        // Format dates and calculate duration
        try {
            // Same inclusive day count as on the card. On a ParseException only the range falls
            // back to the raw strings, and the duration text is not set.
            Date startDate = inputDateFormat.parse(leaveRequest.getStartDate());
            Date endDate = inputDateFormat.parse(leaveRequest.getEndDate());

            if (startDate != null && endDate != null) {
                // Calculate duration in days
                long durationInMillis = Math.abs(endDate.getTime() - startDate.getTime());
                long durationInDays = Math.round(durationInMillis / (double) TimeUnit.DAYS.toMillis(1)) + 1;

                String durationText = durationInDays + (durationInDays == 1 ? " day" : " days");
                dialogLeaveDuration.setText(durationText);

                // Format dates
                String formattedStartDate = displayDateFormat.format(startDate);
                String formattedEndDate = displayDateFormat.format(endDate);
                dialogDateRange.setText(formattedStartDate + " - " + formattedEndDate);
            }
        } catch (ParseException e) {
            // Fallback
            dialogDateRange.setText(leaveRequest.getStartDate() + " - " + leaveRequest.getEndDate());
        }

        // Get timeline events from database for this leave request
        List<LeaveTimelineItem> timelineItems = getLeaveTimelineItems(leaveRequest.getId());

        // If no timeline items are found, create default ones
        if (timelineItems.isEmpty()) {
            // Add initial submission item
            timelineItems.add(new LeaveTimelineItem(
                    1, // ID
                    leaveRequest.getId(), // Leave request ID
                    "Submitted",
                    leaveRequest.getSubmissionDate() != null ? leaveRequest.getSubmissionDate() : getCurrentDate() + " at " + getCurrentTime(),
                    "Leave request submitted",
                    "You"
            ));

            // Add status change if not pending
            if (!"Pending".equals(leaveRequest.getStatus())) {
                timelineItems.add(new LeaveTimelineItem(
                        2, // ID
                        leaveRequest.getId(), // Leave request ID
                        leaveRequest.getStatus(),
                        leaveRequest.getStatusDate() != null ? leaveRequest.getStatusDate() : getCurrentDate() + " at " + getCurrentTime(),
                        leaveRequest.getStatus() + " by Manager",
                        "Manager"
                ));
            }
        }

        // Style status tag based on status
        String status = leaveRequest.getStatus();
        // Same status-to-tag mapping as on the card, without the status bar.
        if ("Approved".equals(status)) {
            dialogLeaveStatus.setBackgroundResource(R.drawable.status_tag_approved);
        } else if ("Rejected".equals(status)) {
            dialogLeaveStatus.setBackgroundResource(R.drawable.status_tag_rejected);
        } else {
            dialogLeaveStatus.setBackgroundResource(R.drawable.status_tag_pending);
        }

        // Show the dialog first
        bottomSheetDialog.show();

        // Trigger animations after dialog is shown
        dialogLeaveStatus.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(400)
                .setInterpolator(new AnticipateOvershootInterpolator())
                .setStartDelay(200)
                .start();

        // Reset the expanded timeline item position
        expandedTimelineItemPosition = -1;

        // Populate timeline with animations and click functionality
        boolean isLastItem = false;
        // Entries are added in list order, so child i of the container is timeline position i,
        // which the expand logic relies on; only the final entry hides its connecting line.
        for (int i = 0; i < timelineItems.size(); i++) {
            isLastItem = (i == timelineItems.size() - 1);
            addTimelineItemView(timelineContainer, timelineItems.get(i), isLastItem, i);
        }

        // Check if the leave can be cancelled (only pending leaves)
        if ("Pending".equals(status)) {
            btnCancelLeave.setVisibility(View.VISIBLE);
            btnCancelLeave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancellationConfirmation(v, leaveRequest, bottomSheetDialog);
                }
            });
        } else {
            btnCancelLeave.setVisibility(View.GONE);
        }

        // Set up close button with standard click listener
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Slide down animation before dismissing
                View bottomSheet = (View) bottomSheetView.getParent();
                // Slides the sheet down by its own height over 200 ms and dismisses the dialog
                // when the slide ends.
                bottomSheet.animate()
                        .translationY(bottomSheet.getHeight())
                        .setDuration(200)
                        .withEndAction(() -> bottomSheetDialog.dismiss())
                        .start();
            }
        });

        // Set up close X button - find it in the layout and add click listener
        ImageButton btnCloseX = bottomSheetView.findViewById(R.id.btn_close);
        // The X button is looked up separately and wired only if the layout contains it; it closes
        // the sheet with the same slide.
        if (btnCloseX != null) {
            btnCloseX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Slide down animation before dismissing
                    View bottomSheet = (View) bottomSheetView.getParent();
                    bottomSheet.animate()
                            .translationY(bottomSheet.getHeight())
                            .setDuration(200)
                            .withEndAction(() -> bottomSheetDialog.dismiss())
                            .start();
                }
            });
        }
    }

    /**
     * Asks for confirmation in a long Snackbar attached to the tapped button's view; nothing
     * changes unless YES is tapped before the Snackbar goes away.
     */
    private void showCancellationConfirmation(View view, LeaveRequest leaveRequest, BottomSheetDialog dialog) {
        // Add vibration feedback
        vibrate();

        // Show confirmation Snackbar with a YES action
        Snackbar snackbar = Snackbar.make(view, "Are you sure you want to cancel this leave request?", Snackbar.LENGTH_LONG);
        snackbar.setAction("YES", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update the leave request status
                leaveRequest.setStatus("Cancelled");
                leaveRequest.setStatusDate(getCurrentDate() + " at " + getCurrentTime());

                // Update in database
                dbHandler.updateLeaveStatus(
                        Long.parseLong(leaveRequest.getId()),
                        "Cancelled",
                        getCurrentDate() + " at " + getCurrentTime(),
                        "Leave request cancelled by you");

                // Add another vibration for confirmation
                vibrate();

                // Show success toast
                Toast.makeText(context, "Leave request cancelled successfully", Toast.LENGTH_SHORT).show();

                // Dismiss the bottom sheet
                dialog.dismiss();

                // Update the adapter after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The 300 ms delay lets the sheet's dismissal run before every row rebinds;
                    // the whole set is refreshed because no adapter position is known here.
                    notifyDataSetChanged();
                }, 300);
            }
        });

        // Style the snackbar action button
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorRejected));

        // Show the snackbar
        snackbar.show();
    }

    // Retrieve timeline items from the database
    private List<LeaveTimelineItem> getLeaveTimelineItems(String leaveRequestId) {
        // Maps each cursor row to a LeaveTimelineItem in cursor order, reading columns by name;
        // any exception is printed and the rows read before it are returned, and the cursor is
        // closed in every case.
        List<LeaveTimelineItem> items = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = dbHandler.getLeaveTimelineEvents(leaveRequestId);

            // moveToFirst returns false for an empty result, so no rows gives an empty list and
            // the caller builds default events.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    String eventType = cursor.getString(cursor.getColumnIndex("event_type"));
                    String eventDate = cursor.getString(cursor.getColumnIndex("event_date"));
                    String eventDesc = cursor.getString(cursor.getColumnIndex("event_description"));
                    String eventBy = cursor.getString(cursor.getColumnIndex("event_by"));

                    LeaveTimelineItem item = new LeaveTimelineItem(
                            id,
                            leaveRequestId,
                            eventType,
                            eventDate,
                            eventDesc,
                            eventBy
                    );

                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    // Helper method to add an item to the timeline with proper expand/collapse functionality
    private void addTimelineItemView(LinearLayout container, LeaveTimelineItem item, boolean isLast, int position) {
        // Inflates one entry, fills its summary line and hidden detail text, colours its dot and
        // wires the expand toggle; position must equal the index the entry will have among the
        // container's children.
        View timelineView = LayoutInflater.from(context).inflate(R.layout.item_timeline, container, false);

        TextView title = timelineView.findViewById(R.id.timeline_title);
        TextView date = timelineView.findViewById(R.id.timeline_date);
        View dot = timelineView.findViewById(R.id.timeline_dot);
        View line = timelineView.findViewById(R.id.timeline_line);
        MaterialCardView cardView = timelineView.findViewById(R.id.timeline_card);
        LinearLayout expandedContent = timelineView.findViewById(R.id.timeline_expanded_content);
        TextView expandedInfo = timelineView.findViewById(R.id.timeline_expanded_info);

        title.setText(item.getEventDescription());
        date.setText(item.getEventDate() + " • " + item.getEventBy());

        // Set up additional expanded info
        String detailedInfo = "Event: " + item.getEventType() + "\n" +
                "Date: " + item.getEventDate() + "\n" +
                "By: " + item.getEventBy() + "\n\n" +
                "Description: " + item.getEventDescription();
        expandedInfo.setText(detailedInfo);

        // By default, content is collapsed
        expandedContent.setVisibility(View.GONE);

        // Style the dot based on event type
        if ("Submitted".equals(item.getEventType())) {
            dot.setBackgroundResource(R.drawable.circle_secondary);
        } else if ("Approved".equals(item.getEventType())) {
            dot.setBackgroundResource(R.drawable.circle_approved);
        } else if ("Rejected".equals(item.getEventType())) {
            dot.setBackgroundResource(R.drawable.circle_rejected);
        } else if ("Cancelled".equals(item.getEventType())) {
            dot.setBackgroundResource(R.drawable.circle_rejected); // Use same as rejected for cancelled
        } else {
            dot.setBackgroundResource(R.drawable.circle_pending);
        }

        // Hide line for last item
        if (isLast) {
            line.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
        }

        // Set up click listener to expand/collapse content with animation
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add haptic feedback
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // The detail view's visibility is the only record of this entry's state: GONE
                // means this tap expands it.
                boolean isExpanding = expandedContent.getVisibility() == View.GONE;

                if (isExpanding) {
                    // Collapse previous item if it exists
                    if (expandedTimelineItemPosition != -1 && expandedTimelineItemPosition != position) {
                        View previousItem = container.getChildAt(expandedTimelineItemPosition);
                        if (previousItem != null) {
                            View prevExpandedContent = previousItem.findViewById(R.id.timeline_expanded_content);
                            if (prevExpandedContent != null && prevExpandedContent.getVisibility() == View.VISIBLE) {
                                prevExpandedContent.setVisibility(View.GONE);
                                MaterialCardView prevCard = previousItem.findViewById(R.id.timeline_card);
                                prevCard.setStrokeWidth(1);
                                prevCard.setStrokeColor(ContextCompat.getColor(context, R.color.colorPrimaryLight));
                            }
                        }
                    }

                    // Update expanded position
                    expandedTimelineItemPosition = position;

                    // Show with animation
                    expandedContent.setVisibility(View.VISIBLE);
                    // Alpha is set to zero after making the view visible, so it fades in from
                    // fully transparent.
                    expandedContent.setAlpha(0f);
                    expandedContent.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();

                    // Highlight card
                    cardView.setStrokeWidth(2);
                    cardView.setStrokeColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                } else {
                    // Collapse with animation
                    expandedContent.animate()
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction(() -> {
                                expandedContent.setVisibility(View.GONE);
                                expandedTimelineItemPosition = -1;
                            })
                            .start();

                    // Remove highlight
                    cardView.setStrokeWidth(1);
                    cardView.setStrokeColor(ContextCompat.getColor(context, R.color.colorPrimaryLight));
                }
            }
        });

        // Add the view with animation
        container.addView(timelineView);
        // The view is added before the animation, so getChildCount counts this entry: the first
        // entry waits 100 ms, the second 200 ms, and so on, each rising 50 pixels as it fades in.
        timelineView.setAlpha(0f);
        timelineView.setTranslationY(50);
        timelineView.animate()
                .alpha(1f)
                .translationY(0)
                .setDuration(300)
                .setStartDelay(container.getChildCount() * 100) // Staggered animation
                .start();
    }

    // Helper method for vibration feedback
    private void vibrate() {
        // Vibrates for 50 ms only if the device has a vibrator; API 26 and later use a one-shot
        // VibrationEffect at default amplitude, earlier versions the plain millisecond call.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(50);
            }
        }
    }

    private String getCurrentDate() {
        // Formats today with a zero-padded day, unlike displayDateFormat; used for the submission
        // fallback and for timeline and cancellation timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        return sdf.format(new Date());
    }

    private String getCurrentTime() {
        // Current time on a 12-hour clock with an AM/PM marker; callers join it after " at ".
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        return sdf.format(new Date());
    }

    // Set the highlighted position
    public void highlightItem(int position) {
        // Only the old and new positions are rebound, so the old card loses its highlight and the
        // new one pulses; passing -1 clears the highlight without choosing another card.
        int oldHighlightedPosition = highlightedPosition;
        highlightedPosition = position;

        // Notify changes for both old and new positions to update UI
        if (oldHighlightedPosition != -1) {
            notifyItemChanged(oldHighlightedPosition);
        }
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so the count follows that list whenever the adapter is
        // notified.
        return leaveRequests.size();
    }

    public static class LeaveViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per inflated row and reused on every bind of this holder.
         */
        TextView leaveType, fromDate, toDate, reason, status, submissionDate, leaveDuration, viewDetailsText;
        MaterialCardView cardView;
        View statusBar;

        public LeaveViewHolder(@NonNull View itemView) {
            super(itemView);
            leaveType = itemView.findViewById(R.id.leave_type);
            fromDate = itemView.findViewById(R.id.leave_from_date);
            toDate = itemView.findViewById(R.id.leave_to_date);
            reason = itemView.findViewById(R.id.leave_reason);
            status = itemView.findViewById(R.id.leave_status);
            submissionDate = itemView.findViewById(R.id.submission_date);
            leaveDuration = itemView.findViewById(R.id.leave_duration);
            viewDetailsText = itemView.findViewById(R.id.view_details_text);
            // The row's root is the card itself, so this cast fails if item_leave_history has a
            // root of another type.
            cardView = (MaterialCardView) itemView;
            statusBar = itemView.findViewById(R.id.status_bar);
        }
    }
}
