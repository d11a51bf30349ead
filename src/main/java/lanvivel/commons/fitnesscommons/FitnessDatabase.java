/*
 * Stores step records and social notifications in two SQLite tables behind one lazily created
 * SQLiteOpenHelper that every caller shares through getInstance. Step rows are treated as one per
 * date: inserts add rows, updateSteps rewrites the steps of every row whose date text matches, and
 * the recent, range, sorted and total queries read them back as FitnessData or FitnessModel
 * objects. Notification rows carry a text read flag, "0" on insert and "1" after
 * markNotificationsRead, which getUnreadNotificationCount counts. Every column except _id is
 * declared TEXT.
 */
package lanvivel.commons.fitnesscommons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lanvivel.commons.fitnesscommons.model.FitnessData;
import lanvivel.commons.fitnesscommons.model.FitnessModel;
import lanvivel.commons.fitnesscommons.model.FitnessNotificationData;

import java.util.ArrayList;

import unnamed.AppContext;
import unnamed.Logger;

public class FitnessDatabase extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "CloveFitnessDataManager";

    private static final String TABLE_FITNESS_DATA = "FitnessData";
    private static final String TABLE_FITNESS_NOTIFICATION = "FitnessNotification";

    //Fitness Table - field names
    public static final String KEY_ID = "_id";
    public static final String KEY_ACTIVITY_TYPE = "activityType";
    public static final String KEY_ACTIVITY_ID = "activityId";
    public static final String KEY_TARGET_BASE_UNIT = "targetBaseUnit";
    public static final String KEY_STEPS = "steps";
    public static final String KEY_TARGET_SET = "target";
    public static final String KEY_DATE = "task_date";
    public static final String KEY_IS_SENT_TO_SERVER = "is_Sent_to_server";

    // notification table names
    public static final String KEY_SENDER_USER_ID = "senderUserId";
    public static final String KEY_SENDER_USER_NAME = "senderUserName";
    public static final String KEY_TYPE = "type";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_IS_READ = "is_read";

    public static final String KEY_NOTIFICATION_DATE = "notification_date";

    /**
     * task_date is stored as text, so ordering, BETWEEN ranges and equality in the queries below
     * compare strings, and strftime can only group a date that SQLite can parse.
     */
    String CREATE_FITNESS_TABLE = "CREATE TABLE " + TABLE_FITNESS_DATA
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_ACTIVITY_ID + " TEXT,"
            + KEY_ACTIVITY_TYPE + " TEXT,"
            + KEY_TARGET_BASE_UNIT + " TEXT,"
            + KEY_STEPS + " TEXT,"
            + KEY_TARGET_SET + " TEXT,"
            + KEY_DATE + " TEXT,"
            + KEY_IS_SENT_TO_SERVER + " TEXT"
            + ");";

    String CREATE_FITNESS_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_FITNESS_NOTIFICATION
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_SENDER_USER_ID + " TEXT,"
            + KEY_SENDER_USER_NAME + " TEXT,"
            + KEY_TYPE + " TEXT,"
            + KEY_MESSAGE + " TEXT,"
            + KEY_IS_READ + " TEXT,"
            + KEY_NOTIFICATION_DATE + " TEXT"
            + ");";


    /**
     * The single shared helper, built from the application context so it is not bound to any one
     * activity.
     */
    private static FitnessDatabase mInstance = null;

    private FitnessDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two helpers for the same database
     * file.
     */
    public static synchronized FitnessDatabase getInstance() {
        if (mInstance == null) {
            mInstance = new FitnessDatabase(AppContext.getAppContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FITNESS_TABLE);
        db.execSQL(CREATE_FITNESS_NOTIFICATION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them empty, so all stored steps and
        // notifications are lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FITNESS_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FITNESS_NOTIFICATION);
        onCreate(db);
    }

    /**
     * Inserts a new fitness data record
     */
    public void insertFitnessData(FitnessData fitnessData, boolean fromFitnesscloveDetails) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_ID, fitnessData.getActivityId());
        values.put(KEY_ACTIVITY_TYPE, fitnessData.getActivityType());
        values.put(KEY_TARGET_BASE_UNIT, fitnessData.getActivityBaseUnit());
        if (fromFitnesscloveDetails) {
            // With fromFitnesscloveDetails true, both the steps value and the date come from the
            // record's details form instead of its plain steps and date fields.
            values.put(KEY_STEPS, fitnessData.syncValueWithSteps());
        } else {
            values.put(KEY_STEPS, fitnessData.getSteps());
        }
        values.put(KEY_TARGET_SET, fitnessData.getTarget());
        //for data from fit clove details the created date has a time part after "T", so keep only the date
        if (fromFitnesscloveDetails) {
            values.put(KEY_DATE, fitnessData.getCreatedDate().split("T")[0]);
        } else {
            values.put(KEY_DATE, fitnessData.getDate());
        }

        // Insert the new row
        db.insert(TABLE_FITNESS_DATA, null, values);
    }

    /**
     * Inserts a new notification record marked as unread
     */
    public long insertNotification(String senderUserId, String senderName, String type, String message, String date) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SENDER_USER_ID, senderUserId);
        values.put(KEY_SENDER_USER_NAME,senderName);
        values.put(KEY_TYPE, type);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_IS_READ, "0");
        values.put(KEY_NOTIFICATION_DATE, date);

        // Insert the new row; its id is returned
        return db.insert(TABLE_FITNESS_NOTIFICATION, null, values);
    }

    /**
     * Get the five most recent records of Fitness data
     */
    public ArrayList<FitnessData> getRecentFitnessData() {
        ArrayList<FitnessData> list = new ArrayList<>();
        // Sorts by the date text, not by insertion, so index 0 is the row whose date string sorts
        // last; at most five rows are returned, and an empty list when the table is empty.
        String selectQuery = "SELECT  * FROM " + TABLE_FITNESS_DATA + " ORDER BY " + KEY_DATE + " DESC LIMIT 5";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FitnessData fitnessData = new FitnessData(cursor);
                list.add(fitnessData);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Get All Fitness data
     */
    public ArrayList<FitnessData> getAllFitnessData() {
        ArrayList<FitnessData> list = new ArrayList<>();
        // Rows come back in no specified order, since the query has no ORDER BY.
        String selectQuery = "SELECT  * FROM " + TABLE_FITNESS_DATA;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FitnessData fitnessData = new FitnessData(cursor);
                list.add(fitnessData);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }


    public ArrayList<FitnessData> getFitnessDataBetween(String from, String to) {
        ArrayList<FitnessData> list = new ArrayList<>();
        // Both bounds are inclusive and are compared as text against task_date.
        String selectQuery = "SELECT * FROM " + TABLE_FITNESS_DATA + " WHERE " + KEY_DATE + " BETWEEN ?  AND ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{from, to});
        // looping through all rows and adding to list
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FitnessData fitnessData = new FitnessData(cursor);
                list.add(fitnessData);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public FitnessData getLatestFitnessData() {
        FitnessData fitnessData = null;
        // Chooses by _id, which gives the most recently inserted row; this can differ from index 0
        // of getRecentFitnessData, which sorts by date. Returns null when the table is empty.
        String selectQuery = "SELECT  * FROM " + TABLE_FITNESS_DATA + " ORDER BY " + KEY_ID + " DESC LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            fitnessData = new FitnessData(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return fitnessData;
    }

    public ArrayList<FitnessNotificationData> getAllNotifications() {
        ArrayList<FitnessNotificationData> list = new ArrayList<>();
        // Newest inserted first, because _id grows with each insert.
        String selectQuery = "SELECT  * FROM " + TABLE_FITNESS_NOTIFICATION + " ORDER BY " + KEY_ID + " DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FitnessNotificationData fitnessNotificationData = new FitnessNotificationData(cursor);
                list.add(fitnessNotificationData);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }



    /**
     * Updates the steps field of the Fitness Data with the same date
     */
    public int updateSteps(FitnessData data) {
        SQLiteDatabase db = this.getWritableDatabase();
        int fitnessSteps = 0;
        ContentValues values = new ContentValues();
        values.put(KEY_STEPS, data.getSteps());
        // updating rows
        fitnessSteps = db.update(TABLE_FITNESS_DATA, values, KEY_DATE + " = ?",
                new String[]{data.getDate()});
        Logger.debug("dana", "update id" + fitnessSteps);
        return fitnessSteps;
    }

    /**
     * Marks all unread notifications as read
     */
    public int markNotificationsRead() {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = 0;
        ContentValues values = new ContentValues();
        values.put(KEY_IS_READ, "1");
        // updating rows
        result = db.update(TABLE_FITNESS_NOTIFICATION, values, KEY_IS_READ + " = ?",
                new String[]{"0"});
        return result;
    }

    /**
     * Deletes a particular record of notification
     */
    public void deleteNotificationById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FITNESS_NOTIFICATION, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Removes every notification from that sender, not just one.
     */
    public void deleteNotificationsFromSender(String senderId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FITNESS_NOTIFICATION, KEY_SENDER_USER_ID + " = ?",
                new String[]{senderId});
    }

    public boolean hasMatchingData(String column, final String value) {
        // The column name is placed directly into the SQL text, while the value is bound as the
        // parameter.
        String selectQuery = "Select * from " + TABLE_FITNESS_DATA + " where " + column + " LIKE ?";
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the text before the first space is matched; for example "abc def" is looked up as
        // "abc". With no % or _ in that text, LIKE acts as an equality test that ignores ASCII
        // case.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{value.split(" ")[0]});
        // True when at least one row matches; the cursor is closed before returning.
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public int getUnreadNotificationCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows whose read flag is the string "0", the value insertNotification writes.
        Cursor cursor = db.query(TABLE_FITNESS_NOTIFICATION, null, KEY_IS_READ + " = ?", new String[]{"0",}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public ArrayList<FitnessModel> getMonthlyTotals() {
        ArrayList<FitnessModel> dateList = new ArrayList<FitnessModel>();
        // Groups by the year and month that strftime extracts from task_date and sums steps in
        // each group.
        String selectDateQuery = "SELECT DISTINCT strftime(\"%Y\", " + KEY_DATE + ") year,   strftime(\"%m\", " + KEY_DATE + ") month,   sum(" + KEY_STEPS + ") total_steps FROM " + TABLE_FITNESS_DATA + " GROUP BY year, month";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursorDate = db.rawQuery(selectDateQuery, null);
        if (cursorDate != null && cursorDate.getCount() > 0) {
            while (cursorDate.moveToNext()) {
                FitnessModel model = new FitnessModel();
                model.setYear(cursorDate.getString(cursorDate.getColumnIndex("year")));
                model.setMonth(cursorDate.getString(cursorDate.getColumnIndex("month")));
                model.setSteps(Integer.parseInt(cursorDate.getString((cursorDate.getColumnIndex("total_steps")))));
                // Groups whose date strftime could not parse come back with a null year or month
                // and are skipped.
                if(model.getYear() != null && model.getMonth() != null){
                dateList.add(model);
                }
            }
        }
        if (cursorDate != null) {
            cursorDate.close();
        }
        return dateList;
    }

    public ArrayList<FitnessModel> getWeeklyTotals() {
        ArrayList<FitnessModel> dateList = new ArrayList<FitnessModel>();
        // %W gives the week of the year, 00 to 53, counting Monday as the first day of the week.
        String selectDateQuery = "SELECT DISTINCT strftime(\"%Y\", " + KEY_DATE + ") year,   strftime(\"%W\", " + KEY_DATE + ") week,   sum(" + KEY_STEPS + ") total_steps FROM " + TABLE_FITNESS_DATA + " GROUP BY year, week";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursorDate = db.rawQuery(selectDateQuery, null);
        if (cursorDate != null && cursorDate.getCount() > 0) {
            while (cursorDate.moveToNext()) {
                FitnessModel model = new FitnessModel();
                model.setYear(cursorDate.getString(cursorDate.getColumnIndex("year")));
                model.setWeek(cursorDate.getString(cursorDate.getColumnIndex("week")));
                model.setSteps(Integer.parseInt(cursorDate.getString((cursorDate.getColumnIndex("total_steps")))));
                // As with the monthly totals, groups with an unparseable date are skipped.
                if(model.getYear() != null && model.getWeek() != null)
                dateList.add(model);
            }
        }
        if (cursorDate != null) {
            cursorDate.close();
        }
        return dateList;
    }

    /**
     * Returns every row, newest date text first, by filling the list through loadFitnessData.
     */
    public ArrayList<FitnessData> getSortedFitnessData() {
        ArrayList<FitnessData> list = new ArrayList<>();
        String selectQuery = "SELECT DISTINCT * FROM " + TABLE_FITNESS_DATA + " ORDER BY " + KEY_DATE + " DESC";
        loadFitnessData(list, selectQuery);
        return list;
    }

    /**
     * Appends one FitnessData per result row to the caller's list and closes the cursor; the list
     * is left unchanged when there are no rows.
     */
    private void loadFitnessData(ArrayList<FitnessData> list, String selectQuery) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FitnessData fitnessData = new FitnessData(cursor);
                list.add(fitnessData);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

    }


}
