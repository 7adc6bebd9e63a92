/*
 * Holds one recorded point of a track with its time, position, motion and sensor readings;
 * getHashString joins the measured values into a key=value string, and toString extends it with
 * both ids and both hash fields.
 */
package com.welberel.android.speedproof2;

class TrackPoint {
    int _id;
    int track_id;
    long date;
    double lat;
    double lon;
    double ele;
    float speed;
    float acc;
    float bearing;
    float compass;
    String hash;
    String signed_hash;

    @Override
    public String toString() {
        return "id=" + _id + ",track_id=" + track_id + "," + getHashString() + ",hash=" + hash + ",signed_hash=" + signed_hash;
    }

    String getHashString() {
        return "date=" + date + ",lat=" + lat + ",lon=" + lon + "ele=" + ele + ",speed=" + speed + ",acc=" + acc + ",bearing=" + bearing + ",compass=" + compass;
    }
}
