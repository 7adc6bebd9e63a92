package com.welberel.android.speedproof2;

/**
 * Plain holder for one day's totals; toString lists every field as comma-separated name=value
 * pairs.
 */
class DailyRecord {
    int date, max_when, trip_time, avg_time;
    float max_speed, day_trip, avg_speed;

    @Override
    public String toString() {
        return "date=" + date + ",max_speed=" + max_speed + ",max_when=" + max_when + ",day_trip=" + day_trip + ",trip_time=" + trip_time + ",avg_speed=" + avg_speed + ",avg_time=" + avg_time;
    }
}
