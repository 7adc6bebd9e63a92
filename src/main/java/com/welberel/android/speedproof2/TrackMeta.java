/*
 * Plain holder for one track's summary: start date, speed and distance figures, trip length in
 * seconds (which TrackView splits into hours, minutes and seconds), and average position and
 * elevation, with a key=value toString.
 */
package com.welberel.android.speedproof2;

class TrackMeta {
    int track_id;
    long date;
    double max_speed;
    double avg_speed;
    double distance;
    int trip;

    double avg_lat;
    double avg_lon;
    double avg_ele;

    @Override
    public String toString() {
        return "track_id=" + track_id +
                ",date=" + date +
                ",max_speed=" + max_speed +
                ",avg_speed=" + avg_speed +
                ",distance=" + distance +
                ",trip=" + trip +
                ",avg_lat=" + avg_lat +
                ",avg_lon=" + avg_lon +
                ",avg_ele=" + avg_ele;
    }
}
