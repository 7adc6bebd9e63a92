/*
 * Builds one display row for a fuel log record by inflating the cview layout into itself and
 * filling its text views from the record's fields. The date, the price per unit, the quantity and
 * the total cost are chosen by the unit code. Units 0 and 3 use cents and litres, units 1 and 2
 * use dollars and US gallons, and any other code uses pence, litres and pounds. Values are stored
 * in cents per litre and litres, and are converted only for display.
 */
package com.welberel.android.speedproof2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

class CView extends LinearLayout {
    CView(Context context, AttributeSet attrs, FL fl, int unit) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cview, this);

        TextView dateText = findViewById(R.id.dateText);
        TextView fuelText = findViewById(R.id.fuelText);
        TextView cplText = findViewById(R.id.cplText);
        TextView litresText = findViewById(R.id.litresText);
        TextView totalText = findViewById(R.id.totalText);

        // This keeps the part of the timestamp before the first space. It assumes the text
        // contains a space, because otherwise indexOf returns -1 and substring throws.
        dateText.setText(fl.when.substring(0, fl.when.indexOf(" ")));
        fuelText.setText(fl.fueltype);

        if (unit == 0 || unit == 3) {
            cplText.setText(myRound1dp("", fl.cpl, "¢"));
            litresText.setText(myRound("", fl.litres, "L"));
            // The price is in cents per litre, so the cost is litres times price over 100. For
            // example, 40 L at 150.0¢ gives $60.00.
            totalText.setText(myRound("$", ((fl.litres * fl.cpl) / 100.0f), ""));
        } else if (unit == 1 || unit == 2) {
            // This turns cents per litre into dollars per US gallon. For example, 150¢/L gives
            // 1.50 × 3.78541 = $5.678.
            cplText.setText(myRound3dp("$", ((fl.cpl / 100.0f) * 3.78541), ""));
            litresText.setText(myRound("", (fl.litres * 0.264172), "US Gal"));
            // Gallons times 3.78541 gives back roughly the stored litres, so this total matches
            // the metric total for the same record.
            totalText.setText(myRound("$", (((fl.litres * 0.264172) * fl.cpl / 100.0) * 3.78541), ""));
        } else {
            cplText.setText(myRound3dp("", fl.cpl, "p"));
            litresText.setText(myRound("", fl.litres, "L"));
            totalText.setText(myRound("£", ((fl.litres * fl.cpl) / 100.0f), ""));
        }
    }

    /**
     * A DecimalFormat built without a locale uses the device's default separators, so the output
     * can show a comma instead of a point.
     */
    String myRound3dp(String prefix, double v, String suffix) {
        DecimalFormat f = new DecimalFormat("0.000");
        return prefix + f.format(v) + suffix;
    }

    String myRound1dp(String prefix, double v, String suffix) {
        DecimalFormat f = new DecimalFormat("0.0");
        return prefix + f.format(v) + suffix;
    }

    String myRound(String prefix, double v, String suffix) {
        DecimalFormat f = new DecimalFormat("0.00");
        return prefix + f.format(v) + suffix;
    }
}
