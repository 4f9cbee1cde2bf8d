/*
 * Gathers call history from two sources: the app's own database through DBHandler and, when
 * READ_CALL_LOG is granted, the system call log. getCallHistoryForNumber merges them, skipping
 * system rows whose timestamp already appears among the database rows, then caps the total at the
 * limit and sorts newest first. getRecentCallHistory reads the database alone. The static
 * formatters turn timestamps and second counts into display strings, and CallHistoryAdapter uses
 * formatCallDuration for its rows.
 */
package com.cytalin.opsmanager.phone.CallHistory;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cytalin.opsmanager.Database.DBHandler;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallLogHelper {
    private static final String TAG = "CallLogHelper";

    /**
     * A limit of zero or less means no cap. Without the permission, the database list is returned
     * in the order DBHandler gave it and is not sorted here.
     */
    public static List<CallHistory> getCallHistoryForNumber(Context context, String phoneNumber, int limit) {
        // First, check local database
        DBHandler dbHandler = new DBHandler(context);
        List<CallHistory> callHistory = dbHandler.getCallHistoryForNumber(phoneNumber, limit);

        // Then check system call log if permission is granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {

            // Keeps only digits and '+', so "(555) 123-4567" becomes "5551234567", which LIKE then
            // matches anywhere in the stored number. A null number gives "", and the pattern "%%"
            // matches every non-null number.
            String formattedNumber = formatPhoneNumber(phoneNumber);
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[] {
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.TYPE
            };

            String selection = CallLog.Calls.NUMBER + " LIKE ?";
            String[] selectionArgs = new String[] { "%" + formattedNumber + "%" };
            // Newest first, so when the limit is reached it is the oldest system entries that are
            // left out.
            String sortOrder = CallLog.Calls.DATE + " DESC";

            try (Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, sortOrder)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Create a map to track already seen timestamps
                    Map<Long, Boolean> seenTimestamps = new HashMap<>();

                    // First, add existing timestamps from database records
                    for (CallHistory existing : callHistory) {
                        seenTimestamps.put(existing.getCallDate(), true);
                    }

                    do {
                        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        String duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

                        // Skip if this timestamp already exists in a database record
                        if (seenTimestamps.containsKey(date)) {
                            continue;
                        }

                        String formattedDate = formatCallDate(date);

                        // Ensure duration is in seconds
                        String durationSeconds = duration;
                        // Numeric durations are rewritten in plain form, so "00" becomes "0" and
                        // still matches the "0" test in CallHistory. Negative values, non-numeric
                        // values and null, which parseLong rejects, pass through unchanged.
                        try {
                            long durationValue = Long.parseLong(duration);
                            if (durationValue >= 0) {
                                durationSeconds = String.valueOf(durationValue);
                            }
                        } catch (NumberFormatException e) {
                            // If not a valid number, keep as is
                            Log.d(TAG, "Non-numeric duration: " + duration);
                        }

                        CallHistory systemRecord = new CallHistory(
                                number,
                                name != null ? name : "",
                                date,
                                formattedDate,
                                durationSeconds,
                                type
                        );

                        // Add to the result list while it is below the limit
                        if (limit <= 0 || callHistory.size() < limit) {
                            callHistory.add(systemRecord);
                        }

                        // If we have a limit and have reached it, stop adding more
                        if (limit > 0 && callHistory.size() >= limit) {
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Any failure ends the merge, but the records gathered so far are still sorted and
                // returned.
                Log.e(TAG, "Error reading system call log", e);
            }

            // Sort the combined list by date (newest first)
            Collections.sort(callHistory, (call1, call2) ->
                    Long.compare(call2.getCallDate(), call1.getCallDate()));
        }

        return callHistory;
    }

    /**
     * Reads the app database only, never the system call log, so it needs no call-log permission.
     */
    public static List<CallHistory> getRecentCallHistory(Context context, int limit) {
        DBHandler dbHandler = new DBHandler(context);

        // Only return data from database
        return dbHandler.getRecentCallHistory(limit);
    }

    public static void saveCall(Context context, String phoneNumber, String contactName,
                                long callDate, String duration, int callType) {
        DBHandler dbHandler = new DBHandler(context);

        // Generate date string
        String formattedDate = formatCallDate(callDate);

        // Save to database
        dbHandler.addCallLog(phoneNumber, contactName, formattedDate, callDate, duration, callType, null);
    }

    public static String formatCallDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * For 3725 seconds this gives "1h 2m 5s". For 3605 it gives "1h 0m 5s", because minutes are
     * written whenever hours are. For 45 it gives "45s", and zero or negative counts give "0s".
     */
    public static String formatCallDuration(long seconds) {
        if (seconds <= 0) return "0s";

        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (minutes > 0 || hours > 0) {
            sb.append(minutes).append("m ");
        }
        sb.append(secs).append("s");

        return sb.toString();
    }

    private static String formatPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return "";
        return phoneNumber.replaceAll("[^\\d+]", "");
    }
}
