/*
 * Sorts TaskListModel lists in place by deadline or creation time, ascending or descending, chosen
 * by a string key. Each comparator turns a task's timestamp text into epoch milliseconds through
 * parseToMillis, which tries an all-digit epoch first, then a fixed list of date patterns, then
 * the Date string constructor. A null task, a missing time or text that cannot be parsed maps to
 * Long.MAX_VALUE, so such tasks go last in ascending order and first in descending order.
 */
package com.cytalin.opsmanager.Utils;

import android.util.Log;

import com.cytalin.opsmanager.Task.Models.TaskListModel;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Central sorting for TaskListModel lists.
 * Supports: deadline_asc/desc and assigned_at_asc/desc.
 */
public final class TaskSortUtils {


    private TaskSortUtils() {}


    public static void sortTasks(List<TaskListModel> tasks, String sortKey) {
        // sortKey must not be null, since a switch on a null String throws NullPointerException.
        // List.sort is stable, so tasks with equal times, including all unparsed ones, keep their
        // previous relative order.
        switch (sortKey) {
            case "deadline_asc":
                tasks.sort(Comparator.comparingLong(TaskSortUtils::getDeadlineMillisSafe));
                break;
            case "deadline_desc":
                tasks.sort(Comparator.comparingLong(TaskSortUtils::getDeadlineMillisSafe).reversed());
                break;
            case "assigned_at_asc":
                tasks.sort(Comparator.comparingLong(TaskSortUtils::getCreatedAtMillisSafe));
                break;
            case "assigned_at_desc":
                tasks.sort(Comparator.comparingLong(TaskSortUtils::getCreatedAtMillisSafe).reversed());
                break;
            default:
                // unknown key: leave order unchanged
                break;
        }
    }

    // --- Extractors ---
    private static long getCreatedAtMillisSafe(TaskListModel t) {
        return parseToMillis(t != null ? t.getCreatedAt() : null, true /*nullFallback to +INF*/);
    }

    private static long getDeadlineMillisSafe(TaskListModel t) {
        return parseToMillis(t != null ? t.getDeadline_time() : null, true /*nullFallback to +INF*/);
    }

    // --- Parsing ---
    private static long parseToMillis(String raw, boolean forAscending) {
        try {
            if (raw == null) return nullFallback(forAscending);

            String ts = raw.trim();
            if (ts.isEmpty() || "null".equalsIgnoreCase(ts) || "N/A".equalsIgnoreCase(ts)) {
                return nullFallback(forAscending);
            }

            // numeric epoch seconds or millis
            if (ts.matches("^\\d{10,13}$")) {
                // Ten digits are read as seconds and scaled, so 1234567890 becomes 1234567890000;
                // eleven to thirteen digits are taken as milliseconds unchanged.
                long val = Long.parseLong(ts);
                return ts.length() == 10 ? val * 1000L : val;
            }

            // common date formats
            String[] formats = new String[] {
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd"
            };
            // Patterns are tried in order and the first that parses wins; the ones ending in a
            // literal 'Z' are read in UTC, the rest in the device's default zone.
            // SimpleDateFormat.parse(String) may stop before the end of the text, so trailing
            // characters do not block a match.
            for (String f : formats) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.getDefault());
                    sdf.setLenient(false);
                    if (f.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date d = sdf.parse(ts);
                    if (d != null) return d.getTime();
                } catch (Exception ignored) {}
            }

            // last-ditch: try Date constructor
            try {
                return new Date(ts).getTime();
            } catch (Exception e) {
                Log.w("TaskSortUtils", "Unparsed date: '" + ts + "', formats=" + Arrays.toString(formats));
                return nullFallback(forAscending);
            }
        } catch (Exception e) {
            return nullFallback(forAscending);
        }
    }


    private static long nullFallback(boolean forAscending) {

        // Returns the same value whatever the argument, so reversing the comparator moves tasks
        // with missing times to the front.
        return Long.MAX_VALUE;
    }
}
