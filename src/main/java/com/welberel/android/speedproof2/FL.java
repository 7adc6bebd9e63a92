/*
 * Holds one fuel log row, field for field as in the fuellog table; toString joins the fields as
 * key=value pairs for logging.
 */
package com.welberel.android.speedproof2;

class FL {
    int _id;

    String when;
    String fueltype;
    int fillup;
    float cpl;
    float litres;
    float odo;
    double lat;
    double lon;

    @Override
    public String toString() {
        String str;

        str = "id=" + _id + ",when=" + when + ",fueltype=" + fueltype + ",fillup=" + fillup + ",cpl=" + cpl + ",litres=" + litres + ",odo=" + odo + ",lat=" + lat + ",lon=" + lon;

        return str;
    }

}
