package com.welberel.android.speedproof2;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Screen for entering one fuel log. Values are always stored as litres, cents per litre and
 * kilometres, whatever unit is on screen.
 */
public class AddFuel extends AppCompatActivity {
    Button nowButton, saveButton, cancelButton;
    EditText dateText, cplText, odoText, litresText;
    Spinner fuelType, fillup;
    Common common = null;
    int unit = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Common.LogMessage("onCreate()");
        super.onCreate(savedInstanceState);

        common = new Common(this);

        // Get a few preferences
        unit = common.GetIntPref("unit", 0);

        // Unit 0 or 3 uses the metric layout, 1 or 2 the US layout, and any other value the UK
        // layout.
        if (unit == 0 || unit == 3) {
            // Metric
            setContentView(R.layout.addfuel_metric);
        } else if (unit == 1 || unit == 2) {
            // Imperial
            setContentView(R.layout.addfuel_imperial);
        } else {
            // UK Imperial
            setContentView(R.layout.addfuel_uk_imperial);
        }

        // Assign variables
        dateText = findViewById(R.id.dateText);
        nowButton = findViewById(R.id.nowButton);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);
        fuelType = findViewById(R.id.fuelType);
        fillup = findViewById(R.id.fillup);
        cplText = findViewById(R.id.cplText);
        litresText = findViewById(R.id.litresText);
        odoText = findViewById(R.id.odoText);

        // Set the time
        setNow();

        // Activate the Now button
        nowButton.setOnClickListener(v -> setNow());

        // Activate the cancel button
        cancelButton.setOnClickListener(v -> finish());

        // Activate the save button
        saveButton.setOnClickListener(v -> AddLog());

        // Get the last fuel log to set default values
        DatabaseHandler db = new DatabaseHandler(this);
        FL fl = db.getLastFuelLog();
        db.close();
        if (fl != null) {
            // Lets set defaults... select the correct fuel type...
            String[] fillList = getApplicationContext().getResources().getStringArray(R.array.fillList);
            // Stays 0 when the stored fuel type is not in the list, so the first entry is
            // selected. If a name appears twice, the last match wins.
            int fuelIndex = 0;
            for (int i = 0; i < fillList.length; i++) {
                if (fillList[i].equals(fl.fueltype)) {
                    fuelIndex = i;
                }
            }
            // Set the fuel type... no need for an else since its set by the above.
            fuelType.setSelection(fuelIndex);

            // Set the fill-up ID
            if (fl.fillup == 0)
                fillup.setSelection(1);

            // Set the odometer reading
            odoText.setText(myRound(fl.odo));
        }

        // Set the odo...
        if (unit == 0 || unit == 3) {
            // This runs after the last-log defaults above, so it always replaces that odometer
            // value. Every unit except 0 and 3 shows miles: 160.934 km becomes "100.0".
            odoText.setText(myRound(myService.singleton.odo_reading));
        } else {
            odoText.setText(myRound(myService.singleton.odo_reading / 1.60934));
        }
    }

    /**
     * One decimal place, e.g. 12345.67 becomes "12345.7", with the digits and point that
     * Float.parseFloat reads back in AddLog, whatever the locale.
     */
    private String myRound(double v) {
        DecimalFormat f = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        return f.format(v);
    }

    private boolean isNumber(String text) {
        try {
            Float.parseFloat(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void setNow() {
        // This produces the same layout that AddLog checks, so a time filled in by Now always
        // passes.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateText.setText(df.format(Calendar.getInstance().getTime()));
    }

    /**
     * Spinner position 0 stores fillup = 1 and any other position stores 0. onCreate uses the
     * reverse mapping. For US units, $1.00 per gallon is stored as about 26.42 cents per litre and
     * 10 gallons as 37.85 L.
     */
    private void AddLog() {
        FL fl = new FL();

        // Date Time - Validate it!
        fl.when = dateText.getText().toString();

        // Only the digit layout is checked: four-digit year, two-digit fields and one whitespace
        // character between date and time.
        if (!Pattern.matches("\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}", fl.when)) {
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_date_or_time), Toast.LENGTH_SHORT).show();
            return;
        }

        // Get the fuel type
        fl.fueltype = fuelType.getSelectedItem().toString();

        // Get the fill-up ID
        if (fillup.getSelectedItemPosition() == 0)
            fl.fillup = 1;
        else
            fl.fillup = 0;

        // Get the cost per litre
        if (!isNumber(cplText.getText().toString())) {
            // Show an error
            if (unit == 0 || unit == 3) {
                Toast.makeText(getApplicationContext(), getString(R.string.cost_per_litre_invalid), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.cost_per_gallon_invalid), Toast.LENGTH_SHORT).show();
            }
            // Returning here saves nothing, so the user can correct the field and press Save
            // again.
            return;
        }

        // Take cpl as a positive value
        fl.cpl = Math.abs(Float.parseFloat(cplText.getText().toString()));

        // If the user is using US Gallons - convert the value back for storage.
        if (unit == 1 || unit == 2) {
            // Change to cents per litre from dollars per US gallon
            fl.cpl = (fl.cpl * 100.0f / 3.78541f);
        }

        // Get the amount of either litres or gallons
        if (!isNumber(litresText.getText().toString())) {
            // Show an error
            if (unit == 0 || unit == 3) {
                Toast.makeText(getApplicationContext(), getString(R.string.litres_invalid), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.gallons_invalid), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Negative input is stored as its positive value, like cost and odometer.
        fl.litres = Math.abs(Float.parseFloat(litresText.getText().toString()));

        // If the user is using US Gallons - convert the value back for storage.
        if (unit == 1 || unit == 2) {
            // Change to Litres from gallons
            fl.litres = (fl.litres * 3.78541f);
        }

        // Get the odometer reading
        if (!isNumber(odoText.getText().toString())) {
            // Show an error
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_odo), Toast.LENGTH_SHORT).show();
            // Nothing has been written yet, so leaving here keeps the database unchanged.
            return;
        }

        // Take odo as a positive value
        fl.odo = Math.abs(Float.parseFloat(odoText.getText().toString()));

        // If the user is using Miles - convert the value back for storage.
        if (unit == 1 || unit == 2 || unit == 4) {
            // Change to Kilometres from Miles
            fl.odo = (fl.odo * 1.60934f);
        }

        // Get current position
        if (myService.singleton != null && myService.singleton.lastLoc != null) {
            // With no location fix, lat and lon keep the values a new FL starts with.
            fl.lat = myService.singleton.lastLoc.getLatitude();
            fl.lon = myService.singleton.lastLoc.getLongitude();
        }

        DatabaseHandler db = new DatabaseHandler(this);

        // Add record
        db.addLog(fl);

        // Store the odometer reading
        myService.singleton.odo_reading = fl.odo;
        // The odometer is kept in kilometres, both in the service and in the preference, so the
        // next entry starts from this reading.
        common.SetStringPref("odo_reading", "" + myService.singleton.odo_reading);
        // Closed only after the record is added and the odometer is stored.
        db.close();

        // Done.
        finish();
    }
}
