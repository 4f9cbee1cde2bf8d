/*
 * Defines CallRemark, the value shown in the remarks screens, plus static helpers that read and
 * write remarks through a new DBHandler on each call. saveRemarkForCallWithDetails decides whether
 * to insert a new call-log row or update the remark on an existing one. filterRemarksByTitle does
 * the in-memory search used by the remarks list.
 */
package com.cytalin.opsmanager.phone.Remarks;

import android.content.Context;
import android.provider.CallLog;

import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.phone.CallHistory.CallLogHelper;

import java.util.ArrayList;
import java.util.List;

public class RemarksHelper {
    
    private static final String TAG = "RemarksHelper";
    
    /**
     * A remark's identity is its phone number plus call time; text, type, duration and creation
     * time do not affect equals or hashCode. phoneNumber must be non-null for both to work.
     */
    public static class CallRemark {
        private String phoneNumber;
        private long callDate;
        private String remark;
        private long timestampCreated;
        private int callType;
        private String callDuration;
        
        /**
         * Given no type or duration, the remark defaults to outgoing with an empty duration, and
         * its creation time is set to now.
         */
        public CallRemark(String phoneNumber, long callDate, String remark) {
            this.phoneNumber = phoneNumber;
            this.callDate = callDate;
            this.remark = remark;
            this.timestampCreated = System.currentTimeMillis();
            this.callType = CallLog.Calls.OUTGOING_TYPE; // Default to outgoing
            this.callDuration = "";
        }
        
        public CallRemark(String phoneNumber, long callDate, String remark, int callType, String callDuration) {
            this.phoneNumber = phoneNumber;
            this.callDate = callDate;
            this.remark = remark;
            this.timestampCreated = System.currentTimeMillis();
            this.callType = callType;
            this.callDuration = callDuration;
        }
        
        /**
         * The only constructor that takes a given creation time instead of stamping the current
         * time.
         */
        public CallRemark(String phoneNumber, long callDate, String remark, int callType, String callDuration, long timestampCreated) {
            this.phoneNumber = phoneNumber;
            this.callDate = callDate;
            this.remark = remark;
            this.timestampCreated = timestampCreated;
            this.callType = callType;
            this.callDuration = callDuration;
        }
        
        public String getPhoneNumber() {
            return phoneNumber;
        }
        
        public long getCallDate() {
            return callDate;
        }
        
        public String getRemark() {
            return remark;
        }
        
        public long getTimestampCreated() {
            return timestampCreated;
        }
        
        public int getCallType() {
            return callType;
        }
        
        public String getCallDuration() {
            return callDuration;
        }
        
        public void setRemark(String remark) {
            this.remark = remark;
        }
        
        public void setCallType(int callType) {
            this.callType = callType;
        }
        
        public void setCallDuration(String callDuration) {
            this.callDuration = callDuration;
        }
        
        public void setTimestampCreated(long timestampCreated) {
            this.timestampCreated = timestampCreated;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            CallRemark that = (CallRemark) obj;
            // Two remarks for the same number and call time are equal even when their texts
            // differ.
            return phoneNumber.equals(that.phoneNumber) && callDate == that.callDate;
        }
        
        @Override
        public int hashCode() {
            int result = phoneNumber.hashCode();
            // Folds the 64-bit time into 32 bits the way Long.hashCode does. For callDate 2^32 +
            // 5, XOR with the upper word 1 gives 2^32 + 4, and the int cast keeps 4.
            result = 31 * result + (int) (callDate ^ (callDate >>> 32));
            return result;
        }
    }
    
    public static void saveRemarkForCall(Context context, String phoneNumber, long callDate, String remark) {
        DBHandler dbHandler = new DBHandler(context);
        dbHandler.updateCallLogRemark(phoneNumber, callDate, remark);
    }
    
    public static String getRemarkForCall(Context context, String phoneNumber, long callDate) {
        DBHandler dbHandler = new DBHandler(context);
        return dbHandler.getRemarkForCall(phoneNumber, callDate);
    }
    
    public static List<CallRemark> getAllRemarksForNumber(Context context, String phoneNumber) {
        DBHandler dbHandler = new DBHandler(context);
        return dbHandler.getAllRemarksForNumber(phoneNumber);
    }
    
    public static void saveRemarkForCallWithDetails(Context context, String phoneNumber, long callDate, String remark, int callType, String callDuration) {
        DBHandler dbHandler = new DBHandler(context);
        
        // A null result is read as "no row exists for this call yet", which chooses insert over
        // update.
        String existingRemark = dbHandler.getRemarkForCall(phoneNumber, callDate);
        if (existingRemark == null) {
            String formattedDate = CallLogHelper.formatCallDate(callDate);
            // Stores both the formatted date string and the raw millisecond time; the second
            // argument is passed as null.
            dbHandler.addCallLog(phoneNumber, null, formattedDate, callDate, callDuration, callType, remark);
        } else {
            dbHandler.updateCallLogRemark(phoneNumber, callDate, remark);
        }
    }
    
    /**
     * Matches the query against the remark text, ignoring case by lowercasing both in the default
     * locale. Returns a new list in input order and leaves the input unchanged. An empty query
     * matches every remark, since every string contains the empty string. Each remark's text must
     * be non-null.
     */
    public static List<CallRemark> filterRemarksByTitle(List<CallRemark> remarks, String query) {
        List<CallRemark> filteredRemarks = new ArrayList<>();
        String lowercaseQuery = query.toLowerCase();
        
        for (CallRemark remark : remarks) {
            if (remark.getRemark().toLowerCase().contains(lowercaseQuery)) {
                filteredRemarks.add(remark);
            }
        }
        
        return filteredRemarks;
    }
}
