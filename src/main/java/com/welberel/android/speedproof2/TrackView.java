/*
 * Builds one row view for a track summary by inflating a layout into itself and filling in the
 * date, distance, trip time, maximum speed and average speed from a TrackMeta. The date is shown
 * in UTC. Distance and speeds are converted for the unit code passed in and printed with one
 * decimal, and trip seconds become h:mm:ss. The constructor does all the work, so the text is
 * fixed when the view is created.
 */
package com.welberel.android.speedproof2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class TrackView extends LinearLayout {

    TrackView(Context context, AttributeSet attrs, TrackMeta tm, int unit) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.dailyrecordview, this, true);

        TextView date = findViewById(R.id.dateText);
        TextView total = findViewById(R.id.totalText);
        TextView timing = findViewById(R.id.tripTimeText);
        TextView max = findViewById(R.id.maxText);
        TextView avg = findViewById(R.id.avgText);

        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

        date.setText(dateFormatGmt.format(new Date(tm.date)));

        // Units 0 and 3 are metric, so 12345 m is shown as "12.3km"; a unit value without a branch
        // leaves the four texts as the layout defines them.
        if (unit == 0 || unit == 3) {
            total.setText(myRound1dp(tm.distance / 1000, "km"));
            timing.setText(updateTripTime(tm));
            max.setText(myRound1dp(tm.max_speed * 3.6, "km/h"));
            avg.setText(myRound1dp(tm.avg_speed * 3.6, "km/h"));
        } else if (unit == 1 || unit == 4) {
            total.setText(myRound1dp(tm.distance / 1609.34, "mi"));
            timing.setText(updateTripTime(tm));
            max.setText(myRound1dp(tm.max_speed * 2.237, "mi/h"));
            avg.setText(myRound1dp(tm.avg_speed * 2.237, "mi/h"));
        } else if (unit == 2) {
            total.setText(myRound1dp(tm.distance / 1852, "nm"));
            timing.setText(updateTripTime(tm));
            max.setText(myRound1dp(tm.max_speed * 1.944, "kts"));
            avg.setText(myRound1dp(tm.avg_speed * 1.944, "kts"));
        }

    }

    /**
     * The "0.0" pattern keeps one decimal and uses the default locale's separator, and the unit
     * follows with no space between.
     */
    String myRound1dp(double n, String type) {
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(n) + type;
    }

    String updateTripTime(TrackMeta tm) {
        int t_hours = (tm.trip / 3600);
        int t_min   = (tm.trip - t_hours * 3600) / 60;
        int t_sec   = (tm.trip - t_hours * 3600 - t_min * 60);

        String t_time;
        t_time = t_hours + ":";
        if (t_min < 10) {
            t_time += "0";
        }
        t_time += t_min + ":";

        if (t_sec >= 10) {
            t_time += t_sec;
        } else {
            t_time += ("0" + t_sec);
        }
        return t_time;
    }
}
