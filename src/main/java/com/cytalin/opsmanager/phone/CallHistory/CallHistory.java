package com.cytalin.opsmanager.phone.CallHistory;

import android.provider.CallLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallHistory {
    private String phoneNumber;
    private String contactName;
    private long callDate;
    private String duration;
    private int callType; // Store the call type code from CallLog.Calls
    private boolean isConnected; // Flag to track if call was connected or not

    /**
     * Only types other than missed, rejected and 0, and incoming calls not of duration "0", keep
     * the given duration and count as connected. The rest replace the duration with a fixed label.
     */
    public CallHistory(String phoneNumber, String contactName, long callDate, String formattedDate, String duration, int callType) {
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
        this.callDate = callDate;
        this.callType = callType;

        // Determine if call was connected based on call type
        if (callType == CallLog.Calls.MISSED_TYPE) {
            // Missed calls are never connected
            this.duration = "Missed";
            this.isConnected = false;
        } else if (callType == CallLog.Calls.REJECTED_TYPE) {
            // Call was explicitly rejected
            this.duration = "Rejected";
            this.isConnected = false;
        } else if (callType == 0) {
            // Unknown call type is treated as not connected
            this.duration = "Not Connected";
            this.isConnected = false;
        } else if (callType == CallLog.Calls.INCOMING_TYPE && "0".equals(duration)) {
            // Incoming calls without talk time are treated as not received
            this.duration = "Not Received";
            // An answered incoming call has a duration and keeps it below as connected.
            this.isConnected = false;
        } else {
            this.duration = duration;
            this.isConnected = true;
        }
    }

    // Getters
    public boolean isConnected() {
        return isConnected;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public long getCallDate() {
        return callDate;
    }

    public String getDuration() {
        return duration;
    }

    public int getCallType() {
        return callType;
    }

    public String getFormattedDate() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the device locale and time zone with a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date(callDate));
    }

    /**
     * Checks if this call record represents a missed call
     * @return true if this was a missed call
     */
    public boolean isMissed() {
        // Incoming records of duration "0" are stored as not connected, so this is true for them
        // as well as for missed ones.
        return callType == CallLog.Calls.MISSED_TYPE ||
                (callType == CallLog.Calls.INCOMING_TYPE && !isConnected);
    }

    /**
     * Checks if this call record represents a rejected call
     * @return true if this was a rejected call
     */
    public boolean isRejected() {
        // Type 0 is always stored as not connected, so it counts as rejected here.
        return callType == CallLog.Calls.REJECTED_TYPE ||
                (callType == 0 && !isConnected);
    }

    /**
     * Checks if this call record represents an outgoing call
     * @return true if this was an outgoing call
     */
    public boolean isOutgoing() {
        return callType == CallLog.Calls.OUTGOING_TYPE ||
                (callType == CallLog.Calls.OUTGOING_TYPE && isConnected);
    }

    /**
     * Checks if this call record represents an incoming call
     * @return true if this was an incoming call
     */
    public boolean isIncoming() {
        return callType == CallLog.Calls.INCOMING_TYPE ||
                (callType == CallLog.Calls.OUTGOING_TYPE && isConnected && !isOutgoing());
    }
}
