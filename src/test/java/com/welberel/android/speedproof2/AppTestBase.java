package com.welberel.android.speedproof2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app, its permissions and GPS, and the service started as the app starts it. */
abstract class AppTestBase {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void gpsOn() {
		setGps(true);
	}

	@After
	public void clearService() {
		myService.singleton = null;
	}

	static void setGps(boolean on) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_AUDIO);
	}

	static myService startService(Intent intent) {
		return Robolectric.buildService(myService.class, intent).create().startCommand(0, 1).get();
	}
}
