/*
 * Holds the app's local SQLite store: one SQLiteOpenHelper subclass defines every table, migrates
 * older schemas, and offers read and write helpers for users, team members, department statistics,
 * tasks and their logs, notifications, a task timeline, contacts, call logs, call reminders and
 * leave requests. Several writers look for an existing row by a natural key such as email, title,
 * id or phone number and then update or insert, while others only append. Helpers that return a
 * List or a single value usually copy rows out and close cursor and database in finally, whereas
 * helpers that return a Cursor leave it open for the caller. The first app_user row stands for the
 * signed-in user, and the timeline and leave methods read its id through getCurrentUserId to scope
 * or label their rows. Many methods catch and log errors, so callers see -1, false, 0, null or an
 * empty list instead of an exception.
 */
package com.cytalin.opsmanager.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Timeline.TimelineItem;
import com.cytalin.opsmanager.phone.CallHistory.CallHistory;
import com.cytalin.opsmanager.phone.CallHistory.CallLogHelper;
import com.cytalin.opsmanager.phone.Contacts.Contact;
import com.cytalin.opsmanager.phone.Remainder.ReminderHelper;
import com.cytalin.opsmanager.phone.Remarks.RemarksHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * One instance wraps one database file; SQLiteOpenHelper opens it on the first getReadableDatabase
 * or getWritableDatabase call, running onCreate for a new file or onUpgrade when the stored
 * version is lower than DB_VERSION.
 */
public class DBHandler extends SQLiteOpenHelper {
    /**
     * File name of the database; SQLiteOpenHelper creates and opens it in the app's own database
     * directory.
     */
    private static final String DB_NAME = "my_pa";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version. The
     * steps there are gated on thresholds 18, 19, 20 and 22, while the task_lists check, the leave
     * tables and the closing IF NOT EXISTS sweep run on every upgrade whatever the old version is.
     */
    private static final int DB_VERSION = 22;
    /**
     * getCurrentUserId treats the first row of this table as the signed-in user, and the leave
     * methods read its name column to label timeline entries.
     */
    public static final String APP_USER = "app_user";
    private static final String ID_COL = "id";
    private static final String NAME_COL = "name";
    private static final String EMAIL_COL = "email";
    private static final String EMAIL_VERIFIED_AT_COL = "email_verified_At";
    private static final String ROLE_COL = "role";
    private static final String AVATAR_COL = "avatar";

    private static final String DEPT_STATS_TABLE = "department_stats";
    /**
     * This key has no AUTOINCREMENT: upsertDepartmentStat stores the caller's id, so each
     * department row is addressed by an id that comes from the caller.
     */
    private static final String DEPT_COL_ID = "id";
    private static final String DEPT_COL_NAME = "name";
    private static final String DEPT_COL_TOTAL = "total";
    private static final String DEPT_COL_PENDING = "pending";
    private static final String DEPT_COL_COMPLETED = "completed";

    private static final String MEMBERS_TABLE_NAME = "members";
    /**
     * insertOrUpdateMember writes the caller's id into this column, so although the table declares
     * it AUTOINCREMENT, member ids match the ids callers pass, and getMemberAvatar looks members
     * up by that same value.
     */
    private static final String MEMBER_ID_COL = "id";
    private static final String MEMBER_NAME_COL = "name";
    private static final String MEMBER_DESIGNATION_COL = "designation";
    private static final String MEMBER_PROFILE_URL_COL = "profile_url";
    private static final String MEMBER_AVAILABILITY_COL = "availability";
    private static final String MEMBER_STATUS_COL = "status";
    private static final String MEMBER_DEPARTMENT_COL = "department";

    // Contact & Call Log Table Constants
    private static final String CONTACTS_TABLE_NAME = "contacts";
    private static final String CONTACT_ID_COL = "id";
    private static final String CONTACT_NAME_COL = "name";
    /**
     * Declared UNIQUE in the table definition, so one phone number has at most one contact;
     * getContactByPhone and updateContactStatus use it as the key, and addContact gets -1 for a
     * second row with the same number.
     */
    private static final String CONTACT_PHONE_COL = "phone_number";
    private static final String CONTACT_EMAIL_COL = "email";
    private static final String CONTACT_PROFESSION_COL = "profession";
    private static final String CONTACT_COMPANY_COL = "company";
    private static final String CONTACT_NOTES_COL = "notes";
    /**
     * Defaults to 'Lead' both in the table definition and in addContact when null is passed;
     * databases older than version 19 receive the column, with the same default, from the
     * migration in onUpgrade.
     */
    private static final String CONTACT_CLIENT_STATUS_COL = "client_status";

    private static final String CALL_LOGS_TABLE_NAME = "call_logs";
    private static final String CALL_LOG_ID_COL = "id";
    private static final String CALL_LOG_PHONE_COL = "phone_number";
    private static final String CALL_LOG_NAME_COL = "contact_name";
    private static final String CALL_LOG_DATE_COL = "call_date";
    /**
     * Call time kept as a number; together with phone_number it picks out a single call for
     * updateCallLogRemark and getRemarkForCall, and the history readers sort on it newest first.
     */
    private static final String CALL_LOG_TIMESTAMP_COL = "timestamp";
    private static final String CALL_LOG_DURATION_COL = "duration";
    private static final String CALL_LOG_TYPE_COL = "call_type";
    private static final String CALL_LOG_REMARK_COL = "remark";
    /**
     * When the remark was written; NULL for a call logged without a remark, in which case
     * getAllRemarksForNumber uses the call timestamp in its place.
     */
    private static final String CALL_LOG_REMARK_TIMESTAMP_COL = "remark_timestamp";

    // Reminders Table Constants
    private static final String REMINDERS_TABLE_NAME = "reminders";
    private static final String REMINDER_ID_COL = "id";
    private static final String REMINDER_PHONE_COL = "phone_number";
    private static final String REMINDER_CONTACT_NAME_COL = "contact_name";
    /**
     * getUpcomingReminders compares this column with System.currentTimeMillis(), so it is expected
     * to hold epoch milliseconds.
     */
    private static final String REMINDER_TIME_COL = "reminder_time";
    private static final String REMINDER_TYPE_COL = "reminder_type";
    private static final String REMINDER_NOTES_COL = "notes";
    private static final String REMINDER_CREATED_AT_COL = "created_at";

    // Leave Management Table Constants
    private static final String LEAVE_TABLE_NAME = "leave_requests";
    private static final String LEAVE_ID_COL = "id";
    private static final String LEAVE_TYPE_COL = "leave_type";
    private static final String LEAVE_START_DATE_COL = "start_date";
    private static final String LEAVE_END_DATE_COL = "end_date";
    private static final String LEAVE_REASON_COL = "reason";
    private static final String LEAVE_STATUS_COL = "status";
    private static final String LEAVE_SUBMISSION_DATE_COL = "submission_date";
    /**
     * Filled from getCurrentUserId when an app_user row exists and left NULL otherwise;
     * getAllLeaveRequests and countLeaveRequests filter on it.
     */
    private static final String LEAVE_USER_ID_COL = "user_id";

    // Leave Timeline Table Constants
    private static final String LEAVE_TIMELINE_TABLE_NAME = "leave_timeline";
    private static final String LEAVE_TIMELINE_ID_COL = "id";
    /**
     * Stored as TEXT; writers pass the leave row id converted with String.valueOf, and
     * getLeaveTimelineEvents matches on that same string form.
     */
    private static final String LEAVE_TIMELINE_LEAVE_ID_COL = "leave_id";
    private static final String LEAVE_TIMELINE_EVENT_TYPE_COL = "event_type";
    private static final String LEAVE_TIMELINE_EVENT_DATE_COL = "event_date";
    private static final String LEAVE_TIMELINE_EVENT_DESCRIPTION_COL = "event_description";
    private static final String LEAVE_TIMELINE_EVENT_BY_COL = "event_by";

    public DBHandler(Context context) {
        // No CursorFactory is passed, so default cursors are used; nothing is opened here, the
        // file is only opened when a database is first requested.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file is new and builds the latest schema directly, so onUpgrade
     * does not run for that install; a column added here for new installs must also be added in
     * onUpgrade for existing files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // app_user ids are supplied by addOrUpdateUser rather than generated, and avatar, the
        // newest column here, is also added by the version-22 step of onUpgrade for older files.
        String query = "CREATE TABLE " + APP_USER + " ("
                + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NAME_COL + " TEXT, "
                + EMAIL_COL + " TEXT, "
                + EMAIL_VERIFIED_AT_COL + " TEXT, "
                + ROLE_COL + " TEXT , "
                + AVATAR_COL + " TEXT)";
        db.execSQL(query);

        // members rows are written with caller-supplied ids by insertOrUpdateMember; status is
        // stored as INTEGER while availability is free text.
        String createMembersTable = "CREATE TABLE " + MEMBERS_TABLE_NAME + " ("
                + MEMBER_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MEMBER_NAME_COL + " TEXT, "
                + MEMBER_DESIGNATION_COL + " TEXT, "
                + MEMBER_PROFILE_URL_COL + " TEXT, "
                + MEMBER_AVAILABILITY_COL + " TEXT, "
                + MEMBER_STATUS_COL + " INTEGER, "
                + MEMBER_DEPARTMENT_COL + " TEXT)";
        db.execSQL(createMembersTable);

        // task_lists has both a row id and a separate task_id: deleteTask removes rows by id,
        // while getDelayedTasks and getUnrespondedTasks match task_id against task_logs.
        String createtask_listsTable = "CREATE TABLE " + "task_lists" + " ("
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "created_at"
                + " TEXT,"
                + "updated_at" + " TEXT,"
                + " from_user INTEGER,"
                + "to_user" + " INTEGER,"
                + " task_id INTEGER,"
                + "title" + " TEXT,"
                + " priority INTEGER ,"
                + "description" + " TEXT,"
                + " link_if_any TEXT,"
                + "given_deadline" + " TEXT ,"
                + " deadline_time TEXT,"
                + " from_user_name TEXT,"
                + " to_user_name TEXT,"
                + "status" + " INTEGER,"
                + "file_links" + " TEXT,"
                + "group_id" + " TEXT"
                + ")";

        db.execSQL(createtask_listsTable);

        // task_logs rows are appended by insertTaskLog; a row whose action_type is TASK_COMPLETED
        // removes its task_id from the delayed-task queries.
        String createTaskLogTable = "CREATE TABLE " + "task_logs" + "(" + "id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "created_at " + " TEXT,"
                + " updated_at TEXT , "
                + "task_id" + " INTEGER ,"
                + " link_if_any TEXT,"
                + "action_type" + " TEXT , "
                + "log_id" + " INTEGER , "
                + "description" + " TEXT, "
                + "user_id" + " INETEGER)";

        db.execSQL(createTaskLogTable);

        // alert_notifications uses the pair of to_user and title as the key that
        // insertUpdateNotification looks up before choosing update or insert.
        String createAlterNotifications = "CREATE TABLE " + "alert_notifications" + "(" + "id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "created_at " + " TEXT,"
                + " updated_at TEXT , "
                + "title" + " TEXT,"
                + "payload" + " TEXT , "
                + "status" + " INTEGER , "
                + " to_user INETEGER)";

        db.execSQL(createAlterNotifications);

        // my_task_table is keyed by task_title in insertUpdateMyTask, and every column apart from
        // id, including dates and priority, is TEXT.
        String myTaskTable = "CREATE TABLE IF NOT EXISTS my_task_table(" + "id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "assigned_by" + " TEXT,"
                + "task_priority" + " TEXT,"
                + "due_date" + " TEXT,"
                + " task_title" + " TEXT,"
                + " task_description" + " TEXT,"
                + " task_status" + " TEXT,"
                + " assign_date" + " TEXT)";

        db.execSQL(myTaskTable);

        // insertOrUpdateTimelineEvent keeps one row per task title and event type; event_time
        // holds the display string that getTimelineData parses for sorting.
        String timeLineTable = "CREATE TABLE IF NOT EXISTS timeline (" + "id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "task_title TEXT, " + "user_id INTEGER, "
                + "event_type TEXT, " + "event_time TEXT)";

        db.execSQL(timeLineTable);

        String createContactsTable = "CREATE TABLE IF NOT EXISTS " + CONTACTS_TABLE_NAME + " ("
                + CONTACT_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CONTACT_NAME_COL + " TEXT, "
                + CONTACT_PHONE_COL + " TEXT UNIQUE, "
                + CONTACT_EMAIL_COL + " TEXT, "
                + CONTACT_PROFESSION_COL + " TEXT, "
                + CONTACT_COMPANY_COL + " TEXT, "
                + CONTACT_NOTES_COL + " TEXT, "
                + CONTACT_CLIENT_STATUS_COL + " TEXT DEFAULT 'Lead')";
        db.execSQL(createContactsTable);

        // call_logs has no key besides the row id; phone_number together with timestamp is what
        // the remark methods use to locate one call.
        String createCallLogsTable = "CREATE TABLE IF NOT EXISTS " + CALL_LOGS_TABLE_NAME + " ("
                + CALL_LOG_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CALL_LOG_PHONE_COL + " TEXT, "
                + CALL_LOG_NAME_COL + " TEXT, "
                + CALL_LOG_DATE_COL + " TEXT, "
                + CALL_LOG_TIMESTAMP_COL + " LONG, "
                + CALL_LOG_DURATION_COL + " TEXT, "
                + CALL_LOG_TYPE_COL + " INTEGER, "
                + CALL_LOG_REMARK_COL + " TEXT, "
                + CALL_LOG_REMARK_TIMESTAMP_COL + " LONG)";
        db.execSQL(createCallLogsTable);

        // reminder_time and created_at hold millisecond times; addReminder stamps created_at
        // itself.
        String createRemindersTable = "CREATE TABLE IF NOT EXISTS " + REMINDERS_TABLE_NAME + " ("
                + REMINDER_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + REMINDER_PHONE_COL + " TEXT, "
                + REMINDER_CONTACT_NAME_COL + " TEXT, "
                + REMINDER_TIME_COL + " LONG, "
                + REMINDER_TYPE_COL + " INTEGER, "
                + REMINDER_NOTES_COL + " TEXT, "
                + REMINDER_CREATED_AT_COL + " LONG)";
        db.execSQL(createRemindersTable);

        // The leave tables come from shared helpers that use IF NOT EXISTS, so onUpgrade and every
        // leave method can call them again without error.
        createLeaveRequestsTable(db);
        createLeaveTimelineTable(db);

        // Create department stats table
        try {
            // Wrapping this statement in try/catch keeps a failure here from aborting onCreate, so
            // the tables created above remain; the error only reaches the log.
            String createDeptStats = "CREATE TABLE IF NOT EXISTS " + DEPT_STATS_TABLE + " (" +
                    DEPT_COL_ID + " INTEGER PRIMARY KEY, " +
                    DEPT_COL_NAME + " TEXT, " +
                    DEPT_COL_TOTAL + " INTEGER, " +
                    DEPT_COL_PENDING + " INTEGER, " +
                    DEPT_COL_COMPLETED + " INTEGER)";
            db.execSQL(createDeptStats);
        } catch (Exception e) {
            Log.e("DBHandler", "Error creating department_stats table", e);
        }
    }

    /**
     * Steps run top to bottom and each version-gated block is skipped once the old version has
     * reached it. For example, an upgrade from 19 runs only the version-20 block, then the
     * task_lists check, the leave tables, the version-22 avatar block and the closing IF NOT
     * EXISTS sweep.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Add contacts and call_logs tables if they don't exist
        if (oldVersion < 18) {
            // The contacts table built for databases older than 18 lacks client_status; the
            // version-19 block right after adds it, so a jump from below 18 ends with the same
            // contacts columns that onCreate creates.
            String createContactsTable = "CREATE TABLE IF NOT EXISTS " + CONTACTS_TABLE_NAME + " ("
                    + CONTACT_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CONTACT_NAME_COL + " TEXT, "
                    + CONTACT_PHONE_COL + " TEXT UNIQUE, "
                    + CONTACT_EMAIL_COL + " TEXT, "
                    + CONTACT_PROFESSION_COL + " TEXT, "
                    + CONTACT_COMPANY_COL + " TEXT, "
                    + CONTACT_NOTES_COL + " TEXT)";
            db.execSQL(createContactsTable);

            // This call_logs definition already contains remark_timestamp, so for an upgrade from
            // below 18 the version-20 block finds the column and skips both its ALTER and its
            // backfill.
            String createCallLogsTable = "CREATE TABLE IF NOT EXISTS " + CALL_LOGS_TABLE_NAME + " ("
                    + CALL_LOG_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CALL_LOG_PHONE_COL + " TEXT, "
                    + CALL_LOG_NAME_COL + " TEXT, "
                    + CALL_LOG_DATE_COL + " TEXT, "
                    + CALL_LOG_TIMESTAMP_COL + " LONG, "
                    + CALL_LOG_DURATION_COL + " TEXT, "
                    + CALL_LOG_TYPE_COL + " INTEGER, "
                    + CALL_LOG_REMARK_COL + " TEXT, "
                    + CALL_LOG_REMARK_TIMESTAMP_COL + " LONG)";
            db.execSQL(createCallLogsTable);
        }

        // Add client_status column and reminders table
        if (oldVersion < 19) {
            // Check if column exists before adding
            boolean columnExists = false;
            try {
                try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + CONTACTS_TABLE_NAME + ")", null)) {
                    while (cursor.moveToNext()) {
                        String columnName = cursor.getString(cursor.getColumnIndex("name"));
                        if (CONTACT_CLIENT_STATUS_COL.equals(columnName)) {
                            columnExists = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("DBHandler", "Error checking column existence", e);
            }

            if (!columnExists) {
                try {
                    // ADD COLUMN with a DEFAULT makes every existing contact read back as 'Lead'
                    // without a separate UPDATE.
                    db.execSQL("ALTER TABLE " + CONTACTS_TABLE_NAME + " ADD COLUMN "
                            + CONTACT_CLIENT_STATUS_COL + " TEXT DEFAULT 'Lead'");
                } catch (Exception e) {
                    Log.e("DBHandler", "Error adding client_status column", e);
                }
            }

            String createRemindersTable = "CREATE TABLE IF NOT EXISTS " + REMINDERS_TABLE_NAME + " ("
                    + REMINDER_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + REMINDER_PHONE_COL + " TEXT, "
                    + REMINDER_CONTACT_NAME_COL + " TEXT, "
                    + REMINDER_TIME_COL + " LONG, "
                    + REMINDER_TYPE_COL + " INTEGER, "
                    + REMINDER_NOTES_COL + " TEXT, "
                    + REMINDER_CREATED_AT_COL + " LONG)";
            db.execSQL(createRemindersTable);
        }

        // Add remark_timestamp migration
        if (oldVersion < 20) {
            // Check if column exists before adding
            boolean columnExists = false;
            try {
                try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + CALL_LOGS_TABLE_NAME + ")", null)) {
                    while (cursor.moveToNext()) {
                        String columnName = cursor.getString(cursor.getColumnIndex("name"));
                        if (CALL_LOG_REMARK_TIMESTAMP_COL.equals(columnName)) {
                            columnExists = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("DBHandler", "Error checking column existence", e);
            }

            if (!columnExists) {
                try {
                    // Adds the column and then, inside the same try, copies each row's call
                    // timestamp into it, so every older row, with or without a remark, gets its
                    // call time as remark time; if the ALTER throws, the backfill is skipped as
                    // well.
                    db.execSQL("ALTER TABLE " + CALL_LOGS_TABLE_NAME + " ADD COLUMN "
                            + CALL_LOG_REMARK_TIMESTAMP_COL + " LONG");
                    // Update existing remarks to use call log timestamp
                    db.execSQL("UPDATE " + CALL_LOGS_TABLE_NAME + " SET "
                            + CALL_LOG_REMARK_TIMESTAMP_COL + " = " + CALL_LOG_TIMESTAMP_COL);
                } catch (Exception e) {
                    Log.e("DBHandler", "Error adding remark_timestamp column", e);
                }
            }
        }

        // Check if task_lists table schema is outdated and recreate it
        boolean needsTaskListFix = false;
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(task_lists)", null)) {
            HashSet<String> columns = new HashSet<>();
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            boolean hasGroupId = columns.contains("group_id");
            // Lists every column that onCreate gives task_lists except id; a single missing name
            // is enough to set needsTaskListFix.
            String[] requiredColumns = { "created_at", "updated_at", "from_user", "to_user", "task_id", "title",
                    "priority", "description", "link_if_any", "given_deadline", "deadline_time", "from_user_name",
                    "to_user_name", "status", "file_links", "group_id" };
            for (String col : requiredColumns) {
                if (!columns.contains(col)) {
                    needsTaskListFix = true;
                    break;
                }
            }

            // If table exists but missing group_id, add it
            if (!hasGroupId && !needsTaskListFix) {
                try {
                    db.execSQL("ALTER TABLE task_lists ADD COLUMN group_id TEXT");
                    Log.i("DBHandler", "Added group_id column to task_lists table");
                } catch (Exception e) {
                    Log.e("DBHandler", "Error adding group_id column", e);
                }
            }
        } catch (Exception e) {
            // If reading the schema throws, the table is treated as outdated and rebuilt.
            needsTaskListFix = true;
        }
        if (needsTaskListFix) {
            // Dropping and recreating restores the schema only: every row that task_lists held
            // before is gone afterwards.
            db.execSQL("DROP TABLE IF EXISTS task_lists");
            String createtask_listsTable = "CREATE TABLE task_lists (id INTEGER PRIMARY KEY AUTOINCREMENT,created_at TEXT,updated_at TEXT, from_user INTEGER,to_user INTEGER, task_id INTEGER,title TEXT, priority INTEGER ,description TEXT, link_if_any TEXT,given_deadline TEXT , deadline_time TEXT, from_user_name TEXT, to_user_name TEXT,status INTEGER,file_links TEXT,group_id TEXT)";
            db.execSQL(createtask_listsTable);
        }

        // Create Leave tables on upgrade
        createLeaveRequestsTable(db);
        createLeaveTimelineTable(db);

        // Add avatar column to app_user table if it doesn't exist
        if (oldVersion < 22) {
            try {
                boolean columnExists = false;
                try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + APP_USER + ")", null)) {
                    while (cursor.moveToNext()) {
                        String columnName = cursor.getString(cursor.getColumnIndex("name"));
                        if (AVATAR_COL.equals(columnName)) {
                            columnExists = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("DBHandler", "Error checking avatar column existence", e);
                }

                if (!columnExists) {
                    try {
                        db.execSQL("ALTER TABLE " + APP_USER + " ADD COLUMN " + AVATAR_COL + " TEXT");
                        Log.i("DBHandler", "Added avatar column to " + APP_USER + " table");
                    } catch (Exception e) {
                        Log.e("DBHandler", "Error adding avatar column", e);
                    }
                }
            } catch (Exception e) {
                Log.e("DBHandler", "Error in avatar column migration", e);
            }
        }

        // Ensure all tables exist
        // Use IF NOT EXISTS to avoid errors if tables already exist
        try {
            // Runs after all migration steps as a final sweep. Because a single try wraps every
            // statement, an exception in one CREATE skips the statements after it and is only
            // logged.
            db.execSQL("CREATE TABLE IF NOT EXISTS task_lists (id INTEGER PRIMARY KEY AUTOINCREMENT,created_at TEXT,updated_at TEXT, from_user INTEGER,to_user INTEGER, task_id INTEGER,title TEXT, priority INTEGER ,description TEXT, link_if_any TEXT,given_deadline TEXT , deadline_time TEXT, from_user_name TEXT, to_user_name TEXT,status INTEGER,file_links TEXT,group_id TEXT)");
            // Add group_id column if table already exists but column is missing
            try {
                // The table may have just been created by the statement above or kept from before,
                // so the scan runs again and group_id is added only when it is not found.
                Cursor cursor = db.rawQuery("PRAGMA table_info(task_lists)", null);
                boolean hasGroupId = false;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String colName = cursor.getString(cursor.getColumnIndex("name"));
                        if ("group_id".equals(colName)) {
                            hasGroupId = true;
                            break;
                        }
                    }
                    cursor.close();
                }
                if (!hasGroupId) {
                    db.execSQL("ALTER TABLE task_lists ADD COLUMN group_id TEXT");
                    Log.i("DBHandler", "Added group_id column to existing task_lists table");
                }
            } catch (Exception e) {
                Log.e("DBHandler", "Error checking/adding group_id column", e);
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS task_logs(id INTEGER PRIMARY KEY AUTOINCREMENT,created_at TEXT, updated_at TEXT, task_id INTEGER, link_if_any TEXT,action_type TEXT, log_id INTEGER, description TEXT, user_id INETEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS alert_notifications(id INTEGER PRIMARY KEY AUTOINCREMENT,created_at TEXT, updated_at TEXT, title TEXT,payload TEXT, status INTEGER, to_user INETEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS my_task_table(id INTEGER PRIMARY KEY AUTOINCREMENT,assigned_by TEXT,task_priority TEXT,due_date TEXT, task_title TEXT, task_description TEXT, task_status TEXT, assign_date TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS timeline (id INTEGER PRIMARY KEY AUTOINCREMENT, task_title TEXT, user_id INTEGER, event_type TEXT, event_time TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS department_stats (id INTEGER PRIMARY KEY, name TEXT, total INTEGER, pending INTEGER, completed INTEGER)");
        } catch (Exception e) {
            Log.e("DBHandler", "Error ensuring tables exist", e);
        }
    }

    /**
     * Tests for the id with SELECT 1, then either updates the other four columns or inserts a row
     * carrying the caller's id. Calling twice with id 3 leaves one row for id 3 that holds the
     * second call's values. Errors are logged and swallowed, so a failed write does not reach the
     * caller.
     */
    public void upsertDepartmentStat(int id, String name, int total, int pending, int completed) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(DEPT_COL_ID, id);
            values.put(DEPT_COL_NAME, name);
            values.put(DEPT_COL_TOTAL, total);
            values.put(DEPT_COL_PENDING, pending);
            values.put(DEPT_COL_COMPLETED, completed);

            String query = "SELECT 1 FROM " + DEPT_STATS_TABLE + " WHERE " + DEPT_COL_ID + " = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
            
            if (cursor.moveToFirst()) {
                db.update(DEPT_STATS_TABLE, values, DEPT_COL_ID + " = ?", new String[]{String.valueOf(id)});
            } else {
                db.insert(DEPT_STATS_TABLE, null, values);
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error upserting department stat", e);
        } finally {
            if (cursor != null) cursor.close();
            if (db != null && db.isOpen()) db.close();
        }
    }

    /**
     * Rows come back sorted by department name; the cursor is returned open and the caller must
     * close it.
     */
    public Cursor getAllDepartmentStats() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Order by name for consistent display
        String query = "SELECT * FROM " + DEPT_STATS_TABLE + " ORDER BY " + DEPT_COL_NAME + " ASC";
        return db.rawQuery(query, null);
    }

    /**
     * Adds up the three count columns over all rows and returns them as {total, pending,
     * completed}. SUM over an empty table yields NULL, which the isNull checks turn into 0, so an
     * empty table or an error gives {0, 0, 0}; two rows with totals 5 and 7 give a first element
     * of 12.
     */
    public int[] getDepartmentStatsSummary() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int totalSum = 0;
        int pendingSum = 0;
        int completedSum = 0;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT SUM(" + DEPT_COL_TOTAL + "), SUM(" + DEPT_COL_PENDING + "), SUM(" + DEPT_COL_COMPLETED + ") FROM " + DEPT_STATS_TABLE;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                totalSum = cursor.isNull(0) ? 0 : cursor.getInt(0);
                pendingSum = cursor.isNull(1) ? 0 : cursor.getInt(1);
                completedSum = cursor.isNull(2) ? 0 : cursor.getInt(2);
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error summarizing department stats", e);
        } finally {
            if (cursor != null) cursor.close();
            if (db != null && db.isOpen()) db.close();
        }
        return new int[]{totalSum, pendingSum, completedSum};
    }

    /**
     * Upserts by member id: an existing row has every column overwritten, otherwise a row is
     * inserted with the caller's id. A null argument stores NULL in its column, and failures are
     * only logged.
     */
    public void insertOrUpdateMember(int id, String name, String designation, String profileUrl, String availability,
            int status, String department) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(MEMBER_ID_COL, id);
            values.put(MEMBER_NAME_COL, name);
            values.put(MEMBER_DESIGNATION_COL, designation);
            values.put(MEMBER_PROFILE_URL_COL, profileUrl);
            values.put(MEMBER_AVAILABILITY_COL, availability);
            values.put(MEMBER_STATUS_COL, status);
            values.put(MEMBER_DEPARTMENT_COL, department);

            String query = "SELECT * FROM " + MEMBERS_TABLE_NAME + " WHERE " + MEMBER_ID_COL + " = ?";
            cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
            if (cursor.moveToFirst()) {
                db.update(MEMBERS_TABLE_NAME, values, MEMBER_ID_COL + " = ?", new String[] { String.valueOf(id) });
                Log.i("DBHandler", "Member Update Success: " + name);
            } else {
                db.insert(MEMBERS_TABLE_NAME, null, values);
                Log.i("DBHandler", "Member Insert Success: " + name);
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error in insertOrUpdateMember", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Exact match on department, ordered by member name; the returned cursor stays open for the
     * caller to close.
     */
    public Cursor getMembersByDepartment(String department) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + MEMBERS_TABLE_NAME + " WHERE " + MEMBER_DEPARTMENT_COL + " = ? ORDER BY "
                + MEMBER_NAME_COL + " ASC";
        return db.rawQuery(query, new String[] { department });
    }

    /**
     * Ordering by department and then name keeps each department's members next to each other; the
     * caller closes the cursor.
     */
    public Cursor getAllMembers() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + MEMBERS_TABLE_NAME + " ORDER BY " + MEMBER_DEPARTMENT_COL + " ASC, "
                + MEMBER_NAME_COL + " ASC";
        return db.rawQuery(query, null);
    }

    /**
     * Returns each distinct department once in ascending order, skipping null and empty values; if
     * an error stops the loop, the list keeps the departments read before it.
     */
    public List<String> getAllDepartments() {
        List<String> departments = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT DISTINCT " + MEMBER_DEPARTMENT_COL + " FROM " + MEMBERS_TABLE_NAME
                    + " ORDER BY " + MEMBER_DEPARTMENT_COL + " ASC";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String dept = cursor.getString(cursor.getColumnIndex(MEMBER_DEPARTMENT_COL));
                    if (dept != null && !dept.isEmpty()) {
                        departments.add(dept);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting departments", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return departments;
    }

    /**
     * Returns COUNT(*) for the department, which is 0 for an unknown name; the finally block still
     * closes cursor and database after the early return inside try.
     */
    public int getMembersCountInDepartment(String department) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT COUNT(*) FROM " + MEMBERS_TABLE_NAME + " WHERE " + MEMBER_DEPARTMENT_COL + " = ?";
            cursor = db.rawQuery(query, new String[] { department });
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error counting members in department", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return 0;
    }

    /**
     * Clears only the members table; department_stats and other tables keep their rows.
     */
    public void deleteAllMembers() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete(MEMBERS_TABLE_NAME, null, null);
            Log.i("DBHandler", "All members deleted");
        } catch (Exception e) {
            Log.e("DBHandler", "Error deleting all members", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Keeps at most one row per task title and event type: a repeat call overwrites event_time and
     * user_id instead of adding a row. Nothing is written when app_user is empty, because
     * getCurrentUserId then returns -1. The SELECT only tests whether a first row exists.
     */
    public void insertOrUpdateTimelineEvent(String taskTitle, String eventType, String eventTime) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Get user_id from app_user table
            int userId = getCurrentUserId();

            if (userId == -1) {
                Log.e("DB_ERROR", "User ID not found!");
                return;
            }

            // Check if the event already exists
            String query = "SELECT * FROM timeline WHERE task_title = ? AND event_type = ?";
            Cursor cursor = db.rawQuery(query, new String[] { taskTitle, eventType });

            boolean exists = cursor.moveToFirst();
            cursor.close();

            // Content values for insert/update
            ContentValues values = new ContentValues();
            values.put("task_title", taskTitle);
            values.put("user_id", userId);
            values.put("event_type", eventType);
            values.put("event_time", eventTime);

            if (exists) {
                // Update existing event
                db.update("timeline", values, "task_title = ? AND event_type = ?",
                        new String[] { taskTitle, eventType });
                Log.d("DB_UPDATE", "Updated existing event: " + eventType + " for task: " + taskTitle);
            } else {
                // Insert new event
                db.insert("timeline", null, values);
                Log.d("DB_INSERT", "Inserted new event: " + eventType + " for task: " + taskTitle);
            }
        } catch (Exception e) {
            Log.e("DB_ERROR_Timeline", "Error inserting/updating timeline event", e);
        }
    }

    /**
     * Removes the 'Completed' rows for the title whatever their user_id, and leaves the task's
     * other event types in place.
     */
    public void deleteCompletedEvent(String taskTitle) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("timeline",
                    "task_title = ? AND event_type = ?",
                    new String[] { taskTitle, "Completed" });
        } catch (Exception e) {
            Log.e("DB_ERROR_Timeline", "Error deleting completed event", e);
        }
    }

    /**
     * Reads the current user's events for one task title and sorts them by their displayed time.
     * Rows are filtered on user_id, so when app_user is empty the id -1 is bound and only rows
     * carrying -1 would match. Times are parsed with the English pattern dd MMMM, yyyy hh:mm a, so
     * stored strings must follow it to sort by time.
     */
    public List<TimelineItem> getTimelineData(String taskTitle) {
        List<TimelineItem> timelineItems = new ArrayList<>();
        int userId = getCurrentUserId();

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy hh:mm a", Locale.ENGLISH);

        try (SQLiteDatabase db = this.getReadableDatabase()) {
            String query = "SELECT event_type, event_time FROM timeline WHERE task_title = ? AND user_id = ?";
            try (Cursor cursor = db.rawQuery(query, new String[] { taskTitle, String.valueOf(userId) })) {
                while (cursor.moveToNext()) {
                    String eventType = cursor.getString(0);
                    // trim drops surrounding spaces before the regex; if a NULL event_time throws
                    // here, the outer catch logs it and the items read before that row are still
                    // sorted and returned.
                    String eventTime = cursor.getString(1).trim();
                    // Inserts a space when AM or PM is joined to the minutes, so a stored 3:45PM
                    // becomes 3:45 PM and fits the space before a in the parse pattern; times
                    // already spaced are unchanged.
                    eventTime = eventTime.replaceAll("(\\d{1,2}:\\d{2})(AM|PM)", "$1 $2");
                    Log.d("DEBUG_TIMELINE", "Fetched from DB: " + eventType + " -> " + eventTime);
                    timelineItems.add(new TimelineItem(eventType, eventTime));
                }
            }
        } catch (Exception e) {
            Log.e("DB_ERROR", "Error fetching timeline data: " + e.getMessage(), e);
        }

        // Sorting events in correct order
        timelineItems.sort((e1, e2) -> {
            try {
                Date date1 = sdf.parse(e1.getTime());
                Date date2 = sdf.parse(e2.getTime());

                if (date1 == null)
                    return -1; // Keep null dates at the top
                if (date2 == null)
                    return 1;
                return date1.compareTo(date2);
            } catch (ParseException pe) {
                Log.e("SORT_ERROR", "Error parsing dates: " + pe.getMessage());
                // A time that fails to parse makes that pair compare as equal, so such an item
                // gets no time-based position relative to the item it was compared with.
                return 0;
            }
        });

        Log.d("TIMELINE_TIME_DB", "Fetched " + timelineItems.size() + " timeline entries");
        return timelineItems;
    }

    /**
     * Upserts my_task_table keyed by task_title: when the title exists all seven columns of the
     * matching rows are replaced, otherwise a new row is inserted, so two tasks with one title
     * share the same row.
     */
    public void insertUpdateMyTask(String assignBy, String priority, String deadLine, String title, String description,
            String taskStatus, String assignDate) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("assigned_by", assignBy);
            values.put("task_title", title);
            values.put("task_description", description);
            values.put("task_status", taskStatus);
            values.put("task_priority", priority);
            values.put("due_date", deadLine);
            values.put("assign_date", assignDate);

            String query = "SELECT * FROM my_task_table WHERE task_title = ?";

            cursor = db.rawQuery(query, new String[] { title });

            if (cursor.moveToFirst()) {
                db.update("my_task_table", values, "task_title = ?", new String[] { title });
                Log.i("DBHandler", "Task Update Success");
            } else {

                db.insert("my_task_table", null, values);
                Log.i("DBHandler", "Task Insert Success");
            }

        } catch (Exception e) {
            Log.e("DBHandler", "Error in insertUpdateTask method", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Counts every member row, returning 0 on error or for an empty table.
     */
    public int getMembersCount() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT COUNT(*) FROM " + MEMBERS_TABLE_NAME;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error counting members", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return 0;
    }

    /**
     * Reads profile_url of the member whose id equals userId; null comes back when no row matches,
     * when the stored value is NULL, or on error.
     */
    public String getMemberAvatar(int userId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT " + MEMBER_PROFILE_URL_COL + " FROM " + MEMBERS_TABLE_NAME + " WHERE " + MEMBER_ID_COL + " = ?";
            cursor = db.rawQuery(query, new String[] { String.valueOf(userId) });
            
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MEMBER_PROFILE_URL_COL);
                if (columnIndex >= 0) {
                    return cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting member avatar", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Reads app_user's avatar for the row with this id; null when no row matches, when the value
     * is NULL, or on error.
     */
    public String getUserAvatar(int userId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT " + AVATAR_COL + " FROM " + APP_USER + " WHERE " + ID_COL + " = ?";
            cursor = db.rawQuery(query, new String[] { String.valueOf(userId) });
            
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(AVATAR_COL);
                if (columnIndex >= 0) {
                    return cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting user avatar", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Upserts alert_notifications keyed by recipient and title. An update replaces payload, status
     * and updated_at but keeps created_at; an insert also stamps created_at with
     * System.currentTimeMillis(), a millisecond count, while updated_at stays the string the
     * caller passes.
     */
    public void insertUpdateNotification(String title, String payload, int status, int toUserId, String updatedAt) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("payload", payload);
            values.put("status", status);
            values.put("to_user", toUserId);
            values.put("updated_at", updatedAt);

            String query = "SELECT * FROM alert_notifications WHERE to_user = ? AND title = ?";

            cursor = db.rawQuery(query, new String[] { String.valueOf(toUserId), title });

            if (cursor.moveToFirst()) {
                db.update("alert_notifications", values, "to_user = ? AND title = ?",
                        new String[] { String.valueOf(toUserId), title });
                Log.i("DBHandler", "Update Success");
            } else {
                values.put("created_at", System.currentTimeMillis());
                db.insert("alert_notifications", null, values);
                Log.i("DBHandler", "Insert Success");
            }

        } catch (Exception e) {
            Log.e("DBHandler", "Error in insertUpdateNotification method", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Always appends one task_logs row; log_id is not set and stays NULL. A TASK_COMPLETED
     * action_type takes the task_id out of getDelayedTasks and getDelayedTaskCount, and any log
     * row for a task_id takes it out of getUnrespondedTasks.
     */
    public void insertTaskLog(String created_at, String updatedAt, int user_id, int task_id, String linkIfAny,
            String action_type, String description) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("created_at", created_at);
            values.put("updated_at", updatedAt);
            values.put("user_id", user_id);
            values.put("link_if_any", linkIfAny);
            values.put("description", description);
            values.put("task_id", task_id);
            values.put("action_type", action_type);
            db.insert("task_logs", null, values);
            Log.i("DBHandler", "Task Log Insert Success");

        } catch (Exception e) {
            Log.e("INSERT TASK LOG", "Error in insertOrUpdateTask method", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    // Delegates to the full version with group_id = null
    public void insertOrUpdateTask(String createdAt, String updatedAt, int fromUser, int toUser, String title,
            String linkIfAny, String givenDeadline, String deadlineTime, String description, String fromUserName,
            String toUserName, int status, String fileLinks, int taskId, int priority) {
        insertOrUpdateTask(createdAt, updatedAt, fromUser, toUser, title, linkIfAny, givenDeadline,
                deadlineTime, description, fromUserName, toUserName, status, fileLinks, taskId, priority, null);
    }

    /**
     * Writes one task_lists row per call. group_id is put only when non-null, so the shorter
     * overload leaves the column NULL. title with from_user is not enforced as unique: two calls
     * with identical arguments leave two rows. Errors are only logged.
     */
    public void insertOrUpdateTask(String createdAt, String updatedAt, int fromUser, int toUser, String title,
            String linkIfAny, String givenDeadline, String deadlineTime, String description, String fromUserName,
            String toUserName, int status, String fileLinks, int taskId, int priority, String groupId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("created_at", createdAt);
            values.put("updated_at", updatedAt);
            values.put("from_user", fromUser);
            values.put("to_user", toUser);
            values.put("title", title);
            values.put("link_if_any", linkIfAny);
            values.put("given_deadline", givenDeadline);
            values.put("deadline_time", deadlineTime);
            values.put("description", description);
            values.put("from_user_name", fromUserName);
            values.put("to_user_name", toUserName);
            values.put("priority", priority);
            values.put("status", status);
            values.put("file_links", fileLinks);
            values.put("task_id", taskId);
            if (groupId != null) {
                values.put("group_id", groupId);
            }

            String query = "SELECT * FROM task_lists WHERE title = ? AND from_user = ?";
            cursor = db.rawQuery(query, new String[] { title, String.valueOf(fromUser) });

            // Always insert a new task row
            db.insert("task_lists", null, values);
            Log.i("DBHandler", "Task Insert Success");
        } catch (Exception e) {
            Log.e("DBHandler", "Error in insertOrUpdateTask method", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Matches the row's own id column, not task_id; deleting an id that does not exist removes
     * nothing and still logs success.
     */
    public void deleteTask(int taskId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete("task_lists", "id = ?", new String[] { String.valueOf(taskId) });
            Log.i("DBHandler", "Task deleted successfully");
        } catch (Exception e) {
            Log.e("DBHandler", "Error in deleteTask method", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Upserts app_user keyed by email. On update the id column is overwritten as well, so the row
     * takes the id passed in; on insert that id is stored instead of a generated one. Since
     * getCurrentUserId reads the first row, this id is what the timeline and leave methods use.
     */
    public void addOrUpdateUser(int id, String name, String email, String emailVerifiedAt, String role, String avatar) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(ID_COL, id);
            values.put(NAME_COL, name);
            values.put(EMAIL_COL, email);
            values.put(EMAIL_VERIFIED_AT_COL, emailVerifiedAt);
            values.put(ROLE_COL, role);
            values.put(AVATAR_COL, avatar);

            String query = "SELECT * FROM " + APP_USER + " WHERE " + EMAIL_COL + " = ?";

            cursor = db.rawQuery(query, new String[] { email });

            if (cursor.moveToFirst()) {
                db.update(APP_USER, values, EMAIL_COL + " = ?", new String[] { email });
                Log.i("DBHandler", "Update Success");
            } else {
                db.insert(APP_USER, null, values);
                Log.i("DBHandler", "Insert Success of User");
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error in addOrUpdateUser method", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Updates by id rather than by email. name, email and role are always written, so null clears
     * them, while a null avatar keeps the stored one. An absent id inserts nothing and only logs a
     * warning.
     */
    public void updateUserProfile(int id, String name, String email, String role, String avatar) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(NAME_COL, name);
            values.put(EMAIL_COL, email);
            values.put(ROLE_COL, role);
            
            if (avatar != null) {
                values.put(AVATAR_COL, avatar);
            }

            int rowsAffected = db.update(APP_USER, values, ID_COL + " = ?", new String[] { String.valueOf(id) });
            
            if (rowsAffected > 0) {
                Log.i("DBHandler", "User profile updated successfully");
            } else {
                Log.w("DBHandler", "No user found with ID: " + id);
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error updating user profile", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Reads every column of the named table with an optional LIMIT: null means all rows, and 5
     * appends LIMIT 5. With no ORDER BY, rows come in SQLite's order. getCount in the log line
     * runs the query before returning, and the caller closes the cursor.
     */
    public Cursor getDataFromTable(String tableName, Integer limit) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Base query without ORDER BY
        StringBuilder queryBuilder = new StringBuilder("SELECT * FROM " + tableName);

        // Append LIMIT only if the limit is provided
        if (limit != null) {
            queryBuilder.append(" LIMIT ").append(limit);
        }

        String query = queryBuilder.toString();
        Cursor cursor = db.rawQuery(query, null);

        Log.e("GETDATA", tableName + cursor.getCount());
        return cursor;
    }

    /**
     * The column name goes into the SQL text and only id is bound as an argument; the cursor is
     * returned open for the caller to close.
     */
    public Cursor getDataFromTableFromCondition(String tableName, String columnName, int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + tableName + " WHERE " + columnName + " = ?";
        Log.d("SQL QUERY", query);

        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
        Log.e("GETDATA ISSUE", tableName + " " + cursor.getCount());
        return cursor;
    }

    /**
     * Empties app_user; afterwards getCurrentUserId returns -1 until addOrUpdateUser inserts a row
     * again.
     */
    public void deleteAllUsers() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            String query = "DELETE FROM " + APP_USER;
            db.execSQL(query);
            Log.i("DBHandler", "All users deleted successfully");
        } catch (Exception e) {
            Log.e("DBHandler", "Error in deleteAllUsers method", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Deletes every row of the named table but keeps the table and its schema; a table that does
     * not exist only produces a logged error.
     */
    public void deleteAllFromTable(String tableName) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            String query = "DELETE FROM " + tableName;
            db.execSQL(query);
            Log.i("DBHandler", "All " + tableName + " deleted successfully");
        } catch (Exception e) {
            Log.e("DBHandler", "Error in deleteAllUsers method", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Returns an open cursor of overdue, unfinished tasks, or null if the query throws.
     * datetime('now') produces UTC text in the form YYYY-MM-DD HH:MM:SS and the comparison with
     * deadline_time is between texts, so the overdue test orders correctly only when deadline_time
     * is stored in that same form.
     */
    public Cursor getDelayedTasks() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Deadline passed, status not completed, and no TASK_COMPLETED log
            String query = "SELECT * FROM task_lists WHERE "
                    + "deadline_time < datetime('now') "
                    + "AND (status IS NULL OR status != 1) "
                    + "AND task_id NOT IN (SELECT DISTINCT task_id FROM task_logs WHERE action_type = 'TASK_COMPLETED')";

            Log.d("MYPA_DIAGNOSTIC", "DBHandler: Executing delayed tasks query: " + query);

            cursor = db.rawQuery(query, null);

            if (cursor != null) {
                Log.d("MYPA_DIAGNOSTIC", "DBHandler: Delayed tasks query returned " + cursor.getCount() + " tasks");
            }
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "DBHandler: Error fetching delayed tasks", e);
        }
        return cursor;
    }

    // Fetch Delayed Tasks Count
    public int getDelayedTaskCount() {
        // Uses the same WHERE clause as getDelayedTasks under COUNT(*), so at the same moment it
        // equals that cursor's row count; returns 0 on error.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            // Deadline passed, status not completed, and no TASK_COMPLETED log
            String query = "SELECT COUNT(*) FROM task_lists WHERE "
                    + "deadline_time < datetime('now') "
                    + "AND (status IS NULL OR status != 1) "
                    + "AND task_id NOT IN (SELECT DISTINCT task_id FROM task_logs WHERE action_type = 'TASK_COMPLETED')";

            Log.d("MYPA_DIAGNOSTIC", "DBHandler: Executing delayed task count query: " + query);

            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            Log.d("MYPA_DIAGNOSTIC", "DBHandler: Fetched " + count + " delayed tasks.");
        } catch (Exception e) {
            Log.e("MYPA_DIAGNOSTIC", "DBHandler: Error counting delayed tasks", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * A task is returned only when no task_logs row carries its task_id. A task with a NULL
     * task_id never joins, so it is always returned. Only task_lists' columns come back. Returns
     * null on error.
     */
    public Cursor getUnrespondedTasks() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            // A task with several matching logs would repeat in the join, but the IS NULL filter
            // keeps only rows with no match at all, so each returned task_lists row appears once.
            String query = "SELECT t.* FROM task_lists t " +
                    "LEFT JOIN task_logs l ON t.task_id = l.task_id " +
                    "WHERE l.task_id IS NULL";

            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.e("DBHandler", "Error fetching unresponded tasks", e);
        }

        return cursor;
    }

    /**
     * Takes tasks whose status is 0, soonest deadline_time first by text order, and stops after
     * four; the cursor is returned open.
     */
    public Cursor getTop4Tasks() {
        String tableName = "task_lists";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + tableName + " WHERE status = 0 ORDER BY deadline_time ASC LIMIT 4";
        Cursor cursor = db.rawQuery(query, null);
        Log.d("SQL QUERY", query);
        return cursor;
    }

    /**
     * Keeps tasks due today or tomorrow by calendar date and, among those, only the ones sharing
     * the smallest priority value. Tasks due today with priorities 2 and 0 plus one due tomorrow
     * with 0 yield the two rows with 0, ordered by deadline_time. Returns null if the query
     * throws.
     */
    public Cursor getTopPriorityTasks() {
        String tableName = "task_lists";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Get today's date by date only in ISO format (yyyy-MM-dd)
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Both dates use the device's local clock in yyyy-MM-dd, and date(deadline_time) takes
            // the date part of the stored text as written, so the IN test compares plain
            // yyyy-MM-dd strings.
            String todayStr = sdf.format(new Date());

            // Calculate tomorrow's date
            Calendar cal = Calendar.getInstance();
            // Adding one to DAY_OF_YEAR rolls over month and year ends, so the day after the last
            // day of a year lands in the next year.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            String tomorrowStr = sdf.format(cal.getTime());

            // SQL Query using date() function to extract just the date portion
            String query = "SELECT * FROM " + tableName
                    + " WHERE date(deadline_time) IN (?, ?) " +
                    "AND priority = (SELECT MIN(priority) FROM " + tableName +
                    " WHERE date(deadline_time) IN (?, ?)) " +
                    "ORDER BY deadline_time ASC";

            Log.d("DBHandler", "Query: " + query + ", Params: " + todayStr + ", " + tomorrowStr);

            // The two dates are bound twice because the subquery that picks the highest priority
            // (the lowest code: 0 is High) has its own pair of placeholders.
            cursor = db.rawQuery(query, new String[] { todayStr, tomorrowStr, todayStr, tomorrowStr });

            Log.d("DBHandler", "getTopPriorityTasks: Fetched " + cursor.getCount() + " tasks.");
        } catch (Exception e) {
            Log.e("DBHandler", "Error fetching top priority tasks", e);
        }
        return cursor;
    }

    /**
     * Returns a whole-number percentage from two counts: tasks whose deadline_time falls on the
     * current UTC date, date('now'), and tasks whose given_deadline falls on that date with status
     * 1. Integer division truncates, so 3 of 8 gives 300 / 8 = 37. There is no try/catch, so a
     * query error reaches the caller.
     */
    public int getTaskCompletionPercentage() {
        SQLiteDatabase db = this.getReadableDatabase();
        int totalTasks = 0;
        int completedTasks = 0;

        // Query for total tasks with deadline_time = today
        String totalQuery = "SELECT COUNT(*) FROM task_lists WHERE date(deadline_time) = date('now')";
        Cursor totalCursor = db.rawQuery(totalQuery, null);
        if (totalCursor.moveToFirst()) {
            totalTasks = totalCursor.getInt(0);
        }
        totalCursor.close();

        // Query for completed tasks with given_deadline = today AND status = 1
        String completedQuery = "SELECT COUNT(*) FROM task_lists WHERE date(given_deadline) = date('now') AND status = 1";
        Cursor completedCursor = db.rawQuery(completedQuery, null);
        if (completedCursor.moveToFirst()) {
            completedTasks = completedCursor.getInt(0);
        }
        completedCursor.close();

        // Avoid division by zero
        if (totalTasks == 0)
            return 0;

        // Calculate percentage
        return (completedTasks * 100) / totalTasks;
    }

    // Get current user_id from app_user table
    private int getCurrentUserId() {
        // Takes the id of the first app_user row; with no ORDER BY, which row is first when
        // several exist is left to SQLite. There is no try/catch, so a query error reaches the
        // caller.
        SQLiteDatabase db = this.getReadableDatabase();
        int userId = -1; // Default to -1 if no user found

        Cursor cursor = db.rawQuery("SELECT id FROM app_user LIMIT 1", null);
        if (cursor.moveToFirst()) {
            userId = cursor.getInt(0);
        }
        cursor.close();
        return userId;
    }

    // ==================== Contact Management Methods ====================

    // Add contact
    public long addContact(String name, String phoneNumber, String email, String profession, String company,
            String notes, String clientStatus) {
        // Inserts one contact and returns its new row id, or -1 when the insert fails, for example
        // when another contact already holds the phone number under the UNIQUE constraint. A null
        // clientStatus is stored as 'Lead', matching the column default.
        SQLiteDatabase db = null;
        long result = -1;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(CONTACT_NAME_COL, name);
            values.put(CONTACT_PHONE_COL, phoneNumber);
            values.put(CONTACT_EMAIL_COL, email);
            values.put(CONTACT_PROFESSION_COL, profession);
            values.put(CONTACT_COMPANY_COL, company);
            values.put(CONTACT_NOTES_COL, notes);
            values.put(CONTACT_CLIENT_STATUS_COL, clientStatus != null ? clientStatus : "Lead");

            result = db.insert(CONTACTS_TABLE_NAME, null, values);
            Log.d("DBHandler", "Contact added with ID: " + result);
        } catch (Exception e) {
            Log.e("DBHandler", "Error adding contact", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

    // Get all contacts
    public List<Contact> getAllContacts() {
        // Ordered by name. client_status is copied into the contacts, as in
        // getContactsByStatus.
        List<Contact> contactList = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.query(CONTACTS_TABLE_NAME, null, null, null, null, null, CONTACT_NAME_COL + " ASC");

            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex(CONTACT_NAME_COL));
                    String profession = cursor.getString(cursor.getColumnIndex(CONTACT_PROFESSION_COL));
                    String company = cursor.getString(cursor.getColumnIndex(CONTACT_COMPANY_COL));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(CONTACT_PHONE_COL));
                    String email = cursor.getString(cursor.getColumnIndex(CONTACT_EMAIL_COL));
                    String notes = cursor.getString(cursor.getColumnIndex(CONTACT_NOTES_COL));

                    // Each contact gets the same R.drawable.user image; the table holds no picture
                    // of its own.
                    Contact contact = new Contact(name, profession, company, phoneNumber, email, R.drawable.user,
                            notes);
                    contact.setClientStatus(cursor.getString(cursor.getColumnIndex(CONTACT_CLIENT_STATUS_COL)));
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting contacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return contactList;
    }

    // Get contact by phone number
    public Contact getContactByPhone(String phoneNumber) {
        // Exact text match, so the same number written in a different format is not found. Returns
        // null when absent.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Contact contact = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.query(CONTACTS_TABLE_NAME, null, CONTACT_PHONE_COL + " = ?",
                    new String[] { phoneNumber }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(CONTACT_NAME_COL));
                String profession = cursor.getString(cursor.getColumnIndex(CONTACT_PROFESSION_COL));
                String company = cursor.getString(cursor.getColumnIndex(CONTACT_COMPANY_COL));
                String phone = cursor.getString(cursor.getColumnIndex(CONTACT_PHONE_COL));
                String email = cursor.getString(cursor.getColumnIndex(CONTACT_EMAIL_COL));
                String notes = cursor.getString(cursor.getColumnIndex(CONTACT_NOTES_COL));

                contact = new Contact(name, profession, company, phone, email, R.drawable.user, notes);
                contact.setClientStatus(cursor.getString(cursor.getColumnIndex(CONTACT_CLIENT_STATUS_COL)));
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting contact by phone", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return contact;
    }

    // Update contact client status
    public boolean updateContactStatus(String phoneNumber, String clientStatus) {
        // Changes only client_status for the row with this exact phone number and returns true
        // when a row changed; an unknown number or an error gives false.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(CONTACT_CLIENT_STATUS_COL, clientStatus);
            int rowsAffected = db.update(CONTACTS_TABLE_NAME, values,
                    CONTACT_PHONE_COL + " = ?", new String[] { phoneNumber });
            success = rowsAffected > 0;
            Log.d("DBHandler", "Contact status updated: " + success);
        } catch (Exception e) {
            Log.e("DBHandler", "Error updating contact status", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return success;
    }

    // Get contacts by client status
    public List<Contact> getContactsByStatus(String clientStatus) {
        // client_status is matched exactly and case-sensitively, results ordered by name; contacts
        // whose status is NULL are never returned by this equality test.
        List<Contact> contactList = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.query(CONTACTS_TABLE_NAME, null,
                    CONTACT_CLIENT_STATUS_COL + " = ?", new String[] { clientStatus },
                    null, null, CONTACT_NAME_COL + " ASC");

            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex(CONTACT_NAME_COL));
                    String profession = cursor.getString(cursor.getColumnIndex(CONTACT_PROFESSION_COL));
                    String company = cursor.getString(cursor.getColumnIndex(CONTACT_COMPANY_COL));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(CONTACT_PHONE_COL));
                    String email = cursor.getString(cursor.getColumnIndex(CONTACT_EMAIL_COL));
                    String notes = cursor.getString(cursor.getColumnIndex(CONTACT_NOTES_COL));
                    String status = cursor.getString(cursor.getColumnIndex(CONTACT_CLIENT_STATUS_COL));

                    Contact contact = new Contact(name, profession, company, phoneNumber, email,
                            R.drawable.user, notes);
                    contact.setClientStatus(status);
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting contacts by status", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return contactList;
    }

    // ==================== Call Logs Management Methods ====================

    // Add call log entry
    public long addCallLog(String phoneNumber, String contactName, String callDate,
            long timestamp, String duration, int callType, String remark) {
        // Appends one call row and returns its row id, or -1 on failure. call_date is stored as
        // given, but the history readers rebuild the date text from timestamp instead. Without a
        // non-empty remark, remark_timestamp stays NULL.
        SQLiteDatabase db = null;
        long result = -1;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(CALL_LOG_PHONE_COL, phoneNumber);
            values.put(CALL_LOG_NAME_COL, contactName);
            values.put(CALL_LOG_DATE_COL, callDate);
            values.put(CALL_LOG_TIMESTAMP_COL, timestamp);
            values.put(CALL_LOG_DURATION_COL, duration);
            values.put(CALL_LOG_TYPE_COL, callType);
            values.put(CALL_LOG_REMARK_COL, remark);
            // Set remark timestamp to current time if remark is provided
            if (remark != null && !remark.isEmpty()) {
                values.put(CALL_LOG_REMARK_TIMESTAMP_COL, System.currentTimeMillis());
            }

            result = db.insert(CALL_LOGS_TABLE_NAME, null, values);
            Log.d("DBHandler", "Call log added with ID: " + result);
        } catch (Exception e) {
            Log.e("DBHandler", "Error adding call log", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

    // Update call log remark
    public boolean updateCallLogRemark(String phoneNumber, long timestamp, String remark) {
        // Finds the call by phone number and exact timestamp together, replaces its remark and
        // stamps remark_timestamp with the current time. Returns true when a row changed, so a
        // timestamp off by one unit changes nothing. An empty remark is stored too, and
        // getAllRemarksForNumber then leaves that call out.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(CALL_LOG_REMARK_COL, remark);
            values.put(CALL_LOG_REMARK_TIMESTAMP_COL, System.currentTimeMillis());
            int rowsAffected = db.update(CALL_LOGS_TABLE_NAME, values,
                    CALL_LOG_PHONE_COL + " = ? AND " + CALL_LOG_TIMESTAMP_COL + " = ?",
                    new String[] { phoneNumber, String.valueOf(timestamp) });
            success = rowsAffected > 0;
            Log.d("DBHandler", "Call log remark updated: " + success);
        } catch (Exception e) {
            Log.e("DBHandler", "Error updating call log remark", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return success;
    }

    // Get call history for a specific number
    public List<CallHistory> getCallHistoryForNumber(String phoneNumber, int limit) {
        // Returns calls for one exact number, newest first. A positive limit caps the count and
        // zero or less passes null, so every row comes back; limit 10 yields at most ten items.
        // The stored call_date is not read: the date text comes from
        // CallLogHelper.formatCallDate(timestamp), and remarks are not copied into the items.
        List<CallHistory> callHistoryList = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.query(CALL_LOGS_TABLE_NAME, null,
                    CALL_LOG_PHONE_COL + " = ?", new String[] { phoneNumber },
                    null, null, CALL_LOG_TIMESTAMP_COL + " DESC", limit > 0 ? String.valueOf(limit) : null);

            if (cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex(CALL_LOG_PHONE_COL));
                    String name = cursor.getString(cursor.getColumnIndex(CALL_LOG_NAME_COL));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CALL_LOG_TIMESTAMP_COL));
                    String duration = cursor.getString(cursor.getColumnIndex(CALL_LOG_DURATION_COL));
                    int type = cursor.getInt(cursor.getColumnIndex(CALL_LOG_TYPE_COL));
                    String date = CallLogHelper.formatCallDate(timestamp);

                    CallHistory callHistory = new CallHistory(number, name, timestamp, date, duration, type);
                    callHistoryList.add(callHistory);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting call history for number", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return callHistoryList;
    }

    // Get recent call history
    public List<CallHistory> getRecentCallHistory(int limit) {
        // Same mapping as getCallHistoryForNumber but across all numbers, newest first, and a
        // limit of zero or less again returns every row.
        List<CallHistory> callHistoryList = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.query(CALL_LOGS_TABLE_NAME, null, null, null,
                    null, null, CALL_LOG_TIMESTAMP_COL + " DESC", limit > 0 ? String.valueOf(limit) : null);

            if (cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex(CALL_LOG_PHONE_COL));
                    String name = cursor.getString(cursor.getColumnIndex(CALL_LOG_NAME_COL));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CALL_LOG_TIMESTAMP_COL));
                    String duration = cursor.getString(cursor.getColumnIndex(CALL_LOG_DURATION_COL));
                    int type = cursor.getInt(cursor.getColumnIndex(CALL_LOG_TYPE_COL));
                    String date = CallLogHelper.formatCallDate(timestamp);

                    CallHistory callHistory = new CallHistory(number, name, timestamp, date, duration, type);
                    callHistoryList.add(callHistory);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting recent call history", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return callHistoryList;
    }

    // Get remark for a specific call (by phone number and timestamp)
    public String getRemarkForCall(String phoneNumber, long timestamp) {
        // Reads the remark of the call matching both phone number and timestamp; null means no
        // such call, no remark stored, or an error.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String remark = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.query(CALL_LOGS_TABLE_NAME,
                    new String[] { CALL_LOG_REMARK_COL },
                    CALL_LOG_PHONE_COL + " = ? AND " + CALL_LOG_TIMESTAMP_COL + " = ?",
                    new String[] { phoneNumber, String.valueOf(timestamp) },
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                remark = cursor.getString(cursor.getColumnIndex(CALL_LOG_REMARK_COL));
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting remark for call", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return remark;
    }

    // Get all remarks for a number (aggregated from all calls including remark
    // timestamp)
    public List<RemarksHelper.CallRemark> getAllRemarksForNumber(String phoneNumber) {
        // Returns calls for the number whose remark is neither NULL nor empty, newest call first.
        // Each item carries the call time and a separate remark time; ordering follows call time,
        // so a remark added later to an older call still sorts by that call.
        List<RemarksHelper.CallRemark> remarks = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.query(CALL_LOGS_TABLE_NAME, null,
                    CALL_LOG_PHONE_COL + " = ? AND " + CALL_LOG_REMARK_COL + " IS NOT NULL AND "
                            + CALL_LOG_REMARK_COL + " != ''",
                    new String[] { phoneNumber },
                    null, null, CALL_LOG_TIMESTAMP_COL + " DESC");

            if (cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex(CALL_LOG_PHONE_COL));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CALL_LOG_TIMESTAMP_COL));
                    String remark = cursor.getString(cursor.getColumnIndex(CALL_LOG_REMARK_COL));
                    int callType = cursor.getInt(cursor.getColumnIndex(CALL_LOG_TYPE_COL));
                    String duration = cursor.getString(cursor.getColumnIndex(CALL_LOG_DURATION_COL));

                    // Get remark timestamp, fallback to call timestamp if not available
                    int remarkTimestampIndex = cursor.getColumnIndex(CALL_LOG_REMARK_TIMESTAMP_COL);
                    long remarkTimestamp = timestamp; // Default to call timestamp
                    // getColumnIndex gives -1 when the column is missing; together with the NULL
                    // test this keeps the call time as remark time, so a call at 1000 with no
                    // remark time yields 1000.
                    if (remarkTimestampIndex != -1 && !cursor.isNull(remarkTimestampIndex)) {
                        remarkTimestamp = cursor.getLong(remarkTimestampIndex);
                    }

                    RemarksHelper.CallRemark callRemark = new RemarksHelper.CallRemark(
                            number, timestamp, remark, callType, duration, remarkTimestamp);
                    remarks.add(callRemark);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting remarks for number", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return remarks;
    }

    // ==================== Reminder Database Methods ====================

    // Add reminder
    public long addReminder(String phoneNumber, String contactName, long reminderTime,
            int reminderType, String notes) {
        // Inserts one reminder with created_at set to the current millisecond time and returns the
        // row id, or -1 on failure; several reminders for one number and time are all kept.
        SQLiteDatabase db = null;
        long result = -1;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(REMINDER_PHONE_COL, phoneNumber);
            values.put(REMINDER_CONTACT_NAME_COL, contactName);
            values.put(REMINDER_TIME_COL, reminderTime);
            values.put(REMINDER_TYPE_COL, reminderType);
            values.put(REMINDER_NOTES_COL, notes);
            values.put(REMINDER_CREATED_AT_COL, System.currentTimeMillis());

            result = db.insert(REMINDERS_TABLE_NAME, null, values);
            Log.d("DBHandler", "Reminder added with ID: " + result);
        } catch (Exception e) {
            Log.e("DBHandler", "Error adding reminder", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

    // Get reminder by ID
    public ReminderHelper.Reminder getReminder(long reminderId) {
        // Loads one reminder by id, putting the argument id into the result; returns null when no
        // row matches or on error.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ReminderHelper.Reminder reminder = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.query(REMINDERS_TABLE_NAME, null,
                    REMINDER_ID_COL + " = ?", new String[] { String.valueOf(reminderId) },
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex(REMINDER_PHONE_COL));
                String contactName = cursor.getString(cursor.getColumnIndex(REMINDER_CONTACT_NAME_COL));
                long reminderTime = cursor.getLong(cursor.getColumnIndex(REMINDER_TIME_COL));
                int reminderType = cursor.getInt(cursor.getColumnIndex(REMINDER_TYPE_COL));
                String notes = cursor.getString(cursor.getColumnIndex(REMINDER_NOTES_COL));

                reminder = new ReminderHelper.Reminder(reminderId, phoneNumber, contactName,
                        reminderTime, reminderType, notes);
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting reminder", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return reminder;
    }

    // Get all reminders for a phone number
    public List<ReminderHelper.Reminder> getRemindersForNumber(String phoneNumber) {
        // Returns every reminder for the number, past and future, soonest first. It has no
        // try/catch, so a query error reaches the caller, and each item's phone number is the
        // argument rather than the column value; with the exact match these are the same text.
        Log.d("DBHandler", "Getting reminders for number: " + phoneNumber);
        List<ReminderHelper.Reminder> reminders = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(REMINDERS_TABLE_NAME,
                new String[] { REMINDER_ID_COL, REMINDER_PHONE_COL, REMINDER_CONTACT_NAME_COL,
                        REMINDER_TIME_COL, REMINDER_TYPE_COL, REMINDER_NOTES_COL },
                REMINDER_PHONE_COL + " = ?", new String[] { phoneNumber },
                null, null, REMINDER_TIME_COL + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(REMINDER_ID_COL));
                String contactName = cursor.getString(cursor.getColumnIndex(REMINDER_CONTACT_NAME_COL));
                long reminderTime = cursor.getLong(cursor.getColumnIndex(REMINDER_TIME_COL));
                int reminderType = cursor.getInt(cursor.getColumnIndex(REMINDER_TYPE_COL));
                String notes = cursor.getString(cursor.getColumnIndex(REMINDER_NOTES_COL));

                ReminderHelper.Reminder reminder = new ReminderHelper.Reminder(
                        id, phoneNumber, contactName, reminderTime, reminderType, notes);
                reminders.add(reminder);
                Log.d("DBHandler", "Found reminder: " + reminder.getReminderTypeString() + " at "
                        + reminder.getFormattedTime());
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d("DBHandler", "Total reminders found: " + reminders.size());
        return reminders;
    }

    // Get all upcoming reminders
    public List<ReminderHelper.Reminder> getUpcomingReminders() {
        // Reads the current time once and returns only reminders strictly after it, soonest first;
        // a reminder set for exactly that millisecond is left out.
        List<ReminderHelper.Reminder> reminderList = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        long currentTime = System.currentTimeMillis();
        try {
            db = this.getReadableDatabase();
            cursor = db.query(REMINDERS_TABLE_NAME, null,
                    REMINDER_TIME_COL + " > ?", new String[] { String.valueOf(currentTime) },
                    null, null, REMINDER_TIME_COL + " ASC");

            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(REMINDER_ID_COL));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(REMINDER_PHONE_COL));
                    String contactName = cursor.getString(cursor.getColumnIndex(REMINDER_CONTACT_NAME_COL));
                    long reminderTime = cursor.getLong(cursor.getColumnIndex(REMINDER_TIME_COL));
                    int reminderType = cursor.getInt(cursor.getColumnIndex(REMINDER_TYPE_COL));
                    String notes = cursor.getString(cursor.getColumnIndex(REMINDER_NOTES_COL));

                    ReminderHelper.Reminder reminder = new ReminderHelper.Reminder(
                            id, phoneNumber, contactName, reminderTime, reminderType, notes);
                    reminderList.add(reminder);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error getting upcoming reminders", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return reminderList;
    }

    // Delete reminder
    public boolean deleteReminder(long reminderId) {
        // Deletes by id and returns true only when a row was removed; an unknown id or an error
        // gives false.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            int rowsAffected = db.delete(REMINDERS_TABLE_NAME,
                    REMINDER_ID_COL + " = ?", new String[] { String.valueOf(reminderId) });
            success = rowsAffected > 0;
            Log.d("DBHandler", "Reminder deleted: " + success);
        } catch (Exception e) {
            Log.e("DBHandler", "Error deleting reminder", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return success;
    }

    // ==================== Leave Management Database Methods ====================

    // Create leave requests table
    private void createLeaveRequestsTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes this repeatable, so each leave method can call it before its own
        // statement; a failure is logged and swallowed, leaving that following statement to fail
        // on its own.
        try {
            String createLeaveRequestsTable = "CREATE TABLE IF NOT EXISTS " + LEAVE_TABLE_NAME + " ("
                    + LEAVE_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + LEAVE_TYPE_COL + " TEXT, "
                    + LEAVE_START_DATE_COL + " TEXT, "
                    + LEAVE_END_DATE_COL + " TEXT, "
                    + LEAVE_REASON_COL + " TEXT, "
                    + LEAVE_STATUS_COL + " TEXT, "
                    + LEAVE_SUBMISSION_DATE_COL + " TEXT, "
                    + LEAVE_USER_ID_COL + " INTEGER)";
            db.execSQL(createLeaveRequestsTable);
        } catch (Exception e) {
            Log.e("DBHandler", "Error creating leave_requests table", e);
        }
    }

    // Add leave request
    public long addLeaveRequest(String leaveType, String startDate, String endDate,
            String reason, String status, String submissionDate) {
        // Inserts a leave request and then records a Submitted timeline event that uses the new id
        // as its leave_id text and submissionDate as the event date. user_id is set only when an
        // app_user row exists; otherwise it stays NULL and the author name stays You, since
        // looking up id -1 finds nothing. Returns the new row id or -1.
        SQLiteDatabase db = null;
        long result = -1;
        try {
            db = this.getWritableDatabase();
            createLeaveRequestsTable(db);

            ContentValues values = new ContentValues();
            values.put(LEAVE_TYPE_COL, leaveType);
            values.put(LEAVE_START_DATE_COL, startDate);
            values.put(LEAVE_END_DATE_COL, endDate);
            values.put(LEAVE_REASON_COL, reason);
            values.put(LEAVE_STATUS_COL, status);
            values.put(LEAVE_SUBMISSION_DATE_COL, submissionDate);

            int userId = getCurrentUserId();
            if (userId != -1) {
                values.put(LEAVE_USER_ID_COL, userId);
            }

            result = db.insert(LEAVE_TABLE_NAME, null, values);

            // Add initial timeline event for submitted
            if (result != -1) {
                String userName = "You";
                Cursor userCursor = db.query(APP_USER, new String[] { NAME_COL }, ID_COL + " = ?",
                        new String[] { String.valueOf(userId) }, null, null, null);
                if (userCursor != null && userCursor.moveToFirst()) {
                    userName = userCursor.getString(userCursor.getColumnIndex(NAME_COL));
                }
                if (userCursor != null) {
                    userCursor.close();
                }
                addLeaveTimelineEvent(String.valueOf(result), "Submitted", submissionDate,
                        "Leave request submitted", userName);
            }

            Log.d("DBHandler", "Leave request added with ID: " + result);
        } catch (Exception e) {
            Log.e("DBHandler", "Error adding leave request", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

    // Get all leave requests
    public Cursor getAllLeaveRequests() {
        // With a current user only that user's requests come back; with no app_user row every
        // request does. Sorting is by submission_date as text, so newest first holds only for a
        // layout that sorts as text. The cursor stays open for the caller.
        SQLiteDatabase db = this.getReadableDatabase();
        createLeaveRequestsTable(db);
        int userId = getCurrentUserId();

        String selection = null;
        String[] selectionArgs = null;
        if (userId != -1) {
            selection = LEAVE_USER_ID_COL + " = ?";
            selectionArgs = new String[] { String.valueOf(userId) };
        }

        return db.query(LEAVE_TABLE_NAME, null, selection, selectionArgs,
                null, null, LEAVE_SUBMISSION_DATE_COL + " DESC");
    }

    // Update leave request
    public boolean updateLeaveRequest(long id, String leaveType, String startDate,
            String endDate, String reason, String status) {
        // Replaces type, dates, reason and status of the row with this id, leaving submission_date
        // and user_id unchanged; no timeline event is written here, unlike updateLeaveStatus.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            createLeaveRequestsTable(db);

            ContentValues values = new ContentValues();
            values.put(LEAVE_TYPE_COL, leaveType);
            values.put(LEAVE_START_DATE_COL, startDate);
            values.put(LEAVE_END_DATE_COL, endDate);
            values.put(LEAVE_REASON_COL, reason);
            values.put(LEAVE_STATUS_COL, status);

            int rowsAffected = db.update(LEAVE_TABLE_NAME, values,
                    LEAVE_ID_COL + " = ?", new String[] { String.valueOf(id) });
            success = rowsAffected > 0;
            Log.d("DBHandler", "Leave request updated: " + success);
        } catch (Exception e) {
            Log.e("DBHandler", "Error updating leave request", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return success;
    }

    // Delete leave request
    public boolean deleteLeaveRequest(long id) {
        // Removes only the request row; timeline events stored under this leave_id remain in
        // leave_timeline.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            createLeaveRequestsTable(db);

            int rowsAffected = db.delete(LEAVE_TABLE_NAME,
                    LEAVE_ID_COL + " = ?", new String[] { String.valueOf(id) });
            success = rowsAffected > 0;
            Log.d("DBHandler", "Leave request deleted: " + success);
        } catch (Exception e) {
            Log.e("DBHandler", "Error deleting leave request", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return success;
    }

    // Count leave requests
    public int countLeaveRequests() {
        // Applies the same user filter as getAllLeaveRequests, so the count matches that cursor;
        // COUNT(*) always yields one row, and an error gives 0.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            createLeaveRequestsTable(db);
            int userId = getCurrentUserId();

            String selection = null;
            String[] selectionArgs = null;
            if (userId != -1) {
                selection = LEAVE_USER_ID_COL + " = ?";
                selectionArgs = new String[] { String.valueOf(userId) };
            }

            cursor = db.query(LEAVE_TABLE_NAME, new String[] { "COUNT(*) as count" },
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error counting leave requests", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    // ==================== Leave Timeline Database Methods ====================

    // Create leave timeline table
    private void createLeaveTimelineTable(SQLiteDatabase db) {
        // Repeatable like createLeaveRequestsTable; leave_id is TEXT so it holds the
        // String.valueOf forms that the writers pass in.
        try {
            String createLeaveTimelineTable = "CREATE TABLE IF NOT EXISTS " + LEAVE_TIMELINE_TABLE_NAME + " ("
                    + LEAVE_TIMELINE_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + LEAVE_TIMELINE_LEAVE_ID_COL + " TEXT, "
                    + LEAVE_TIMELINE_EVENT_TYPE_COL + " TEXT, "
                    + LEAVE_TIMELINE_EVENT_DATE_COL + " TEXT, "
                    + LEAVE_TIMELINE_EVENT_DESCRIPTION_COL + " TEXT, "
                    + LEAVE_TIMELINE_EVENT_BY_COL + " TEXT)";
            db.execSQL(createLeaveTimelineTable);
        } catch (Exception e) {
            Log.e("DBHandler", "Error creating leave_timeline table", e);
        }
    }

    // Add leave timeline event
    public long addLeaveTimelineEvent(String leaveId, String eventType, String eventDate,
            String eventDescription, String eventBy) {
        // Appends one event without checking that a matching leave request exists, returning the
        // row id or -1.
        SQLiteDatabase db = null;
        long result = -1;
        try {
            db = this.getWritableDatabase();
            createLeaveTimelineTable(db);

            ContentValues values = new ContentValues();
            values.put(LEAVE_TIMELINE_LEAVE_ID_COL, leaveId);
            values.put(LEAVE_TIMELINE_EVENT_TYPE_COL, eventType);
            values.put(LEAVE_TIMELINE_EVENT_DATE_COL, eventDate);
            values.put(LEAVE_TIMELINE_EVENT_DESCRIPTION_COL, eventDescription);
            values.put(LEAVE_TIMELINE_EVENT_BY_COL, eventBy);

            result = db.insert(LEAVE_TIMELINE_TABLE_NAME, null, values);
            Log.d("DBHandler", "Leave timeline event added with ID: " + result);
        } catch (Exception e) {
            Log.e("DBHandler", "Error adding leave timeline event", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

    // Get timeline events for a leave
    public Cursor getLeaveTimelineEvents(String leaveId) {
        // Returns events for one leave id ordered by event_date as text ascending; the cursor
        // stays open for the caller.
        SQLiteDatabase db = this.getReadableDatabase();
        createLeaveTimelineTable(db);

        String selection = LEAVE_TIMELINE_LEAVE_ID_COL + " = ?";
        String[] selectionArgs = new String[] { leaveId };

        return db.query(LEAVE_TIMELINE_TABLE_NAME, null, selection, selectionArgs,
                null, null, LEAVE_TIMELINE_EVENT_DATE_COL + " ASC");
    }

    // Update leave status and add timeline event
    public boolean updateLeaveStatus(long leaveId, String newStatus, String eventDate, String eventDescription) {
        // Sets the new status and, only when a row was updated, appends a timeline event whose
        // type is that status. The author is the current user's name, or Manager when none is
        // found; a null description becomes the status plus by manager, so Approved gives Approved
        // by manager. An unknown leave id returns false and writes no event.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(LEAVE_STATUS_COL, newStatus);

            int rowsAffected = db.update(LEAVE_TABLE_NAME, values,
                    LEAVE_ID_COL + " = ?", new String[] { String.valueOf(leaveId) });
            success = rowsAffected > 0;

            if (success) {
                // Get current user name
                int userId = getCurrentUserId();
                String userName = "Manager";
                Cursor userCursor = db.query(APP_USER, new String[] { NAME_COL }, ID_COL + " = ?",
                        new String[] { String.valueOf(userId) }, null, null, null);
                if (userCursor != null && userCursor.moveToFirst()) {
                    userName = userCursor.getString(userCursor.getColumnIndex(NAME_COL));
                }
                if (userCursor != null) {
                    userCursor.close();
                }

                // Add timeline event
                addLeaveTimelineEvent(String.valueOf(leaveId), newStatus, eventDate,
                        eventDescription != null ? eventDescription : newStatus + " by manager", userName);
                Log.d("DBHandler", "Leave status updated and timeline event added");
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error updating leave status", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return success;
    }
}
