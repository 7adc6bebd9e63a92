/*
 * Walks through a first launch step by step and prints the outcome instead of asserting it. The
 * activity is set up before anything is granted, so the permission request it made can be read
 * back and answered. The service is then started from the intent the activity queued, and one
 * timer tick fills the views before they are printed and drawn.
 */
package com.welberel.android.speedproof2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.github.anastr.speedviewlib.Speedometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: launches SpeedProofActivity as Android would, grants
 * the permissions it asks for, starts myService from the intent the activity sent, lets the
 * display timer tick, prints what the main screen shows and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class MainScreen extends AppTestBase {
	@Test
	public void show() throws Exception {
		SpeedProofActivity activity = Robolectric.buildActivity(SpeedProofActivity.class).setup().get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		grantPermissions();
		// A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission the
		// activity asked for comes back as granted.
		int[] granted = new int[asked.length];
		activity.onRequestPermissionsResult(200, asked, granted);
		startService(shadowOf(app()).getNextStartedService());
		tick();

		View root = activity.getWindow().getDecorView();
		int[] ids = {R.id.accuracyText, R.id.altText, R.id.dirText, R.id.averageText, R.id.averageTextUnit,
				R.id.maxText, R.id.maxTextUnit, R.id.tripText, R.id.tripTextUnit, R.id.nowPlayingText};
		for (int id : ids) {
			System.out.println(app().getResources().getResourceEntryName(id) + ": "
					+ ((TextView) root.findViewById(id)).getText());
		}
		Speedometer gauge = root.findViewById(R.id.speedView);
		System.out.println("speedView: " + gauge.getSpeed() + " " + gauge.getUnit() + ", max " + gauge.getMaxSpeed());

		// The bitmap takes the decor view's laid-out size, which follows the w411dp-h820dp
		// qualifier; a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		activity.startShutdown();
	}
}
