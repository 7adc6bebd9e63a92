/*
 * Inflates the dailyrecordview layout and fills one table row from a DailyRecord, converting by
 * unit code. Units 0 and 3 show km and km/h, units 1 and 4 show miles and mi/h, and unit 2 shows
 * nautical miles and knots. Any other code fills only the date. The average is the stored speed
 * sum divided by avg_time, and it is shown only when avg_time is positive.
 */
package com.welberel.android.speedproof2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

class DailyRecordView extends LinearLayout {
    DailyRecordView(Context context, AttributeSet attrs, DailyRecord dr, int unit) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dailyrecordview, this);

        TextView dateText = findViewById(R.id.dateText);
        TextView totalText = findViewById(R.id.totalText);
        TextView tripTimeText = findViewById(R.id.tripTimeText);
        TextView maxText = findViewById(R.id.maxText);
        TextView avgText = findViewById(R.id.avgText);

        String date = String.valueOf(dr.date);
        // The date is stored as an integer with eight leading digits YYYYMMDD and shown as
        // YYYY-MM-DD. A value shorter than eight digits shows as blank.
        dateText.setText(date.length() >= 8 ? date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8) : "");

        switch (unit) {
            case 0:
            case 3:
                // The distance is in metres, so 12500 / 1000 gives "12.5km". The suffix is added
                // with no space.
                totalText.setText(myRound1dp(dr.day_trip / 1000f, "km"));
                tripTimeText.setText(updateTripTime(dr));
                maxText.setText(myRound1dp(dr.max_speed * 3.6, "km/h"));

                // When avg_time is zero, the text view keeps its layout default, which also avoids
                // dividing by zero.
                if (dr.avg_time > 0)
                    avgText.setText(myRound1dp((dr.avg_speed / dr.avg_time) * 3.6, "km/h"));
                break;
            case 1:
            case 4:
                totalText.setText(myRound1dp(dr.day_trip / 1609.34, "mi"));
                tripTimeText.setText(updateTripTime(dr));
                maxText.setText(myRound1dp(dr.max_speed * 2.237, "mi/h"));

                if (dr.avg_time > 0)
                    avgText.setText(myRound1dp((dr.avg_speed / dr.avg_time) * 2.237, "mi/h"));
                break;
            case 2:
                totalText.setText(myRound1dp(dr.day_trip / 1852f, "nm"));
                tripTimeText.setText(updateTripTime(dr));
                maxText.setText(myRound1dp(dr.max_speed * 1.944, "kts"));

                if (dr.avg_time > 0)
                    avgText.setText(myRound1dp((dr.avg_speed / dr.avg_time) * 1.944, "kts"));
                break;
        }
    }

    String myRound1dp(double v, String suffix) {
        DecimalFormat f = new DecimalFormat("0.0");
        return f.format(v) + suffix;
    }

    /**
     * Same H:MM:SS split as DailyActivity.updateTripTime. For example, a trip_time of 59 gives
     * 0:00:59.
     */
    String updateTripTime(DailyRecord dr) {
        int hours = dr.trip_time / 3600;
        int minutes = (dr.trip_time - hours * 3600) / 60;
        int seconds = (dr.trip_time - (hours * 3600)) - (minutes * 60);

        return hours + ":" + ((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds;
    }
}
