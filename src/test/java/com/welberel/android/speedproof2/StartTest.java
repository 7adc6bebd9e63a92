/*
 * Robolectric tests of SpeedProofActivity's launch in three settings: permissions granted,
 * permissions refused and GPS switched off. Each test sets up the device through helpers inherited
 * from AppTestBase (grantPermissions, setGps, app, startService) before building the activity,
 * because the checks run during setup. The granted case follows the start request from the
 * activity to myService, then inspects the foreground notification, its channel and the screen
 * flag. The other two cases check that no service was requested and that the matching dialog, read
 * through assertDialog, is on screen.
 */
package com.welberel.android.speedproof2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher's start, with and without GPS and permissions. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	@Test
	public void grantedPermissionsStartTheServiceInTheForeground() {
		grantPermissions();
		SpeedProofActivity activity = Robolectric.buildActivity(SpeedProofActivity.class).setup().get();

		// Peeking leaves the intent queued. Robolectric records started services without creating
		// them, so the intent is handed to startService to run the service.
		Intent intent = shadowOf(app()).peekNextStartedService();
		assertEquals(myService.START_FOREGROUND_ACTION, intent.getAction());
		assertEquals(myService.class.getName(), intent.getComponent().getClassName());
		myService service = startService(intent);

		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals("SpeedProof Music Player", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Not Playing...", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Play", n.actions[0].title);
		assertEquals("Next", n.actions[1].title);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A channel at IMPORTANCE_NONE is blocked and its notifications are not shown, so the
		// importance must be above it.
		assertTrue(nm.getNotificationChannel(n.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
		assertTrue(shadowOf(activity.getWindow()).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void refusedPermissionsShowTheRejectionDialog() {
		SpeedProofActivity activity = Robolectric.buildActivity(SpeedProofActivity.class).setup().get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

		// Robolectric shows no permission prompt, so the result is delivered by hand with every
		// permission denied.
		activity.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_DENIED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

		assertNull(shadowOf(app()).getNextStartedService());
		assertDialog(R.string.rejected_permissions);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gpsOffShowsTheGpsDialog() {
		grantPermissions();
		setGps(false);
		// setGps(false) comes before the activity is built, so the GPS check made at startup sees
		// it switched off.
		Robolectric.buildActivity(SpeedProofActivity.class).setup();

		assertDialog(R.string.gps_disabled);
		assertNull(shadowOf(app()).getNextStartedService());
	}

	/**
	 * Passes only if the latest dialog is showing and its message view holds exactly the given
	 * string resource.
	 */
	private void assertDialog(int message) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app().getString(message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
