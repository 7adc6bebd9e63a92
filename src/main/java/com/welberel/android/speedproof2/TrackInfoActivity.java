/*
 * Shows one stored track in detail. onCreate reads the track id from the launching intent, loads
 * the track's points and summary through Tracks, and fills text views with the start and end
 * positions and times, speed, elevation, distance and trip time in the unit chosen by the "unit"
 * preference. It then plots speed and elevation per point on two line charts and requests the map
 * fragment's map. The points list is kept in a field because onMapReady runs later and draws the
 * same points as a polyline, so onCreate must load it before it requests the map.
 */
package com.welberel.android.speedproof2;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class TrackInfoActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Id of the track to show, taken from the intent extras; it stays 0 if the activity finishes
     * early.
     */
    int track_id = 0;
    Common common;
    /**
     * Points of the track in stored order, filled in onCreate and read again by onMapReady to draw
     * the route.
     */
    ArrayList<TrackPoint> tps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_info_main);

        // Without extras there is no track id, so the activity closes and the return skips all
        // loading below.
        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        // getInt yields 0 when the key is absent, so a missing id loads track 0.
        track_id = extras.getInt("track_id");
        common = new Common(this);
        // 0 = km, 1/4 = miles, 2 = nautical miles, anything else = metres
        int unit = common.GetIntPref("unit", 0);

        Common.LogMessage("onCreate()");

        Tracks tr = new Tracks(this);
        // The first and last elements feed the start and end labels and the trip time; every
        // element feeds both charts and the map.
        tps = tr.getTrackPoints(track_id);
        tr.close();

        // The literal 'Z' matches only because the zone is pinned to UTC on the next line; the
        // long point dates are formatted as epoch milliseconds.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

        TextView ll1 = findViewById(R.id.ll1);
        TextView ll1time = findViewById(R.id.ll1time);
        TextView ll2 = findViewById(R.id.ll2);
        TextView ll2time = findViewById(R.id.ll2time);

        ll1.setText(tps.get(0).lat + " " + tps.get(0).lon);
        ll1time.setText(dateFormatGmt.format(tps.get(0).date));

        ll2.setText(tps.get(tps.size()-1).lat + " " + tps.get(tps.size()-1).lon);
        ll2time.setText(dateFormatGmt.format(tps.get(tps.size()-1).date));


        // A new Tracks is opened because the previous one was closed after reading the points.
        tr = new Tracks(this);
        TrackDescription desc = tr.getDescription(track_id);
        tr.close();

        TextView min_speed = findViewById(R.id.min_speed);
        TextView avg_speed = findViewById(R.id.avg_speed);
        TextView max_speed = findViewById(R.id.max_speed);

        // Each branch scales the stored speed by ten times the unit factor, rounds it, then
        // divides by ten to keep one decimal: with unit 0, a speed of 12.34 gives 444.24, rounded
        // to 444, shown as 44.4.
        if (unit == 0)
        {
            min_speed.setText("Minimum Speed: " + ((double) Math.round(desc.min_speed * 36) / 10) + " " + "km");
            avg_speed.setText("Average Speed: " + ((double) Math.round(desc.avg_speed * 36) / 10) + " " + "km");
            max_speed.setText("Maximum Speed: " + ((double) Math.round(desc.max_speed * 36) / 10) + " " + "km");
        }
        else if (unit == 1 || unit == 4)
        {
            // 22.37 is ten times 2.237, so a speed of 10 gives 223.7, rounded to 224, shown as
            // 22.4.
            min_speed.setText("Minimum Speed: " + ((double) Math.round(desc.min_speed * 22.37) / 10) + " " + "mi");
            avg_speed.setText("Average Speed: " + ((double) Math.round(desc.avg_speed * 22.37) / 10) + " " + "mi");
            max_speed.setText("Maximum Speed: " + ((double) Math.round(desc.max_speed * 22.37) / 10) + " " + "mi");
        }
        else if (unit == 2)
        {
            // 19.44 is ten times 1.944, so a speed of 10 gives 194.4, rounded to 194, shown as
            // 19.4.
            min_speed.setText("Minimum Speed: " + ((double) Math.round(desc.min_speed * 19.44) / 10) + " " + "nm");
            avg_speed.setText("Average Speed: " + ((double) Math.round(desc.avg_speed * 19.44) / 10) + " " + "nm");
            max_speed.setText("Maximum Speed: " + ((double) Math.round(desc.max_speed * 19.44) / 10) + " " + "nm");
        }
        else
        {
            // Any other unit value keeps the stored speed, only rounded to one decimal.
            min_speed.setText("Minimum Speed: " + ((double) Math.round(desc.min_speed * 10) / 10) + " " + "m");
            avg_speed.setText("Average Speed: " + ((double) Math.round(desc.avg_speed * 10) / 10) + " " + "m");
            max_speed.setText("Maximum Speed: " + ((double) Math.round(desc.max_speed * 10) / 10) + " " + "m");
        }


        TextView min_ele = findViewById(R.id.min_ele);
        TextView max_ele = findViewById(R.id.max_ele);

        // Feet are used for every unit except 0 and 3: 100 from the description becomes 328.084,
        // rounded to 328 ft.
        if (unit != 0 && unit != 3)
        {
            min_ele.setText("Minimum Elevation: " + Math.round(desc.min_alt * 3.28084) + " " + "ft");
            max_ele.setText("Maximum Elevation: " + Math.round(desc.max_alt * 3.28084) + " " + "ft");
        }
        else
        {
            min_ele.setText("Minimum Elevation: " + Math.round(desc.min_alt) + " " + "m");
            max_ele.setText("Maximum Elevation: " + Math.round(desc.max_alt) + " " + "m");
        }


        // The trip time runs from the first point's time to the last one's, in whole seconds.
        int trip = (int) ((tps.get(tps.size()-1).date - tps.get(0).date) / 1000);
        TextView distance = findViewById(R.id.distance);
        if (unit == 0)
        {
            // Distance is divided by a hundredth of the unit length, rounded, then divided by ten
            // for one decimal: 12345 / 100 = 123.45, rounded to 123, shown as 12.3 km.
            distance.setText("Distance: " + (double) Math.round(desc.distance / 100.0) / 10 + " km" + " " + updateTripTime(trip));
        }
        else if (unit == 1 || unit == 4)
        {
            // 160.9344 is a tenth of 1609.344, so 12345 gives 76.7, rounded to 77, shown as 7.7
            // mi.
            distance.setText("Distance: " + (double) Math.round(desc.distance / 160.9344) / 10 + " mi" + " " + updateTripTime(trip));
        }
        else if (unit == 2)
        {
            // 185.2 is a tenth of 1852, so 12345 gives 66.66, rounded to 67, shown as 6.7 nm.
            distance.setText("Distance: " + (double) Math.round(desc.distance / 185.2) / 10 + " nm" + " " + updateTripTime(trip));
        }
        else
        {
            // Here the stored distance is kept as it is and only rounded to one decimal.
            distance.setText("Distance: " + (double) Math.round(desc.distance * 10.0) / 10 + " m" + " " + updateTripTime(trip));
        }

        TextView points = findViewById(R.id.points);
        points.setText(tps.size() + " points");


        // Speed Chart
        LineChart chart1 = findViewById(R.id.chart1);
        // Both charts get the same styling: transparent background, white axis text, grid lines
        // from the left axis only, and drag, scale and pinch zoom.
        chart1.setBackgroundColor(Color.TRANSPARENT);
        // no description text
        chart1.getDescription().setEnabled(false);
        // enable touch gestures
        chart1.setTouchEnabled(true);
        // enable scaling and dragging
        chart1.setDrawGridBackground(false);
        chart1.setDragEnabled(true);
        chart1.setScaleEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        chart1.setPinchZoom(true);
        XAxis xAxis1 = chart1.getXAxis();
        xAxis1.setTextSize(11f);
        xAxis1.setTextColor(Color.WHITE);
        xAxis1.setDrawGridLines(false);
        xAxis1.setDrawAxisLine(false);
        YAxis leftAxis = chart1.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);

        // Elevation Chart
        LineChart chart2 = findViewById(R.id.chart2);
        chart2.setBackgroundColor(Color.TRANSPARENT);
        // no description text
        chart2.getDescription().setEnabled(false);
        // enable touch gestures
        chart2.setTouchEnabled(true);
        // enable scaling and dragging
        chart2.setDrawGridBackground(false);
        chart2.setDragEnabled(true);
        chart2.setScaleEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        chart2.setPinchZoom(true);
        XAxis xAxis2 = chart2.getXAxis();
        xAxis2.setTextSize(11f);
        xAxis2.setTextColor(Color.WHITE);
        xAxis2.setDrawGridLines(false);
        xAxis2.setDrawAxisLine(false);
        YAxis leftAxis2 = chart2.getAxisLeft();
        leftAxis2.setTextColor(Color.WHITE);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setGranularityEnabled(true);

        ArrayList<Entry> values = new ArrayList<>();

        // Speeds are converted with the same factors and rounding as the summary lines above,
        // giving one entry per point.
        for (int i = 0; i < tps.size(); i++) {
            double val = 0;

            if (unit == 0)
            {
                val = (double) Math.round(tps.get(i).speed * 36) / 10;
            }
            else if (unit == 1 || unit == 4)
            {
                val = (double) Math.round(tps.get(i).speed * 22.37) / 10;
            }
            else if (unit == 2)
            {
                val = (double) Math.round(tps.get(i).speed * 19.44) / 10;
            }
            else
            {
                  val = (double) Math.round(tps.get(i).speed * 10.0) / 10;
            }

            // The x value is the point's index, so the horizontal axis counts points, not time.
            values.add(new Entry(i, (float) val, null));
        }

        LineDataSet set1;

        set1 = new LineDataSet(values, "DataSet 1");

        set1.setDrawIcons(false);

        set1.enableDashedLine(10f, 5f, 0f);

        set1.setColor(Color.WHITE);
        set1.setCircleColor(Color.WHITE);
        set1.setLineWidth(1f);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(false);
        set1.setFormLineWidth(1f);
        set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set1.setFormSize(15.f);
        set1.setValueTextSize(9f);

        set1.enableDashedHighlightLine(10f, 5f, 0f);

        set1.setDrawFilled(true);
        // The formatter is evaluated when drawing and returns the left axis minimum, so the filled
        // area reaches down to the bottom of the axis.
        set1.setFillFormatter((dataSet, dataProvider) -> chart1.getAxisLeft().getAxisMinimum());

        // The same drawable also fills the elevation chart below.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
        set1.setFillDrawable(drawable);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the data sets

        // create a data object with the data sets
        LineData data = new LineData(dataSets);

        // set data
        chart1.setData(data);




        // chart2

        ArrayList<Entry> values2 = new ArrayList<>();

        for (int i = 0; i < tps.size(); i++) {
            // Elevation is plotted as stored, with no unit conversion, unlike the text lines
            // above.
            values2.add(new Entry(i, (float) tps.get(i).ele, null));
        }

        LineDataSet set2;

        set2 = new LineDataSet(values2, "DataSet 1");

        set2.setDrawIcons(false);

        set2.enableDashedLine(10f, 5f, 0f);

        set2.setColor(Color.WHITE);
        set2.setCircleColor(Color.WHITE);
        set2.setLineWidth(1f);
        set2.setCircleRadius(3f);
        set2.setDrawCircleHole(false);
        set2.setFormLineWidth(1f);
        set2.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set2.setFormSize(15.f);
        set2.setValueTextSize(9f);

        set2.enableDashedHighlightLine(10f, 5f, 0f);

        set2.setDrawFilled(true);
        set2.setFillFormatter((dataSet, dataProvider) -> chart2.getAxisLeft().getAxisMinimum());

        set2.setFillDrawable(drawable);

        ArrayList<ILineDataSet> dataSets2 = new ArrayList<>();
        dataSets2.add(set2); // add the data sets

        // create a data object with the data sets
        LineData data2 = new LineData(dataSets2);

        // set data
        chart2.setData(data2);


        // getMapAsync calls onMapReady later with the map; by then tps has already been loaded
        // above.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Formats seconds as hours:minutes:seconds, padding minutes and seconds to two digits but not
     * hours: 3725 gives 1 h, 2 min and 5 s, so "1:02:05".
     */
    String updateTripTime(int s)
    {
        int t_hours = (s / 3600);
        int t_min   = (s - t_hours * 3600) / 60;
        int t_sec   = (s - t_hours * 3600 - t_min * 60);

        String t_time = t_hours + ":";

        if (t_min < 10)
        {
            t_time += "0";
        }

        t_time += t_min + ":";

        if (t_sec >= 10)
        {
            t_time += t_sec;
        }
        else
        {
            t_time += "0" + t_sec;
        }

        return t_time;
    }

    /**
     * Draws all points as one polyline and fits the camera to the bounds around them, with 200
     * pixels of padding.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        PolylineOptions polylineOptions = new PolylineOptions();

        LatLngBounds.Builder bld = LatLngBounds.builder();

        // Each point is both added to the line and included in the bounds, so the camera frame
        // covers the whole route.
        for (TrackPoint tp : tps) {
            Common.LogMessage(tp.lat + ", " + tp.lon);
            LatLng ll = new LatLng(tp.lat, tp.lon);
            polylineOptions.add(ll);
            bld.include(ll);
        }

        googleMap.addPolyline(polylineOptions);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), 200));
    }
}
