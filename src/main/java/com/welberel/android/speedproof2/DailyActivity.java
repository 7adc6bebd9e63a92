/*
 * Lists one row of daily driving statistics per stored day and lets the user export those days to
 * a pipe-separated file. The table is rebuilt on every resume from DatabaseHandler.getDailyLogs.
 * The first row is replaced by the running service's current record. The unit code is read from
 * preferences once, in onCreate, and picks the conversion factors for both the table rows and the
 * export.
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

public class DailyActivity extends AppCompatActivity {
    TableLayout tl;
    int unit = 0;
    Common common = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Common.LogMessage("onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_today);

        common = new Common(this);

        tl = findViewById(R.id.tableLayout);

        // Get a few settings
        unit = common.GetIntPref("unit", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu... this adds items to the action bar.
        getMenuInflater().inflate(R.menu.main_stats, menu);

        // Add other items...
        menu.add("Help/Forum");
        // The item titles added here are matched by exact text in onOptionsItemSelected, so the
        // two places must change together.
        menu.add("FAQ");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu button being pressed... just in case...
        if (item.getTitle() == null)
            return super.onOptionsItemSelected(item);

        // Handle item selection
        if (item.getItemId() == R.id.nav_export) { // Export to CSV
            export();
        }

        // These items have no resource id, so the title string is the only way to tell them apart.
        if (item.getTitle().equals("Help/Forum")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.xda-developers.com/showthread.php?p=53586579")));
        }

        if (item.getTitle().equals("FAQ")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://speedapp.example/faq.php")));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.LogMessage("onResume()");
        // The table is rebuilt on every resume, not once in onCreate, so the rows stay current
        // after the user comes back to this screen.
        BuildTable();
    }

    private void BuildTable() {
        // Clear the table
        tl.removeAllViews();
        DatabaseHandler db = new DatabaseHandler(this);
        ArrayList<DailyRecord> logs = db.getDailyLogs();
        db.close();

        if (logs == null)
            return;

        for (int i = 0; i < logs.size(); i++) {
            DailyRecord dr;

            // First record is the current day, taken from the running service.
            if (i == 0) {
                // The row count still comes from logs.size(). This means an empty list shows no
                // row at all, not even today's, and a non-empty list needs the service singleton
                // to exist.
                dr = myService.singleton.dr;
                DailyRecordView row = new DailyRecordView(this, null, dr, unit);
                tl.addView(row);
            } else {
                dr = logs.get(i);
                DailyRecordView row = new DailyRecordView(this, null, dr, unit);
                tl.addView(row);
            }
        }
    }

    /**
     * Turns a count of seconds into H:MM:SS, padding only the minutes and seconds. For example,
     * 3725 gives 1:02:05, and hours past 24 are not wrapped.
     */
    public String updateTripTime(int tt) {
        int hours = tt / 3600;
        int rest = tt - (hours * 3600);
        int minutes = rest / 60;
        int seconds = rest - (minutes * 60);

        return hours + ":" + ((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds;
    }

    // Export to CSV
    private void export() {
        // This only asks for confirmation, and the file is written only when YES is pressed.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Export to CSV");
        alert.setMessage("Are you sure sure you want to export data to CSV?");

        alert.setPositiveButton("YES", (dialog, whichButton) -> {
            doExport();
            dialog.dismiss();
        });

        alert.setNegativeButton("NO", (dialog, whichButton) -> dialog.dismiss());

        alert.create();
        alert.show();
    }

    /**
     * Reads the stored days again rather than using the table's rows. The file therefore holds the
     * database's record for the current day, not the live one from the service.
     */
    private void doExport() {
        DatabaseHandler dbh = new DatabaseHandler(this);
        ArrayList<DailyRecord> logs = dbh.getDailyLogs();
        dbh.close();
        int i;

        if (logs == null || logs.size() == 0) {
            Toast.makeText(getApplicationContext(), "There is no daily statistics to export to CSV", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The result of mkdirs is ignored, so a directory that can't be made shows up as an
            // exception from createNewFile, which the catch below handles.
            File root = new File(Environment.getExternalStorageDirectory(), "SpeedProof");
            root.mkdirs();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date now = new Date(System.currentTimeMillis());
            String fileName = formatter.format(now);
            File sdFile = new File(root, fileName + ".dr");
            // The file name is a timestamp to the second. If a file with that name already exists,
            // createNewFile returns false, so nothing is written and no message is shown.
            if (sdFile.createNewFile()) {
                FileOutputStream f = new FileOutputStream(sdFile);

                // Columns of data
                String d = "Date|Unit|Maximum Speed|Distance|Time|Average Speed\n";
                // Fields are separated by '|'. The unit column stores the unit code, so each line
                // records how its numbers were converted.
                f.write(d.getBytes());

                for (i = 0; i < logs.size(); i++) {
                    DailyRecord r = logs.get(i);
                    // Speeds are stored in m/s and distance in metres. Units 0/3 give km/h and km,
                    // 1/4 give mph and miles, and all others give knots and nautical miles. With no
                    // timed samples the average is left blank, as on the daily screen.
                    if (unit == 0 || unit == 3) {
                        // Worked example: a max_speed of 25 gives 90.0, a day_trip of 12500 gives
                        // 12.5, and an avg_speed of 600 over an avg_time of 60 gives 36.0.
                        d = r.date + "|" + unit + "|" + myRound(r.max_speed * 3.6) + "|" + myRound(r.day_trip / 1000f) + "|" + updateTripTime(r.trip_time) + "|" + (r.avg_time > 0 ? myRound((r.avg_speed / r.avg_time) * 3.6) : "") + "\n";
                        f.write(d.getBytes());
                    } else if (unit == 1 || unit == 4) {
                        d = r.date + "|" + unit + "|" + myRound(r.max_speed * 2.237) + "|" + myRound(r.day_trip / 1609.34) + "|" + updateTripTime(r.trip_time) + "|" + (r.avg_time > 0 ? myRound((r.avg_speed / r.avg_time) * 2.237) : "") + "\n";
                        f.write(d.getBytes());
                    } else {
                        d = r.date + "|" + unit + "|" + myRound(r.max_speed * 1.944) + "|" + myRound(r.day_trip / 1852f) + "|" + updateTripTime(r.trip_time) + "|" + (r.avg_time > 0 ? myRound((r.avg_speed / r.avg_time) * 1.944) : "") + "\n";
                        f.write(d.getBytes());
                    }
                }

                f.close();
                common.mediaScanner(sdFile);
                Toast.makeText(getApplicationContext(), "Daily statistics successfully saved to CSV file.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Common.LogMessage(e);
            Toast.makeText(getApplicationContext(), getString(R.string.exception_occurred) + e, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One decimal place in the device's default locale, so some locales write a comma as the
     * decimal mark.
     */
    private String myRound(double v) {
        DecimalFormat f = new DecimalFormat("0.0");
        return f.format(v);
    }
}
