package com.welberel.android.speedproof2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import timestamp.TimestampServer;

/**
 * What the tests share: the app with its permissions, GPS and sensors, started as a user starts
 * it, fixes and sensor events fed the way the system delivers them, and the timestamp stand-in.
 */
abstract class AppTestBase {
	static TimestampServer timestamps;
	ServiceController<myService> serviceController;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Common common() {
		return new Common(app());
	}

	@Before
	public void setUpDevice() throws Exception {
		setGps(true);
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		if (timestamps == null) {
			timestamps = new TimestampServer(0);
		}
		common().SetStringPref("ts_url", timestamps.getUrl());
	}

	@After
	public void clearService() {
		myService.singleton = null;
	}

	static void setGps(boolean on) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_AUDIO);
	}

	myService startService(Intent intent) {
		serviceController = Robolectric.buildService(myService.class, intent).create().startCommand(0, 1);
		return serviceController.get();
	}

	/** The launcher with the permissions granted, then the service from the intent it sent. */
	SpeedProofActivity startApp() {
		grantPermissions();
		SpeedProofActivity activity = Robolectric.buildActivity(SpeedProofActivity.class).setup().get();
		startService(shadowOf(app()).getNextStartedService());
		return activity;
	}

	/** A GPS fix as the location manager delivers it; the clock then moves on a second. */
	static void fix(double lat, double lon, float speed, float accuracy, double altitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setAccuracy(accuracy);
		l.setAltitude(altitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void sensor(int type, float... values) {
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(type)).setValues(values).build());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the display timer tick once and runs what it posted. */
	static void tick() throws InterruptedException {
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the options menu item with this title, from the menu the activity builds. */
	static void pick(Activity activity, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				activity.onOptionsItemSelected(menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
