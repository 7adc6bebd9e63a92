/*
 * Lets the user pick one of five unit systems with radio buttons and stores the choice as an
 * integer under the "unit" preference, which FuelLogActivity also reads. onCreate checks the
 * button that matches the saved code. Save writes the current selection through updateUnit and
 * then closes the screen; Cancel closes it without writing.
 */
package com.welberel.android.speedproof2;

import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

@SuppressWarnings({"Convert2Lambda", "FieldCanBeLocal"})
public class SettingsActivity extends AppCompatActivity {
    Button saveButton;
    Button cancelButton;

    int unit = 0;
    RadioButton metric;
    RadioButton imperial;
    RadioButton knots;
    RadioButton metric2;
    RadioButton uk_imperial;
    Common common = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Common.LogMessage("onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        common = new Common(this);

        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);


        cancelButton.setOnClickListener(view -> finish());

        saveButton.setOnClickListener(view -> {
            updateUnit();
            finish();
        });

        unit = common.GetIntPref("unit", 0);
        metric = findViewById(R.id.metric);
        imperial = findViewById(R.id.imperial);
        knots = findViewById(R.id.knots);
        metric2 = findViewById(R.id.metric2);
        uk_imperial = findViewById(R.id.uk_imperial);

        // Codes outside 0 to 4 are shown as UK imperial, which matches what updateUnit saves when
        // no other button is checked.
        switch (unit) {
            // metric
            case 0:
                metric.setChecked(true);
                break;
            // imperial
            case 1:
                imperial.setChecked(true);
                break;
            // nautical
            case 2:
                knots.setChecked(true);
                break;
            // metric v2
            case 3:
                metric2.setChecked(true);
                break;
            // UK imperial
            case 4:
            default:
                uk_imperial.setChecked(true);
                break;
        }
    }


    private void updateUnit() {
        // The order of these checks sets the mapping 0 metric, 1 imperial, 2 knots, 3 metric v2
        // and anything else 4, which must stay in step with the switch in onCreate.
        if (metric.isChecked()) {
            unit = 0;
        } else if (imperial.isChecked()) {
            unit = 1;
        } else if (knots.isChecked()) {
            unit = 2;
        } else if (metric2.isChecked()) {
            unit = 3;
        } else {
            unit = 4;
        }
        common.SetIntPref("unit", unit);
    }
}
