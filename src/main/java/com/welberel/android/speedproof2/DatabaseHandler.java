/*
 * Stores speed-tracking day summaries and fuel fill-up logs in a local SQLite database opened
 * through SQLiteOpenHelper. The daily table holds one row per integer date key: addDaily and
 * updateDaily write it, and getDailyByDate and getDailyLogs read it. The fuellog table gets rows
 * from addLog and is read by getFuelLogs and getLastFuelLog. Every access method opens its own
 * database handle and closes it before returning, so no connection is held between calls. Readers
 * map columns by position, which depends on the column order set in onCreate.
 */
package com.welberel.android.speedproof2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The key constants below name the daily table's columns; the fuellog table uses literal column
 * names everywhere.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class DatabaseHandler extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 2;
    // Database Name
    private static final String DATABASE_NAME = "daily.db";
    // Daily table name
    private static final String TABLE_DAILY = "daily";
    // DailyLogs Table Columns names
    private static final String KEY_DATE = "date";
    private static final String KEY_MAX_SPEED = "max_speed";
    private static final String KEY_MAX_WHEN = "max_when";
    private static final String KEY_DAY_TRIP = "day_trip";
    private static final String KEY_TRIP_TIME = "trip_time";
    private static final String KEY_AVG_DIST = "avg_dist";
    private static final String KEY_AVG_TIME = "avg_time";

    /**
     * SQLiteOpenHelper opens lazily: the file is not touched until getWritableDatabase or
     * getReadableDatabase is first called. onCreate runs only when daily.db does not exist yet.
     */
    DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // date is the INTEGER PRIMARY KEY, so each date value can occupy at most one row; the
        // seven columns in this order are the cursor indexes 0 to 6 used by the daily readers.
        String CREATE_DAILY_TABLE = "CREATE TABLE "
                + TABLE_DAILY + " ("
                + KEY_DATE + " INTEGER PRIMARY KEY,"
                + KEY_MAX_SPEED + " FLOAT,"
                + KEY_MAX_WHEN + " INTEGER,"
                + KEY_DAY_TRIP + " FLOAT, "
                + KEY_TRIP_TIME + " INTEGER,"
                + KEY_AVG_DIST + " FLOAT, "
                + KEY_AVG_TIME + " INTEGER);";
        db.execSQL(CREATE_DAILY_TABLE);

        // id at index 0 is assigned by AUTOINCREMENT; the other eight columns, in this order,
        // match the cursor indexes 1 to 8 used by getFuelLogs and getLastFuelLog.
        String CREATE_FUELLOG_TABLE = "CREATE TABLE fuellog ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "date DATETIME, "
                + "fueltype TEXT, "
                + "fillup INTEGER, "
                + "cpl FLOAT,"
                + "litres FLOAT, "
                + "odo FLOAT, "
                + "lat DOUBLE, "
                + "lon DOUBLE);";
        db.execSQL(CREATE_FUELLOG_TABLE);
    }


    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAILY);
        // Both tables are dropped, so an upgrade discards every stored daily and fuel row before
        // onCreate rebuilds the empty schema.
        db.execSQL("DROP TABLE IF EXISTS fuellog");
        // Create tables again
        onCreate(db);
    }

    /*
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    void addLog(FL flog) {
        Common.LogMessage("addFuelLog()");
        Common.LogMessage(flog.toString());

        SQLiteDatabase db = this.getWritableDatabase();

        // No id is put, so SQLite assigns the next autoincrement value to the new row.
        ContentValues values = new ContentValues();
        values.put("date", flog.when);
        values.put("fueltype", flog.fueltype);
        values.put("fillup", flog.fillup);
        values.put("cpl", flog.cpl);
        values.put("litres", flog.litres);
        values.put("odo", flog.odo);
        values.put("lat", flog.lat);
        values.put("lon", flog.lon);

        db.insert("fuellog", null, values);
        db.close();
    }

    void addDaily(DailyRecord dr) {
        Common.LogMessage("addDaily()");
        Common.LogMessage(dr.toString());

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, dr.date);
        values.put(KEY_MAX_SPEED, dr.max_speed);
        values.put(KEY_MAX_WHEN, dr.max_when);
        values.put(KEY_DAY_TRIP, dr.day_trip);
        values.put(KEY_TRIP_TIME, dr.trip_time);
        values.put(KEY_AVG_DIST, dr.avg_speed);
        values.put(KEY_AVG_TIME, dr.avg_time);

        // Because date is the primary key, SQLite rejects a second insert for a date already
        // stored, and insert returns -1 instead of throwing; updateDaily is the method that
        // changes an existing day.
        db.insert(TABLE_DAILY, null, values);
        db.close();
    }

    void updateDaily(DailyRecord dr) {
        Common.LogMessage("updateDaily()");
        Common.LogMessage(dr.toString());

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_MAX_SPEED, dr.max_speed);
        values.put(KEY_MAX_WHEN, dr.max_when);
        values.put(KEY_DAY_TRIP, dr.day_trip);
        values.put(KEY_TRIP_TIME, dr.trip_time);
        values.put(KEY_AVG_DIST, dr.avg_speed);
        values.put(KEY_AVG_TIME, dr.avg_time);

        // Only the row whose date matches is changed, and date itself is left out of values so the
        // key stays fixed; if no row has that date, nothing is written.
        db.update(TABLE_DAILY, values, "date=?", new String[]{dr.date + ""});
        db.close();
    }

    DailyRecord getDailyByDate(int date) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Since date is the primary key at most one row can match; the result is that row as a
        // DailyRecord, or null when the date has no entry.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DAILY + " WHERE date='" + date + "'", null);
        Common.LogMessage("cursor.getCount() == " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            DailyRecord dr = new DailyRecord();
            dr.date = cursor.getInt(0);
            dr.max_speed = cursor.getFloat(1);
            dr.max_when = cursor.getInt(2);
            dr.day_trip = cursor.getFloat(3);
            dr.trip_time = cursor.getInt(4);
            dr.avg_speed = cursor.getFloat(5);
            dr.avg_time = cursor.getInt(6);
            cursor.close();
            db.close();
            return dr;
        }
        cursor.close();
        db.close();
        return null;
    }

    /**
     * Returns every day newest date first, or null rather than an empty list when the table has no
     * rows, so callers must check for null.
     */
    ArrayList<DailyRecord> getDailyLogs() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DAILY + " order by date desc", null);

        // On an empty cursor moveToFirst just returns false; the getCount check below decides what
        // is returned.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            ArrayList<DailyRecord> list = new ArrayList<>();
            DailyRecord dr;
            do {
                dr = new DailyRecord();
                dr.date = cursor.getInt(0);
                dr.max_speed = cursor.getFloat(1);
                dr.max_when = cursor.getInt(2);
                dr.day_trip = cursor.getFloat(3);
                dr.trip_time = cursor.getInt(4);
                dr.avg_speed = cursor.getFloat(5);
                dr.avg_time = cursor.getInt(6);
                list.add(dr);
            } while (cursor.moveToNext());
            cursor.close();
            db.close();
            return list;
        }
        cursor.close();
        db.close();
        return null;
    }

    /**
     * Returns all fuel rows ordered by the date column descending, or null when the table is
     * empty.
     */
    ArrayList<FL> getFuelLogs() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM fuellog order by date desc", null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            ArrayList<FL> list = new ArrayList<>();
            FL flog;
            do {
                flog = new FL();
                flog._id = cursor.getInt(0);
                flog.when = cursor.getString(1);
                flog.fueltype = cursor.getString(2);
                flog.fillup = cursor.getInt(3);
                flog.cpl = cursor.getFloat(4);
                flog.litres = cursor.getFloat(5);
                flog.odo = cursor.getFloat(6);
                flog.lat = cursor.getDouble(7);
                flog.lon = cursor.getDouble(8);
                list.add(flog);
            } while (cursor.moveToNext());
            cursor.close();
            db.close();
            return list;
        }
        cursor.close();
        db.close();
        return null;
    }

    /**
     * Uses the same ordering as getFuelLogs with LIMIT 1, so the result matches the first element
     * getFuelLogs would return, or null when no fuel log exists.
     */
    FL getLastFuelLog() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM fuellog order by date desc limit 1", null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            FL flog;
            flog = new FL();
            flog._id = cursor.getInt(0);
            flog.when = cursor.getString(1);
            flog.fueltype = cursor.getString(2);
            flog.fillup = cursor.getInt(3);
            flog.cpl = cursor.getFloat(4);
            flog.litres = cursor.getFloat(5);
            flog.odo = cursor.getFloat(6);
            flog.lat = cursor.getDouble(7);
            flog.lon = cursor.getDouble(8);
            cursor.close();
            db.close();
            return flog;
        }
        cursor.close();
        db.close();
        return null;
    }
}
