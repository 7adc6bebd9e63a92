/*
 * Runs the service on simulated GPS fixes and sensor events, then checks the live screen, the
 * stored hash-chained track, the exported GPX, daily records and preferences. The drive helper is
 * a reference trip that ScreensTest also uses. Its fixes are at 10 then 14 m/s, each step 0.0001°
 * of latitude, with a second of clock between fixes. Timestamp signing and track writing run on
 * the service's executors, so those tests wait on the executors before reading results.
 */
package com.welberel.android.speedproof2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.github.anastr.speedviewlib.Speedometer;

import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Jobs 2 to 5: the live display, track logging with timestamps, shutdown, resets and units. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppTestBase {
	static final double LAT = -33.8688;
	static final double LON = 151.2093;
	/** About 11 m of latitude. */
	static final double STEP = 0.0001;

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first fix only sets the start; the next two, 11 m apart, are logged. */
	static void drive() {
		fix(LAT, LON, 10f, 5f, 120);
		fix(LAT + STEP, LON, 10f, 5f, 120);
		// The last fix sets the altitude (121) and the accuracy (12.5) that the screen shows.
		fix(LAT + 2 * STEP, LON, 14f, 12.5f, 121);
	}

	void flushTimestamps(myService service) throws Exception {
		// Waits up to 20 seconds for an empty task queued after the signing work, and throws
		// TimeoutException if it does not finish in time.
		service.executors.submit(() -> { }).get(20, TimeUnit.SECONDS);
	}

	private void showsFigures(int unit, String speed, String avg, String max, String trip, String alt, String acc) throws Exception {
		common().SetIntPref("unit", unit);
		SpeedProofActivity activity = startApp();
		drive();
		// Gravity straight down and this field give the 90° heading checked below.
		sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		sensor(Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f);
		tick();

		Speedometer gauge = activity.findViewById(R.id.speedView);
		assertEquals(speed, String.format(Locale.ROOT, "%.2f %s", gauge.getSpeed(), gauge.getUnit()));
		assertEquals(avg, text(activity, R.id.averageText) + " " + text(activity, R.id.averageTextUnit));
		assertEquals(max, text(activity, R.id.maxText) + " " + text(activity, R.id.maxTextUnit));
		assertEquals(trip, text(activity, R.id.tripText) + " " + text(activity, R.id.tripTextUnit));
		assertEquals(alt, text(activity, R.id.altText));
		assertEquals(acc, text(activity, R.id.accuracyText));
		assertEquals("90\u00B0", text(activity, R.id.dirText));
		assertEquals("Not Playing...", text(activity, R.id.nowPlayingText));
		activity.startShutdown();
	}

	@Test
	public void liveDisplayInKilometres() throws Exception {
		// 14 m/s × 3.6 = 50.40 km/h. The average of 10 and 14 m/s is 12 m/s, or 43.20 km/h. About
		// 22 m of trip shows as 0.02 km, and 12.5 m of accuracy shows as 12m.
		showsFigures(0, "50.40 km/hr", "43.20 km/hr", "50.40 km/hr", "0.02 0:00:02", "121m", "12m");
	}

	@Test
	public void liveDisplayInMiles() throws Exception {
		// 14 m/s × 2.23694 = 31.32 mph. Then 121 m × 3.28084 = 396.98, shown as 396ft, and 12.5 m
		// shows as 41ft, so the feet are cut to whole numbers rather than rounded.
		showsFigures(1, "31.32 mph", "26.84 mph", "31.32 mph", "0.01 0:00:02", "396ft", "41ft");
	}

	@Test
	public void displayStopsWhilePausedAndRunsOnceMoreOnResume() throws Exception {
		grantPermissions();
		// The controller is kept so the screen can be paused and resumed.
		ActivityController<SpeedProofActivity> screen = Robolectric.buildActivity(SpeedProofActivity.class).setup();
		startService(shadowOf(app()).getNextStartedService());
		drive();
		tick();
		assertEquals("50.40", text(screen.get(), R.id.maxText));

		screen.pause();
		// 20 m/s is 72.00 km/h. While paused, the max label must keep its old value, and it only
		// catches up after a resume.
		fix(LAT + 3 * STEP, LON, 20f, 5f, 120);
		tick();
		assertEquals("50.40", text(screen.get(), R.id.maxText));
		screen.resume();
		tick();
		assertEquals("72.00", text(screen.get(), R.id.maxText));
	}

	@Test
	public void acceptedFixesAreStoredHashChained() {
		startApp();
		myService service = serviceController.get();
		fix(LAT, LON, 5f, 5f, 100);
		fix(LAT + STEP, LON, 6f, 5f, 100);
		// Of these fixes, the first only sets the start. The 6 and 8 m/s fixes are stored. The 30
		// m/s fix has 50 m accuracy and the 7 m/s ones are not stored, yet the service's max still
		// takes 30.
		fix(LAT + 2 * STEP, LON, 30f, 50f, 100);
		fix(LAT + 2 * STEP, LON, 7f, 0f, 100);
		fix(LAT + STEP + 0.00002, LON, 7f, 5f, 100);
		fix(LAT + 3 * STEP, LON, 8f, 5f, 100);

		int track = common().GetIntPref("track_id", 0);
		assertEquals(1, track);
		ArrayList<TrackPoint> points = new Tracks(app()).getTrackPoints(track);
		assertEquals(2, points.size());
		String hash = "";
		for (TrackPoint p : points) {
			// Each hash is the hex SHA of the previous hash followed by the point's hash string.
			// The chain starts from an empty string, so changing or removing any point breaks
			// every hash after it.
			hash = myService.convertToHex(myService.genSHA(hash + p.getHashString()));
			assertEquals(hash, p.hash);
		}
		assertEquals(6f, points.get(0).speed, 0f);
		assertEquals(8f, points.get(1).speed, 0f);
		assertEquals(30f, service.max, 0f);
		// The odometer is kept in kilometres: 11 m and then 22 m.
		assertEquals(0.0333, service.odo_reading, 0.001);
	}

	@Test
	public void firstPointAndEvery301stAreTimestamped() throws Exception {
		startApp();
		fix(LAT, LON, 5f, 5f, 100);
		// 303 fixes: the first only sets the start, leaving 302 stored points. Indexes 0 and 301
		// are signed and 1 to 300 are not, so one point in every 301 carries a timestamp.
		for (int i = 1; i <= 302; i++) {
			fix(LAT + i * STEP, LON, 5f, 5f, 100);
		}
		flushTimestamps(serviceController.get());

		ArrayList<TrackPoint> points = new Tracks(app()).getTrackPoints(common().GetIntPref("track_id", 0));
		assertEquals(302, points.size());
		TrackPoint first = points.get(0);
		// A signed hash is a text block that opens with a header and a "hash:" line naming the
		// point's own hash, and closes with an end marker.
		assertTrue(first.signed_hash.startsWith("-----BEGIN SIGNED TIMESTAMP-----\nhash: " + first.hash + "\n"));
		assertTrue(first.signed_hash.endsWith("-----END SIGNED TIMESTAMP-----"));
		for (int i = 1; i < 301; i++) {
			assertNull(points.get(i).signed_hash);
		}
		assertTrue(points.get(301).signed_hash.contains("hash: " + points.get(301).hash + "\n"));
	}

	@Test
	public void backKeyShutsDownAndWritesTheTrack() throws Exception {
		SpeedProofActivity activity = startApp();
		myService service = serviceController.get();
		drive();
		int track = common().GetIntPref("track_id", 0);
		int day = service.dr.date;

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(service.isClosing);
		assertTrue(activity.isFinishing());
		assertEquals(myService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// Destroying the service must shut its executors down. awaitTermination returns true only
		// after shutdown, once queued tasks such as the GPX write have finished.
		serviceController.destroy();
		assertTrue(service.executors.awaitTermination(20, TimeUnit.SECONDS));

		TrackMeta meta = new Tracks(app()).getMetaPointsDB().get(0);
		assertEquals(track, meta.track_id);
		ArrayList<TrackPoint> points = new Tracks(app()).getTrackPoints(track);
		// The track's trip is the time from its first to its last stored point, in whole seconds.
		assertEquals((points.get(points.size() - 1).date - points.get(0).date) / 1000, meta.trip);
		// The GPX name uses the track's start time in UTC, so the expected path does not depend on
		// the test machine's zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		File gpx = new File(Environment.getExternalStorageDirectory(),
				"Download/SpeedProof/SpeedProof_" + df.format(new Date(meta.date)) + ".gpx.xz");
		String xml;
		try (XZCompressorInputStream in = new XZCompressorInputStream(new FileInputStream(gpx))) {
			xml = new String(in.readAllBytes());
		}
		for (TrackPoint p : points) {
			assertTrue(xml.contains("<tamper name=\"hash\">" + p.hash + "</tamper>"));
			assertTrue(xml.contains("<trkpt lat=\"" + p.lat + "\" lon=\"" + p.lon + "\">"));
		}
		// After the write, track_id goes back to 0. The day keeps about 22.2 m and 2 seconds, and
		// the odometer is stored as 0.0222 km.
		assertEquals(0, common().GetIntPref("track_id", -1));
		DailyRecord saved = new DatabaseHandler(app()).getDailyByDate(day);
		assertEquals(22.2, saved.day_trip, 0.5);
		assertEquals(2, saved.trip_time);
		assertEquals(0.0222, Double.parseDouble(common().GetStringPref("odo_reading", "")), 0.001);
	}

	@Test
	public void exitItemStopsTheService() {
		SpeedProofActivity activity = startApp();
		pick(activity, "Exit");
		assertTrue(serviceController.get().isClosing);
		assertTrue(activity.isFinishing());
		assertEquals(myService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void resetsSaveTheDayThenZeroWhatTheyName() throws Exception {
		SpeedProofActivity activity = startApp();
		myService service = serviceController.get();
		drive();
		tick();

		pick(activity, "Reset Trip");
		// Reset Trip saves the day before zeroing trip and time, and leaves the max at 50.40.
		assertEquals(22.2, new DatabaseHandler(app()).getDailyByDate(service.dr.date).day_trip, 0.5);
		assertEquals(0f, service.trip, 0f);
		assertEquals(0, service.timeTotal);
		assertEquals("0.00", text(activity, R.id.tripText));
		assertEquals("0:00:00", text(activity, R.id.tripTextUnit));
		assertEquals("50.40", text(activity, R.id.maxText));

		pick(activity, "Reset Max");
		assertEquals(0f, service.max, 0f);
		assertEquals("0.00", text(activity, R.id.maxText));
		assertEquals("43.20", text(activity, R.id.averageText));

		pick(activity, "Reset Avg");
		assertEquals(0f, service.average, 0f);
		assertEquals(0, service.avgTimeTotal);
		assertEquals("0.00", text(activity, R.id.averageText));

		// The extra fix gives Reset All fresh values to clear.
		fix(LAT + 3 * STEP, LON, 20f, 5f, 120);
		pick(activity, "Reset All");
		assertEquals(0f, service.trip + service.max + service.average + service.averageTotal, 0f);
		activity.startShutdown();
	}

	@Test
	public void toggleUnitsCyclesTheStoredUnit() {
		SpeedProofActivity activity = startApp();
		// Each pick moves the stored unit on by one, from 0 through 4 and back to 0.
		for (int unit : new int[]{1, 2, 3, 4, 0}) {
			pick(activity, "Toggle Units");
			assertEquals(unit, common().GetIntPref("unit", -1));
		}
	}

	@Test
	public void updateDailySavesTheDayAndStartsTheNext() throws Exception {
		startApp();
		myService service = serviceController.get();
		int today = service.dr.date;
		drive();
		// As if the service had started yesterday: its day, its record and the stored row are yesterday's.
		int yesterday = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
				.format(new Date(System.currentTimeMillis() - 86400000L)));
		DailyRecord empty = new DailyRecord();
		empty.date = yesterday;
		new DatabaseHandler(app()).addDaily(empty);
		// daily_date is private, so it is set through reflection.
		Field day = myService.class.getDeclaredField("daily_date");
		day.setAccessible(true);
		day.setInt(service, yesterday);
		service.dr.date = yesterday;

		service.updateDaily();

		DailyRecord old = new DatabaseHandler(app()).getDailyByDate(yesterday);
		assertEquals(22.2, old.day_trip, 0.5);
		// The day's max is the drive's top speed of 14 m/s, and its average covers the two logged
		// samples.
		assertEquals(14f, old.max_speed, 0f);
		assertEquals(2, old.avg_time);
		assertEquals(today, service.dr.date);
		assertEquals(today, day.getInt(service));
	}

	@Test
	public void compassIsSmoothedAndHeadingRunsFrom1To360() {
		startApp();
		myService service = serviceController.get();
		sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 10f);
		sensor(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f);
		// A field along +y reads as due north, and north is reported as 360 rather than 0.
		assertEquals(360, service.curDir);

		sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 6f);
		// The figure is consistent with keeping three quarters of the old value: 0.75 × 10 + 0.25
		// × 6 = 9.
		assertEquals(9f, service.mGravity[2], 1e-5f);
		// Sixty identical readings let the smoothed field move far enough from (0, 30, -40) toward
		// (-30, 0, -40) for the heading to settle at 90.
		for (int i = 0; i < 60; i++) {
			sensor(Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f);
		}
		assertEquals(90, service.curDir);
	}
}
