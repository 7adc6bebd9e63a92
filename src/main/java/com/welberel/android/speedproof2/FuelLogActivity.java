/*
 * Lists recent fuel logs as table rows and exports all of them to a pipe-separated text file on
 * external storage. The unit setting, read once in onCreate, is passed to CView for each row and
 * also picks the conversions used in the export. onResume rebuilds the table from DatabaseHandler
 * every time the screen comes back, so rows stored while another screen was in front show up. The
 * options menu starts AddFuel, opens help pages, or asks for confirmation in a dialog before
 * doExport runs.
 */
package com.welberel.android.speedproof2;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"Convert2Lambda", "FieldCanBeLocal"})
public class FuelLogActivity extends AppCompatActivity {
    TableLayout tl;
    int unit = 0;
    Common common = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        common = new Common(this);
        Common.LogMessage("onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fl);

        tl = findViewById(R.id.tableLayout1);

        // This is the same integer SettingsActivity saves under "unit"; 0 when it was never set.
        unit = common.GetIntPref("unit", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.LogMessage("onResume()");
        BuildTable();
    }

    private void BuildTable() {
        // Clearing first keeps each resume from stacking a second copy of the rows.
        tl.removeAllViews();

        DatabaseHandler database = new DatabaseHandler(this);
        ArrayList<FL> list = database.getFuelLogs();
        database.close();
        // getFuelLogs returns null for an empty table, which leaves the table blank.
        if (list == null) {
            return;
        }
        int size = list.size();
        if (size > 30) {
            // only handle the most recent 30 records
            size = 30;
        }

        // getFuelLogs sorts by date descending, so indexes 0 to size-1 are the newest rows.
        for (int x = 0; x < size; x++)
            tl.addView(new CView(this, null, list.get(x), unit));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_flog, menu);

        // These two items have no resource id, so onOptionsItemSelected matches them by title.
        menu.add("Help/Forum");
        menu.add("FAQ");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with no title skips all the checks below and gets only the default handling.
        if (item.getTitle() == null)
            return super.onOptionsItemSelected(item);

        Intent intent;

        // The checks are separate ifs rather than else-if, and every path ends in the superclass
        // call, whose result is returned.
        if (item.getItemId() == R.id.nav_add_fuel_log) {
            startActivity(new Intent(getBaseContext(), AddFuel.class));
        }

        if (item.getItemId() == R.id.nav_export) {
            export();
        }

        if (item.getTitle().equals("Help/Forum")) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://forum.xda-developers.com/showthread.php?p=53586579"));
            startActivity(intent);
        }
        if (item.getTitle().equals("FAQ")) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://app-support.example/faq.php"));
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    private void export() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Export to CSV");
        builder.setMessage("Are you sure sure you want to export data to CSV?");
        // The export runs only on YES; NO just closes the dialog.
        builder.setPositiveButton("YES", (dialog, which) -> {
            doExport();
            dialog.dismiss();
        });

        builder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doExport() {
        DatabaseHandler handler = new DatabaseHandler(this);

        ArrayList<FL> flList = handler.getFuelLogs();
        handler.close();
        // This check covers both the null that getFuelLogs returns for an empty table and an empty
        // list; in either case no file is created.
        if (flList == null || flList.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_logs_to_export), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // An existing folder also makes mkdirs return false, so its result is not checked;
            // failures show up when the file is created.
            File logfile = new File(Environment.getExternalStorageDirectory(), "SpeedProof");
            logfile.mkdirs();
            // The file name is the current time as 14 digits from year to second plus .flog, so
            // exports made in different seconds get different names.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date date = new Date(System.currentTimeMillis());
            String filename = format.format(date) + ".flog";
            logfile = new File(logfile, filename);
            // createNewFile returns false when the file already exists; nothing is then written
            // and no success toast appears.
            if (logfile.createNewFile()) {
                FileOutputStream fOut = new FileOutputStream(logfile);
                String headers;
                // Units 1 and 2 export US gallons and dollars per gallon; every other unit keeps
                // cents per litre and litres. Fields are separated by | despite the CSV wording.
                if (unit == 1 || unit == 2) {
                    headers =
                            "Date|Unit|Fuel Type|Fillup Amount|Dollars/Gallon|Gallons|Total Cost|" +
                                    "Odometer Reading|Latitude|Longitude\n";
                } else {
                    headers =
                            "Date|Unit|Fuel Type|Fillup Amount|Cents/Litre|Litres|Total Cost|" +
                                    "Odometer Reading|Latitude|Longitude\n";
                }
                fOut.write(headers.getBytes());

                for (int i = 0; i < flList.size(); i++) {
                    FL f = flList.get(i);
                    String full = "Full";
                    // A fillup value of 0 marks a partial fill; any other value counts as full.
                    if (f.fillup == 0) {
                        full = "Partial";
                    }

                    double cost = 0.0;
                    switch (unit) {
                        case 0:
                        case 3:
                            // cpl is in cents, so dividing by 100 gives currency: 150 cents per
                            // litre times 40 litres gives 150*40/100 = 60, written as 60.00. The
                            // odometer is written unconverted.
                            cost = f.cpl * f.litres / 100.0F;
                            String str1 = f.when + "|" + unit + "|" + f.fueltype + "|" + full + "|" +
                                    f.cpl + "|" + f.litres + "|" + myRound(cost) + "|" + f.odo +
                                    "|" + f.lat + "|" + f.lon + "\n";
                            fOut.write(str1.getBytes());
                            break;
                        case 1:
                        case 2:
                            // 0.264172 is US gallons per litre and 3.78541 is litres per gallon:
                            // 40 litres becomes 10.567 gallons, 150 cents per litre becomes 5.678
                            // per gallon, and the cost 10.56688*1.5*3.78541 still rounds to 60.00.
                            // Dividing the odometer by 1.60934 turns kilometres into miles, so
                            // 1000 becomes 621.4.
                            double gallons = f.litres * 0.264172;
                            double dpg = f.cpl / 100.0F * 3.78541;
                            cost = gallons * f.cpl / 100.0 * 3.78541;
                            String str2 = f.when + "|" + unit + "|" + f.fueltype + "|" + full + "|" + myRound3dp(dpg) + "|" +
                                    myRound3dp(gallons) + "|" + myRound(cost) + "|" + myRound1dp(f.odo / 1.60934) +
                                    "|" + f.lat + "|" + f.lon + "\n";
                            fOut.write(str2.getBytes());
                            break;
                        default:
                            // litres with the odometer in miles
                            cost = f.litres * f.cpl / 100.0F;
                            // Unit 4 and any unknown code land here: price, litres and cost stay
                            // metric, and only the odometer uses the 1.60934 mile divisor.
                            String str3 = f.when + "|" + unit + "|" + f.fueltype + "|" + full + "|" +
                                    f.cpl + "|" + myRound(f.litres) + "|" + myRound(cost) + "|" + myRound1dp(f.odo / 1.60934) + "|"
                                    + f.lat + "|" + f.lon + "\n";
                            fOut.write(str3.getBytes());
                            break;
                    }
                }

                fOut.close();

                // Inform user file has been saved to external storage.
                common.mediaScanner(logfile);
                Toast.makeText(getApplicationContext(), "Fuel logs successfully saved to CSV file.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure while creating or writing the file is logged and shown in a toast with
            // the exception text appended.
            Common.LogMessage(e);
            Toast.makeText(getApplicationContext(), getString(R.string.exception_occurred) + e, Toast.LENGTH_SHORT).show();
        }
    }

    // A DecimalFormat built from a pattern takes its symbols from the default locale, so on some
    // devices the decimal separator in the export is a comma.
    private String myRound1dp(double d) {
        DecimalFormat format = new DecimalFormat("0.0");

        return format.format(d);
    }

    private String myRound(double d) {
        DecimalFormat format = new DecimalFormat("0.00");

        return format.format(d);
    }

    private String myRound3dp(double d) {
        DecimalFormat format = new DecimalFormat("0.000");

        return format.format(d);
    }
}
