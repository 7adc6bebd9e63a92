/*
 * Stores GPS track points in SQLite and derives per-track summaries from them. Callers append
 * points tagged with a track id through addTrackPoint, and getLastTrackID reports the highest id
 * stored so far. generateTrackMeta builds a summary with getMetaPoint, which combines SQL
 * aggregates with the Java-side distance from getDistance, and writes it to the meta table.
 * getMetaPointsDB then lists those summaries newest first. Each data method gets the database from
 * the helper and closes it before returning, so no connection is held between calls.
 */
package com.welberel.android.speedproof2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;

public class Tracks extends SQLiteOpenHelper {
    /**
     * onUpgrade drops both tables, so raising this number erases every stored track instead of
     * migrating it.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "tracks.db";
    private static final String TABLE_NAME = "tracks";
    private static final String TABLE_META = "track_meta";

    /**
     * These are the columns of the points table. getTrackPoints reads them by position 0 to 11,
     * which relies on onCreate declaring them in this order.
     */
    private static final String KEY_ID = "id",
            KEY_TRACK_ID = "track_id",
            KEY_DATE = "date",
            KEY_LAT = "lat",
            KEY_LON = "lon",
            KEY_ELE = "ele",
            KEY_SPEED = "speed",
            KEY_ACC = "acc",
            KEY_BEARING = "bearing",
            KEY_COMPASS = "compass",
            KEY_HASH = "hash",
            KEY_SIGNED_HASH = "signed_hash";

    /**
     * These are the columns of the meta table. getMetaPointsDB reads them by position 0 to 8,
     * following the order onCreate declares them in.
     */
    private static final String KEY_MAX_SPEED = "max_speed",
            KEY_AVG_SPEED = "avg_speed",
            KEY_DISTANCE = "distance",
            KEY_TRIP = "trip",
            KEY_AVG_LAT = "avg_lat",
            KEY_AVG_LON = "avg_lon",
            KEY_AVG_ELE = "avg_ele";

    Tracks(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row is one point, and many rows share a track_id. LONG is not a SQLite type name,
        // so under SQLite's affinity rules the date column gets NUMERIC affinity and whole
        // millisecond values are stored as integers.
        String query = "CREATE TABLE " + TABLE_NAME + " (";
        query += KEY_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
        query += KEY_TRACK_ID + " INTEGER NOT NULL, ";
        query += KEY_DATE + " LONG NOT NULL, ";
        query += KEY_LAT + " FLOAT, ";
        query += KEY_LON + " FLOAT, ";
        query += KEY_ELE + " FLOAT, ";
        query += KEY_SPEED + " FLOAT, ";
        query += KEY_ACC + " FLOAT, ";
        query += KEY_BEARING + " FLOAT, ";
        query += KEY_COMPASS + " FLOAT, ";
        query += KEY_HASH + " TEXT, ";
        query += KEY_SIGNED_HASH + " TEXT";
        query += ");";
        Common.LogMessage("query=" + query);
        db.execSQL(query);

        // The summary table is keyed by track_id alone, so it holds at most one row per track. A
        // second insert for the same track fails inside SQLiteDatabase.insert, which returns -1
        // rather than throwing.
        query = "CREATE TABLE " + TABLE_META + " (";
        query += KEY_TRACK_ID + " INTEGER NOT NULL PRIMARY KEY, ";
        query += KEY_DATE + " LONG NOT NULL, ";
        query += KEY_MAX_SPEED + " FLOAT, ";
        query += KEY_AVG_SPEED + " FLOAT, ";
        query += KEY_DISTANCE + " FLOAT, ";
        query += KEY_TRIP + " INTEGER, ";
        query += KEY_AVG_LAT + " FLOAT, ";
        query += KEY_AVG_LON + " FLOAT, ";
        query += KEY_AVG_ELE + " FLOAT";
        query += ");";
        Common.LogMessage("query=" + query);
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored data is discarded rather than converted, then both tables are rebuilt from the
        // current schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_META);
        onCreate(db);
    }

    /**
     * The _id field is not written; the AUTOINCREMENT column assigns it. The meta table is not
     * touched here, so an existing summary does not reflect points added later.
     */
    void addTrackPoint(TrackPoint tp) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TRACK_ID, tp.track_id);
        values.put(KEY_DATE, tp.date);
        values.put(KEY_LAT, tp.lat);
        values.put(KEY_LON, tp.lon);
        values.put(KEY_ELE, tp.ele);
        values.put(KEY_SPEED, tp.speed);
        values.put(KEY_ACC, tp.acc);
        values.put(KEY_BEARING, tp.bearing);
        values.put(KEY_COMPASS, tp.compass);
        values.put(KEY_HASH, tp.hash);
        values.put(KEY_SIGNED_HASH, tp.signed_hash);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    int getLastTrackID() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorting by track_id descending and taking one row yields the highest id. Column index 1
        // of that row is track_id in the onCreate order.
        String query = "SELECT * FROM " + TABLE_NAME + " order by " + KEY_TRACK_ID + " desc limit 1";
        Common.LogMessage("query=" + query);
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        // if this is the first track ever, count is 0
        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return 0;
        } else {
            int track_id = cursor.getInt(1);
            cursor.close();
            db.close();
            return track_id;
        }
    }

    /**
     * signed_hash is set on every row whose hash equals the given value. If no row matches,
     * nothing changes.
     */
    void updateHash(String hash, String signed_hash) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SIGNED_HASH, signed_hash);

        db.update(TABLE_NAME, values, KEY_HASH + "=?", new String[]{hash});
        db.close();
    }

    ArrayList<TrackPoint> getTrackPoints(int track_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordering by date ascending makes the list chronological. An empty result returns null
        // rather than an empty list, so callers must check for null.
        String query = "SELECT * FROM " + TABLE_NAME + " where " + KEY_TRACK_ID + "=" + track_id + " order by " + KEY_DATE + " asc";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        // if nothing matched, count is 0
        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return null;
        } else {
            ArrayList<TrackPoint> list = new ArrayList<>();
            do {
                TrackPoint tp = new TrackPoint();
                // These indexes follow the onCreate column order of the points table, since the
                // query selects all columns.
                tp._id = cursor.getInt(0);
                tp.track_id = cursor.getInt(1);
                tp.date = cursor.getLong(2);
                tp.lat = cursor.getDouble(3);
                tp.lon = cursor.getDouble(4);
                tp.ele = cursor.getDouble(5);
                tp.speed = cursor.getFloat(6);
                tp.acc = cursor.getFloat(7);
                tp.bearing = cursor.getFloat(8);
                tp.compass = cursor.getFloat(9);
                tp.hash = cursor.getString(10);
                tp.signed_hash = cursor.getString(11);
                list.add(tp);
            } while (cursor.moveToNext());
            cursor.close();
            db.close();

            return list;
        }
    }

    /**
     * The result is the sum of straight-line distances between consecutive points ordered by time.
     * For points A, B and C it is d(A,B) + d(B,C). A track with a single point gives 0, and an
     * unknown track also gives 0.
     */
    float getDistance(int track_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        float total_distance = 0;
        String query = "SELECT " + KEY_LAT + ", " + KEY_LON + " FROM " + TABLE_NAME + " WHERE " + KEY_TRACK_ID + " = " + track_id + " ORDER BY " + KEY_DATE + " ASC";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return 0;
        }

        Location l, l1 = null;
        do {
            l = new Location("");
            l.setLatitude(cursor.getDouble(0));
            l.setLongitude(cursor.getDouble(1));

            if (l1 != null) {
                total_distance += l1.distanceTo(l);
            }
            // A copy of the current position is kept as the previous point for the next
            // iteration's distanceTo.
            l1 = new Location("");
            l1.setLatitude(l.getLatitude());
            l1.setLongitude(l.getLongitude());
        } while (cursor.moveToNext());

        cursor.close();
        db.close();
        Common.LogMessage("total distance = " + total_distance);
        return total_distance; // in meters
    }

    TrackDescription getDescription(int track_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "";
        // Only points with positive speed feed these aggregates, so stationary fixes do not pull
        // the minimum or average speed down to zero.
        query += "SELECT MIN(" + KEY_SPEED + ") AS min_speed, ";
        query += "AVG(" + KEY_SPEED + ") as avg_speed, ";
        query += "MAX(" + KEY_SPEED + ") as max_speed, ";
        query += "MIN(" + KEY_ELE + ") as min_ele, ";
        query += "MAX(" + KEY_ELE + ") as max_ele ";
        query += "FROM " + TABLE_NAME + " WHERE " + KEY_TRACK_ID + " = " + track_id + " AND " + KEY_SPEED + " > 0";

        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        // if nothing matched, count is 0
        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return null;
        } else {
            TrackDescription t = new TrackDescription();
            t.track_id = track_id;
            t.min_speed = cursor.getFloat(0);
            t.avg_speed = cursor.getFloat(1);
            t.max_speed = cursor.getFloat(2);
            t.min_alt = cursor.getFloat(3);
            t.max_alt = cursor.getFloat(4);
            // Distance is taken over all of the track's points, including those with zero speed
            // that the aggregates above excluded.
            t.distance = getDistance(t.track_id);

            cursor.close();
            db.close();
            return t;
        }
    }

    /**
     * The summary is a snapshot taken when this runs. Because track_id is the meta table's primary
     * key, calling it again for the same track does not replace the stored row.
     */
    void generateTrackMeta(int track_id) {
        TrackMeta tm = getMetaPoint(track_id);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TRACK_ID, tm.track_id);
        values.put(KEY_DATE, tm.date);
        values.put(KEY_MAX_SPEED, tm.max_speed);
        values.put(KEY_AVG_SPEED, tm.avg_speed);
        values.put(KEY_DISTANCE, tm.distance);
        values.put(KEY_TRIP, tm.trip);
        values.put(KEY_AVG_LAT, tm.avg_lat);
        values.put(KEY_AVG_LON, tm.avg_lon);
        values.put(KEY_AVG_ELE, tm.avg_ele);
        db.insert(TABLE_META, null, values);
        db.close();
    }

    TrackMeta getMetaPoint(int track_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // With GROUP BY, a track with no points yields no rows, which the count check below turns
        // into null. For points at 1000 ms and 62500 ms, trip is 61500 / 1000 = 61 under SQLite
        // integer division.
        String query = "SELECT " + KEY_TRACK_ID + ", MIN(" + KEY_DATE + ") as " + KEY_DATE + ", ";
        query += "MAX(" + KEY_SPEED + ") as " + KEY_MAX_SPEED + ", AVG(" + KEY_SPEED + ") as " + KEY_AVG_SPEED + ", ";
        query += "AVG(" + KEY_LAT + ") as " + KEY_AVG_LAT + ", AVG(" + KEY_LON + ") as " + KEY_AVG_LON + ", ";
        // trip is the whole seconds from the track's earliest point to its latest, and date is its
        // earliest point's date.
        query += "AVG(" + KEY_ELE + ") as " + KEY_AVG_ELE + ", (MAX(" + KEY_DATE + ") - MIN(" + KEY_DATE + ")) / 1000 as " + KEY_TRIP + " FROM " + TABLE_NAME + " ";
        query += "WHERE " + KEY_TRACK_ID + "=" + track_id + " GROUP BY " + KEY_TRACK_ID;
        Common.LogMessage(query);
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        // if nothing matched, count is 0
        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return null;
        }

        TrackMeta tm = new TrackMeta();
        tm.track_id = cursor.getInt(0);
        tm.date = cursor.getLong(1);
        tm.max_speed = cursor.getDouble(2);
        tm.avg_speed = cursor.getDouble(3);
        tm.avg_lat = cursor.getDouble(4);
        tm.avg_lon = cursor.getDouble(5);
        tm.avg_ele = cursor.getDouble(6);
        tm.trip = cursor.getInt(7);
        // Path length cannot be expressed as a simple SQL aggregate, so it is computed in Java by
        // getDistance, which walks the points in order.
        tm.distance = getDistance(tm.track_id);

        cursor.close();
        db.close();

        Common.LogMessage("tm=" + tm);
        return tm;
    }

    ArrayList<TrackMeta> getMetaPointsDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordering by date descending puts the summary of the most recently started track first.
        // An empty table returns null.
        String query = "SELECT * FROM " + TABLE_META + " ORDER BY " + KEY_DATE + " DESC";
        Common.LogMessage(query);
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        // if nothing matched, count is 0
        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return null;
        } else {
            ArrayList<TrackMeta> tm_list = new ArrayList<>();
            do {
                TrackMeta tm = new TrackMeta();
                // These indexes follow the meta table's column order, where distance is 4 and trip
                // is 5. That differs from the column order of the SELECT in getMetaPoint.
                tm.track_id = cursor.getInt(0);
                tm.date = cursor.getLong(1);
                tm.max_speed = cursor.getDouble(2);
                tm.avg_speed = cursor.getDouble(3);
                tm.distance = cursor.getDouble(4);
                tm.trip = cursor.getInt(5);
                tm.avg_lat = cursor.getDouble(6);
                tm.avg_lon = cursor.getDouble(7);
                tm.avg_ele = cursor.getDouble(8);
                tm_list.add(tm);
            } while (cursor.moveToNext());
            cursor.close();
            db.close();

            return tm_list;
        }
    }

    /**
     * The points and the summary are removed together, so neither table is left with rows for a
     * deleted track.
     */
    void deleteTrack(int track_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_TRACK_ID + "=?", new String[]{track_id + ""});
        db.delete(TABLE_META, KEY_TRACK_ID + "=?", new String[]{track_id + ""});
        db.close();
    }

    /**
     * All rows go but the schema stays. SQLite does not reset AUTOINCREMENT counters on DELETE, so
     * new point ids keep increasing.
     */
    void wipeAllTracks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.delete(TABLE_META, null, null);
        db.close();
    }
}
