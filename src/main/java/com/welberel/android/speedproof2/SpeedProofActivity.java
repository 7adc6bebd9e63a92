/*
 * Runs the main speedometer screen, which shows speed, average, maximum, trip distance and time,
 * accuracy, altitude, heading and track name, all read from the fields of `myService.singleton`.
 * `onCreate` checks GPS and permissions and then starts the foreground service. From each
 * `onResume` until the next `onPause`, a `Timer` posts `updateDisplay` to the UI thread once a
 * second. The `unit` preference picks the conversion factors and labels. The buttons, the menu and
 * a broadcast receiver drive the service's music player and reset its counters.
 */
package com.welberel.android.speedproof2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.anastr.speedviewlib.Speedometer;
import com.github.anastr.speedviewlib.components.Section;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedProofActivity extends AppCompatActivity
{
	private Timer				timer = null;
	private Thread				thread = null;
	private Common				common = null;
	/**
	 * Display unit code: 0 is km/hr, 1 and 4 are mph, 2 is knots and 3 is m/s. `updateDisplay`
	 * treats any other value as m/s.
	 */
	private int					unit = 0;
	private TextView			averageText = null;
	private TextView			maximumText = null;
	private TextView			tripText = null;
	private TextView			accuracyText = null;
	private TextView			altText = null;
	private TextView			dirText = null;
	private Speedometer		speedo = null;
	private TextView			averageTextUnit = null;
	private TextView			maximumTextUnit = null;
	private TextView			tripTextUnit = null;
	private TextView			nowPlayingText = null;
	/**
	 * Degree sign, appended to the heading.
	 */
	private final String degSym = "\u00B0";
	ImageButton					btnPlay = null;
	ImageButton					btnNext = null;
	ImageButton					btnPhone = null;
	ImageButton					btnMap = null;
	/**
	 * Used as a `case` label in `onRequestPermissionsResult`, so it must stay a compile-time
	 * constant.
	 */
	private final int			permsRequestCode = 200;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		final Typeface	font;

		// Created before `super.onCreate` so the first log call already has a logger.
		common = new Common(this);
		common.LogMessage("onCreate()");   //NON-NLS
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// May start the service, or open a dialog or a permission request, before any view below
		// is set up.
		checkGPS();
		unit = common.GetIntPref("unit", 0);   //NON-NLS (unique)
		font = Typeface.createFromAsset(getAssets(), "fonts/DigitaldreamFat.ttf");
		accuracyText = findViewById(R.id.accuracyText);

		if ((unit == 0) || (unit == 3)) {
			// A wide placeholder until the first timer tick replaces it with the real accuracy.
			setTextView(accuracyText, "9999m");
		} else {
			setTextView(accuracyText, "9999ft");
		}

		accuracyText.setTypeface(font);
		speedo = findViewById(R.id.speedView);

		if (unit == 0) {
			speedo.setUnit("km/hr");
			speedo.setMaxSpeed(320);
		} else {
			if ((unit == 1) || (unit == 4)) {
				speedo.setUnit("mph");
				speedo.setMaxSpeed(200);
			} else {
				if (unit == 2) {
					speedo.setUnit("knots");
					speedo.setMaxSpeed(173);
				} else {
					if (unit == 3) {
						speedo.setUnit("m/s");
						speedo.setMaxSpeed(115);
					}
				}
			}
		}

		// Removes the gauge's default sections, so only the seven bands below are drawn.
		speedo.getSections().clear();

		// Section bounds are fractions of the dial, 30dp thick. Below 0.75 of the maximum speed
		// the bands are light grey, and above it they are grey.
		speedo.addSections(new Section(0f, .15f, Color.LTGRAY, speedo.dpTOpx(30f)),
				new Section(.15f, .3f, Color.LTGRAY, speedo.dpTOpx(30f)),
				new Section(.3f, .45f, Color.LTGRAY, speedo.dpTOpx(30f)),
				new Section(.45f, .6f, Color.LTGRAY, speedo.dpTOpx(30f)),
				new Section(.6f, .75f, Color.LTGRAY, speedo.dpTOpx(30f)),
				new Section(.75f, .9f, Color.GRAY, speedo.dpTOpx(30f)),
				new Section(.9f, 1f, Color.GRAY, speedo.dpTOpx(30f)));

		averageText = findViewById(R.id.averageText);
		setTextView(averageText, "0.00");
		averageText.setTypeface(font);
		averageTextUnit = findViewById(R.id.averageTextUnit);

		if (unit == 0) {
			setTextView(averageTextUnit, "km/hr");
		}

		if ((unit == 1) || (unit == 4)) {
			setTextView(averageTextUnit, "mph");
		}

		if (unit == 2) {
			setTextView(averageTextUnit, "knots");
		}

		if (unit == 3) {
			setTextView(averageTextUnit, "m/s");
		}

		tripText = findViewById(R.id.tripText);
		setTextView(tripText, "0.00");
		tripText.setTypeface(font);
		tripTextUnit = findViewById(R.id.tripTextUnit);
		setTextView(tripTextUnit, "0:00:00");
		maximumText = findViewById(R.id.maxText);
		setTextView(maximumText, "0.00");
		maximumText.setTypeface(font);
		maximumTextUnit = findViewById(R.id.maxTextUnit);

		if (unit == 0) {
			setTextView(maximumTextUnit, "km/hr");
		}

		if ((unit == 1) || (unit == 4)) {
			setTextView(maximumTextUnit, "mph");
		}

		if (unit == 2) {
			setTextView(maximumTextUnit, "knots");
		}

		if (unit == 3) {
			setTextView(maximumTextUnit, "m/s");
		}

		altText = findViewById(R.id.altText);

		if ((unit == 0) || (unit == 3)) {
			setTextView(altText, "0m");
		} else {
			setTextView(altText, "0ft");
		}

		altText.setTypeface(font);
		dirText = findViewById(R.id.dirText);
		setTextView(dirText, "0" + degSym);
		dirText.setTypeface(font);
		btnPlay = findViewById(R.id.btnPlay);
		btnNext = findViewById(R.id.btnNext);
		btnPhone = findViewById(R.id.btnPhone);
		btnMap = findViewById(R.id.btnMap);
		// Starts playback only when no call is active, and shows the pause icon.
		btnNext.setOnClickListener(v -> {
			if (!myService.singleton.onCall) {
				myService.singleton.playSongs();
				btnPlay.setImageResource(R.drawable.btn_pause);
			}
		});
		btnPlay.setOnClickListener(v -> {
			// With no player and no call, it falls to `playSongs`. During a call, neither branch
			// changes playback, but the notification is still refreshed.
			if ((myService.singleton.onCall) || (myService.singleton.mp != null)) {
				if (myService.singleton.isPlaying() && (!myService.singleton.onCall)) {
					myService.singleton.mp.pause();
					btnPlay.setImageResource(R.drawable.btn_play);
					// Records the player state after the change, so the service knows whether to
					// resume.
					myService.singleton.wasPlaying = myService.singleton.isPlaying();
				} else {
					if (!myService.singleton.onCall) {
						myService.singleton.mp.start();
						btnPlay.setImageResource(R.drawable.btn_pause);
						myService.singleton.wasPlaying = myService.singleton.isPlaying();
					}
				}
			} else {
				myService.singleton.playSongs();
				btnPlay.setImageResource(R.drawable.btn_pause);
			}

			myService.singleton.updateNotification();
		});
		btnPhone.setOnClickListener(v -> {
			// Opens the dialer with no number filled in.
			startActivity(new Intent(Intent.ACTION_DIAL, null));
		});
		btnMap.setOnClickListener(v -> {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW, null);
				// Limits the view intent to the maps app's package. If that app is absent, the
				// `ActivityNotFoundException` branch shows a toast.
				intent.setPackage("com.google.android.apps.maps");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), getString(R.string.google_maps_missing),
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.exception_occurred) + e,
						Toast.LENGTH_SHORT).show();
				common.LogMessage(e);
			}
		});
		nowPlayingText = findViewById(R.id.nowPlayingText);
		common.LogMessage("SpeedProof is now running.");   //NON-NLS
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// Items added by title, not by resource id. `onOptionsItemSelected` matches these exact
		// strings, so a rename must change both places.
		menu.add("Tracks");   //NON-NLS
		menu.add("Reset All");   //NON-NLS
		menu.add("Reset Max");   //NON-NLS
		menu.add("Reset Trip");   //NON-NLS
		menu.add("Reset Avg");   //NON-NLS
		menu.add("Help/Forum");   //NON-NLS
		menu.add("FAQ");   //NON-NLS
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onPause()
	{
		// Pairs with the `registerReceiver` in `onResume`.
		unregisterReceiver(serviceReceiver);
		common.LogMessage("onPause()");   //NON-NLS
		common.LogMessage("Stopping display thread.");   //NON-NLS

		// onResume's runDisplay builds a fresh Timer, so only one display task runs at a time.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		common.LogMessage("onResume()");   //NON-NLS
		// Re-read because the setting may have changed on another screen while this one was
		// paused.
		unit = common.GetIntPref("unit", 0);   //NON-NLS (unique)
		runDisplay();
		IntentFilter filter = new IntentFilter();
		filter.addAction(myService.ACTION_UPDATE_PLAY_PAUSE);
		registerReceiver(serviceReceiver, filter);
	}

	private void checkGPS()
	{
		boolean hasPermission;
		LocationManager locManager = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);

		// If the location service is missing (null), the code skips the dialog and goes straight
		// to the permission checks.
		if ((locManager != null) && (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(getString(R.string.gps_disabled))
					.setCancelable(false)
					.setPositiveButton("Yes", (dialog, id) -> {   //NON-NLS
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						// Finishing here closes this screen whichever button the user picks; the
						// service is not started.
						finish();
					})
					.setNegativeButton("No", (dialog, id) -> {   //NON-NLS
						dialog.cancel();
						finish();
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// Before API 23, permissions are granted at install, so the service starts without a
			// runtime request.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				startService();
			} else {
				// On API 33 and later, the audio-read permission is also needed, for the music
				// player.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
									PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) ==
									PackageManager.PERMISSION_GRANTED;

					if (hasPermission) {
						startService();
					} else {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_AUDIO}, permsRequestCode);
					}
				} else {
					hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
									PackageManager.PERMISSION_GRANTED;

					if (hasPermission) {
						startService();
					} else {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.READ_PHONE_STATE}, permsRequestCode);
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		final AlertDialog.Builder builder;
		final AlertDialog alert;
		boolean	allowed = false;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case permsRequestCode:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// On API 33 and later, the first two grants alone still count as success, so a
				// denied audio permission does not block startup. If `requestCode` does not match,
				// `allowed` stays false and the rejection dialog is shown.
				allowed = (grantResults.length >= 3) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
						(grantResults[1] == PackageManager.PERMISSION_GRANTED) &&
						(grantResults[2] == PackageManager.PERMISSION_GRANTED);
				if (!allowed) {
					allowed = (grantResults.length >= 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
							(grantResults[1] == PackageManager.PERMISSION_GRANTED);
				}
			} else {
				allowed = (grantResults.length >= 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
						(grantResults[1] == PackageManager.PERMISSION_GRANTED);
			}

			break;
		}

		common.LogMessage("grantResults=" + Arrays.toString(grantResults));   //NON-NLS

		if (allowed) {
			startService();
		} else {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.rejected_permissions))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), (dialog, which) -> finish());
			alert = builder.create();
			alert.show();
		}
	}

	void startService()
	{
		Intent intent;
		// Keeps the screen awake while the service runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		common.LogMessage("SpeedProof starting service.");   //NON-NLS
		intent = new Intent(this, myService.class);
		intent.setAction(myService.START_FOREGROUND_ACTION);
		// Starts the service in the foreground, with the action the service expects for a
		// foreground start.
		ContextCompat.startForegroundService(this, intent);
	}

	private void runDisplay()
	{
		if (timer == null) {
			timer = new Timer();
		}

		common.LogMessage("Starting display thread.");   //NON-NLS
		// Timer tasks run on the timer's own thread, so `myTimer` hands each tick to the UI
		// thread. The first run comes after one second, and then one every second.
		timer.scheduleAtFixedRate(new myTimer(), 1000L, 1000L);
	}

	private String myRound(double value)
	{
		// Formats to two decimal places with the default locale, e.g. 36.0 gives "36.00".
		return new DecimalFormat("0.00").format(value);   //NON-NLS
	}

	public void updateTripTime()
	{
		if (myService.singleton == null) {
			return;
		}

		// `timeTotal` is in seconds. For example, 3725 gives 1 hour, (3725-3600)/60 = 2 minutes
		// and 3725-3600-120 = 5 seconds, shown as "1:02:05". Hours are not padded.
		int hours = myService.singleton.timeTotal / 3600;
		int minutes = (myService.singleton.timeTotal - (hours * 3600)) / 60;
		int seconds = myService.singleton.timeTotal - (hours * 3600) - (minutes * 60);
		String leadingZeroMin = "";
		String leadingZeroSec = "";

		if (minutes < 10) {
			leadingZeroMin = "0";
		}

		if (seconds < 10) {
			leadingZeroSec = "0";
		}

		setTextView(tripTextUnit, hours + ":" + leadingZeroMin + minutes + ":" + leadingZeroSec +
				seconds);
	}

	public void setTextView(TextView text, String value)
	{
		// Calls `setText` only when the text differs, so a tick that changes nothing does not
		// reset the view's text.
		if (!text.getText().toString().equals(value)) {
			text.setText(value);
		}
	}

	private void updateDisplay()
	{
		int alt;
		double speed;
		boolean ok = true;

		if (myService.singleton == null) {
			return;
		}

		speed = myService.singleton.speed;

		// When the reported accuracy is worse than `myService.min_acc`, the gauge shows 0, but
		// average and maximum are still shown.
		if (myService.singleton.accuracy > myService.min_acc) {
			speed = 0d;
		}

		alt = myService.singleton.alt;

		if (unit == 0) {
			// Average and maximum are multiplied by 3.6 to give km/hr, e.g. 10 × 3.6 = "36.00".
			// Trip is divided by 1000 to give km.
			setTextView(averageText, myRound(myService.singleton.average * 3.6));   //NON-NLS
			setTextView(averageTextUnit, "km/hr");   //NON-NLS
			setTextView(maximumText, myRound(myService.singleton.max * 3.6));   //NON-NLS
			setTextView(maximumTextUnit, "km/hr");   //NON-NLS
			setTextView(tripText, myRound(myService.singleton.trip / 1000f));   //NON-NLS
			speedo.speedTo((float) (speed * 3.6));
			speedo.setMaxSpeed(320);
			speedo.setUnit("km/hr");   //NON-NLS
		} else if ((unit == 1) || (unit == 4)) {
			// Uses 2.237 mph per unit of speed and 1609 per mile of trip. `ok` is cleared so
			// accuracy and altitude are shown in feet.
			setTextView(averageText, myRound(myService.singleton.average * 2.237));   //NON-NLS
			setTextView(averageTextUnit, "mph");   //NON-NLS
			setTextView(maximumText, myRound(myService.singleton.max * 2.237));   //NON-NLS
			setTextView(maximumTextUnit, "mph");   //NON-NLS
			setTextView(tripText, myRound(myService.singleton.trip / 1609f));   //NON-NLS
			speedo.speedTo((float) (speed * 2.237));
			speedo.setMaxSpeed(200);
			speedo.setUnit("mph");   //NON-NLS
			ok = false;
		} else if (unit == 2) {
			// Uses 1.944 knots per unit of speed and 1852 per nautical mile of trip. Altitude and
			// accuracy are also shown in feet here.
			setTextView(averageText, myRound(myService.singleton.average * 1.944));   //NON-NLS
			setTextView(averageTextUnit, "knots");   //NON-NLS
			setTextView(maximumText, myRound(myService.singleton.max * 1.944));   //NON-NLS
			setTextView(maximumTextUnit, "knots");   //NON-NLS
			setTextView(tripText, myRound(myService.singleton.trip / 1852f));   //NON-NLS
			speedo.speedTo ((float) (speed * 1.944));
			speedo.setMaxSpeed(173);
			speedo.setUnit("knots");   //NON-NLS
			ok = false;
		} else {
			// The raw values are shown unchanged. This branch also catches any unit code outside 0
			// to 4.
			setTextView(averageText, myRound(myService.singleton.average));   //NON-NLS
			setTextView(averageTextUnit, "m/s");   //NON-NLS
			setTextView(maximumText, myRound(myService.singleton.max));   //NON-NLS
			setTextView(maximumTextUnit, "m/s");   //NON-NLS
			setTextView(tripText, myRound(myService.singleton.trip));   //NON-NLS
			speedo.speedTo ((float) speed);
			speedo.setMaxSpeed(115);
			speedo.setUnit("m/s");   //NON-NLS
		}

		if (ok) {
			setTextView(accuracyText, ((int) myService.singleton.accuracy) + "m");   //NON-NLS
			setTextView(altText, alt + "m");   //NON-NLS
		} else {
			// 3.28084 feet per metre, cut to a whole number, e.g. 100 becomes (int) 328.084 =
			// "328ft".
			setTextView(accuracyText, ((int) (myService.singleton.accuracy * 3.28084)) + "ft");   //NON-NLS
			setTextView(altText, ((int) (alt * 3.28084)) + "ft");   //NON-NLS
		}

		setTextView(dirText, myService.singleton.curDir + degSym);
		updateTripTime();
		setTextView(nowPlayingText, myService.singleton.trackName);
	}

	void startShutdown()
	{
		common.LogMessage("Stopping display thread.");   //NON-NLS

		// Cancelling and purging stops the display task before the service it reads is torn down.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		common.LogMessage("Stopping Service.");   //NON-NLS
		// Set before `stopService`, so the service can tell a user shutdown from other stops.
		myService.singleton.isClosing = true;
		stopService(new Intent(this, myService.class));
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back does not just leave this screen: it stops the display, stops the service and
		// finishes. Returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startShutdown();
			return true;
		}

		// Other keys go to the superclass, but this method reports them unhandled whatever the
		// superclass returns.
		super.onKeyDown(keyCode, msg);
		return false;
	}

	public void toggleUnits()
	{
		// Cycles through codes 0 to 4, e.g. 4 becomes 5 and wraps to 0. The new value is saved as
		// a preference.
		unit = unit + 1;

		if (unit > 4) {
			unit = 0;
		}

		common.SetIntPref("unit", unit);   //NON-NLS (unique)
	}

	void resetAll()
	{
		resetTrip();
		resetMax();
		resetAvg();
	}

	public void resetTrip()
	{
		if (myService.singleton == null) {
			return;
		}

		// `updateDaily` is called before each reset zeroes the service's counters. All three reset
		// methods keep this order.
		myService.singleton.updateDaily();
		myService.singleton.trip = 0f;
		myService.singleton.timeTotal = 0;
		setTextView(tripText, "0.00");
		setTextView(tripTextUnit, "0:00:00");
	}

	public void resetAvg()
	{
		if (myService.singleton == null) {
			return;
		}

		myService.singleton.updateDaily();
		myService.singleton.average = 0f;
		// Clears the running totals as well as the displayed average, so later averages start from
		// zero.
		myService.singleton.averageTotal = 0f;
		myService.singleton.avgTimeTotal = 0;
		setTextView(averageText, "0.00");
	}

	public void resetMax()
	{
		if (myService.singleton == null) {
			return;
		}

		myService.singleton.updateDaily();
		myService.singleton.max = 0f;
		setTextView(maximumText, "0.00");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		// Items from the inflated menu resource are matched by id. The title checks below handle
		// the items added in `onCreateOptionsMenu`.
		if (item.getItemId() == R.id.nav_todays_stats) {
			startActivity(new Intent(getBaseContext(), DailyActivity.class));
		} else {
			if (item.getItemId() == R.id.nav_fuel_log) {
				startActivity(new Intent(getBaseContext(), FuelLogActivity.class));
			} else {
				if (item.getItemId() == R.id.nav_settings) {
					startActivity(new Intent(getBaseContext(), SettingsActivity.class));
				} else {
					if (item.getItemId() == R.id.nav_export) {
						// The export item currently leads to the same shutdown as the back key.
						startShutdown();
					}
				}
			}
		}

		if (Objects.equals(item.getTitle(), "Toggle Units")) {
			toggleUnits();
		}

		if (item.getTitle().equals("Help/Forum")) {   //NON-NLS
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://forum.xda-developers.com/showthread.php?p=53586579"));
			startActivity(intent);
		}

		if (item.getTitle().equals("FAQ")) {   //NON-NLS
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://faq.example/faq.php"));
			startActivity(intent);
		}

		if (item.getTitle().equals("Tracks")) {   //NON-NLS
			startActivity(new Intent(getBaseContext(), TrackLogActivity.class));
		}

		if (item.getTitle().equals("Reset All")) {    //NON-NLS
			// Returns without resetting when the service has not started.
			if (myService.singleton == null) {
				return super.onOptionsItemSelected(item);
			}

			resetAll();
		}

		if (item.getTitle().equals("Reset Max")) {    //NON-NLS
			if (myService.singleton == null) {
				return super.onOptionsItemSelected(item);
			}

			resetMax();
		}

		if (item.getTitle().equals("Reset Trip")) {    //NON-NLS
			if (myService.singleton == null) {
				return super.onOptionsItemSelected(item);
			}

			resetTrip();
		}

		if (item.getTitle().equals("Reset Avg")) {    //NON-NLS
			if (myService.singleton == null) {
				return super.onOptionsItemSelected(item);
			}

			resetAvg();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the play/pause icon when the service broadcasts a playback change. Registered only
	 * between `onResume` and `onPause`.
	 */
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			// With no player there is no state to show, so the broadcast is ignored.
			if (myService.singleton.mp == null) {
				return;
			}

			action = intent.getAction();
			if (action == null) {
				return;
			}

			if (action.equals(myService.ACTION_UPDATE_PLAY_PAUSE)) {
				if (myService.singleton.mp.isPlaying()) {
					btnPlay.setImageResource(R.drawable.btn_pause);
				} else {
					btnPlay.setImageResource(R.drawable.btn_play);
				}
			}
		}
	};

	class myTimer extends TimerTask
	{
		@Override
		public void run()
		{
			// Moves the update onto the UI thread, because views may only be changed there.
			runOnUiThread(SpeedProofActivity.this::updateDisplay);
		}
	}
}
