/*
 * Runs a foreground service that logs GPS fixes into a hash-chained track, keeps daily trip totals
 * and an odometer, reads a compass heading from the accelerometer and magnetometer, and plays
 * random device music with notification controls. onCreate loads songs, posts the notification,
 * starts the location and sensor listeners and loads or creates today's daily record. Each
 * accepted fix updates speeds and distances, writes a TrackPoint whose SHA-256 hash chains onto
 * the previous one, and periodically queues the latest hash on a single worker thread, which
 * fetches a timestamp string for it. onDestroy releases everything and saves the daily totals.
 */
package com.welberel.android.speedproof2;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class myService extends Service implements SensorEventListener {

	/**
	 * min_acc is in metres: fixes with worse reported accuracy are left out of trip totals and
	 * logging. maxSpeed is compared with Location.getSpeed(), which is in metres per second.
	 */
	static final int min_acc = 30;
	static final int maxSpeed = 115;

	private LocationManager locationManager;
	/**
	 * Starts far above min_acc, so it reads as unusable until the first fix arrives.
	 */
	float accuracy = 9999.9f;
	float average = 0;
	float averageTotal = 0.f;
	int avgTimeTotal = 0;
	/**
	 * Kept in kilometres; onCreate overwrites it from preferences and updateDaily stores it back.
	 */
	double odo_reading = 0.0f;
	int timeTotal = 0;
	int alt = 0;
	int curDir = 0;
	/**
	 * Reference point for distance. It is set by the first fix and then moved only by accepted
	 * fixes.
	 */
	Location lastLoc = null;

	/**
	 * Hash of the last TrackPoint written. Each new hash covers this value plus the point's data,
	 * so changing a stored point changes every later hash.
	 */
	private String lastHash = "";

	/**
	 * Set in onCreate and cleared in onDestroy; the receiver updates the notification through it.
	 */
	static myService singleton;

	/**
	 * Highest speed of this service run, taken from every fix, including rejected ones.
	 */
	float max = 0.0F;
	float speed = 0.0F;
	private myLoc thisLoc = null;
	float trip = 0.0F;
	private Common common = null;
	/**
	 * -1 means no timestamp has been requested yet, so the first accepted point always triggers
	 * one.
	 */
	private int loops = -1;
	/* Music Service Stuff. */
	static final int FOREGROUND_SERVICE = 101;
	static final String START_FOREGROUND_ACTION = "com.welberel.android.speedproof.start_foreground";
	static final String STOP_FOREGROUND_ACTION = "com.welberel.android.speedproof.stop_foreground";
	static final String ACTION_REMOTE_FORWARD = "com.welberel.android.speedproof.Forward";
	static final String ACTION_REMOTE_PLAY_PAUSE = "com.welberel.android.speedproof.playPause";
	static final String ACTION_UPDATE_PLAY_PAUSE = "com.welberel.android.speedproof.UPDATE_PP";
	static final String PLAY_ACTION = "com.welberel.android.speedproof.play";
	static final String NEXT_ACTION = "com.welberel.android.speedproof.next";
	static final String MAIN_ACTION = "com.welberel.android.speedproof.main";
	String trackName = "Not Playing...";
	/**
	 * Entries are read by playSongs under the keys "songPath", "songTitle" and "songID".
	 */
	ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
	MediaPlayer mp = null;
	private final Random rand = new Random();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is what a sticky service gets when the system restarts it.
		if (intent == null)
			return START_STICKY; // ask the system to restart the service if it gets killed.
		if (intent.getAction() == null)
			return START_STICKY;
		if (intent.getAction().equals(START_FOREGROUND_ACTION)) {
			Common.LogMessage("Received Start Foreground Intent ");
			// Uses the same id that updateNotification reposts, so each update replaces this
			// foreground notification.
			startForeground(FOREGROUND_SERVICE,
					getMyActivityNotification());
		} else if (intent.getAction().equals(PLAY_ACTION)) {
			Common.LogMessage("Clicked Play");
			// Toggle: with no player yet, create one and start a random track; if playing, pause;
			// otherwise resume unless onCall is set.
			if (mp == null)
				playSongs();
			else if (isPlaying())
				mp.pause();
			else if (!onCall)
				mp.start();
			wasPlaying = isPlaying();
			updateNotification();
			// Lets listeners refresh their play/pause display to match wasPlaying.
			Intent i = new Intent();
			i.setAction(ACTION_UPDATE_PLAY_PAUSE);
			sendBroadcast(i);
		} else if (intent.getAction().equals(NEXT_ACTION)) {
			Common.LogMessage("Clicked Next");
			playSongs();
			updateNotification();
		} else if (intent.getAction().equals(STOP_FOREGROUND_ACTION)) {
			Common.LogMessage("Received Stop Foreground Intent");
			// Leads to onDestroy, which does the teardown.
			stopSelf();
		}
		return START_STICKY;
	}

	void updateNotification() {
		// Rebuilt each time so the first action switches between Play and Pause with the player's
		// current state.
		Notification notification = getMyActivityNotification();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
			.notify(FOREGROUND_SERVICE, notification);
	}

	private Notification getMyActivityNotification() {
		Intent notificationIntent = new Intent(this, SpeedProofActivity.class);
		notificationIntent.setAction(MAIN_ACTION);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent;
		// FLAG_IMMUTABLE is passed from API 23 on; older versions get no flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Play and Next both target this service with request code 0, but their actions differ, so
		// they yield distinct PendingIntents.
		Intent playIntent = new Intent(this, myService.class);
		playIntent.setAction(PLAY_ACTION);
		PendingIntent pPlayIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pPlayIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			pPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

		Intent nextIntent = new Intent(this, myService.class);
		nextIntent.setAction(NEXT_ACTION);
		PendingIntent pNextIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pNextIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			pNextIntent = PendingIntent.getService(this,0, nextIntent,0);

		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);

    String CHANNEL_ID = "speedProof";

		// Channels exist only from API 26; low importance and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel chan = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
      chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(chan);
    }

    Notification notification;
    // The two builders differ only in the first action's icon and label. Both actions send
    // PLAY_ACTION, which onStartCommand treats as a toggle.
    if (!isPlaying()) {
      notification = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setContentTitle("SpeedProof Music Player")
          .setTicker("SpeedProof Music Player").setContentText(trackName)
          .setSmallIcon(R.drawable.speedo)
          .setLargeIcon(
              Bitmap.createScaledBitmap(icon, 128, 128, false))
          .setContentIntent(pendingIntent).setOnlyAlertOnce(true)
          .setOngoing(true)
          .addAction(android.R.drawable.ic_media_play, "Play", pPlayIntent)
          .addAction(android.R.drawable.ic_media_next, "Next",
              pNextIntent).build();
    } else {
      notification = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setContentTitle("SpeedProof Music Player")
          .setTicker("SpeedProof Music Player").setContentText(trackName)
          .setSmallIcon(R.drawable.speedo)
          .setLargeIcon(
              Bitmap.createScaledBitmap(icon, 128, 128, false))
          .setContentIntent(pendingIntent).setOnlyAlertOnce(true)
          .setOngoing(true)
          .addAction(android.R.drawable.ic_media_pause, "Pause", pPlayIntent)
          .addAction(android.R.drawable.ic_media_next, "Next",
              pNextIntent).build();
    }
		return notification;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so the receiver and notification code can reach this instance.
		singleton = this;
		common = new Common(this);
		LoadSongs();
		Common.LogMessage("myService started.");
		// The date as an eight-digit year-month-day integer; updateDaily compares it to detect a
		// new day.
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		daily_date = Integer.parseInt(s.format(new Date(System.currentTimeMillis())));
		updateNotification();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REMOTE_PLAY_PAUSE);
		filter.addAction(ACTION_REMOTE_FORWARD);
		registerReceiver(serviceReceiver, filter);
		StartLoc();
		DatabaseHandler db = new DatabaseHandler(this);
		FL fl = db.getLastFuelLog();

		// The odometer comes from the saved preference; the last fuel log's odo is the default, or
		// 0.0 when there is no log.
		if (fl != null)
			odo_reading = Float.parseFloat(common.GetStringPref("odo_reading", fl.odo + ""));
		else
			odo_reading = Float.parseFloat(common.GetStringPref("odo_reading", "0.0"));

		// dr must be non-null before any fix is handled, because nativeLocationChanged writes to
		// it. Location callbacks are delivered on this main thread's looper, so they can only run
		// after onCreate returns.
		dr = db.getDailyByDate(daily_date);
		if (null == dr) { // there is no day_trip record yet for this day.
			dr = new DailyRecord();
			dr.date = daily_date;
			db.addDaily(dr);
			// reload it now we just added it.
			dr = db.getDailyByDate(daily_date);
		}
		db.close();
		Common.LogMessage("StartLoc() run.");
	}

	private void LoadSongs() {
		// Scans the Music folder at the root of external storage.
		SongsManager plm = new SongsManager(this);
		String directoryName = Environment.getExternalStorageDirectory()
				.toString() + "/Music/";
		songsList = plm.getPlayList(directoryName);
	}

	/**
	 * Starts a random track. The completion listener calls back here, so tracks keep playing one
	 * after another in random order. It returns at once while onCall is set.
	 */
	void playSongs() {
		if (onCall)
			return;
		if (mp == null) {
			mp = new MediaPlayer();
			mp.setOnCompletionListener(mediaPlayer -> myService.this.playSongs());
		}

		// Before Android Q, tracks are opened by file path; from Q on, they are opened through a
		// MediaStore content Uri built from songID.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			try {
				int index = rand.nextInt(songsList.size());
				if (songsList == null || songsList.get(index) == null
						|| songsList.get(index).get("songPath") == null) {
					return;
				}
				String path = songsList.get(index).get("songPath");
				if (path == null) {
					return;
				}
				File check = new File(path);
				// A missing file is dropped from the list and another random track is picked. Once
				// none is left, nextInt throws and nothing plays.
				if (!check.exists()) {
					songsList.remove(index);
					playSongs();
					return;
				}
				// reset puts the player back to idle, so a new data source can be set after the
				// previous track.
				mp.reset();
				mp.setDataSource(songsList.get(index).get("songPath"));
				String title = songsList.get(index).get("songTitle");
				if (title == null)
					title = "";
				// Titles of 30 or more characters are cut to 29 characters plus "...", so a
				// 40-character title shows as 32 characters.
				if (title.length() >= 30)
					trackName = title.substring(0, 29) + "...";
				else
					trackName = songsList.get(index).get("songTitle");
				// prepare is synchronous and blocks until the track is ready to start.
				mp.prepare();
				mp.start();
				wasPlaying = isPlaying();
				updateNotification();
				Intent i = new Intent();
				i.setAction(ACTION_UPDATE_PLAY_PAUSE);
				sendBroadcast(i);
			} catch (Exception e) {
				Common.LogMessage(e);
			}
		} else { // Android Q and up!
			try {
				// Create a random index:
				int index = rand.nextInt(songsList.size());
				if (songsList == null || songsList.get(index) == null
						|| songsList.get(index).get("songID") == null) {
					return;
				}
				String songID = songsList.get(index).get("songID");
				if (songID == null) {
					return;
				}
				// A non-numeric songID throws here and is caught below.
				long id = Long.parseLong(songID);
				// Build the media Uri to load the track into the player
				Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				mp.reset();
				mp.setDataSource(myService.this, trackUri);
				String title = songsList.get(index).get("songTitle");
				if (title == null)
					title = "";
				if (title.length() >= 30)
					trackName = title.substring(0, 29) + "...";
				else
					trackName = songsList.get(index).get("songTitle");
				mp.prepare();
				mp.start();
				wasPlaying = isPlaying();
				updateNotification();
				Intent i = new Intent();
				i.setAction(ACTION_UPDATE_PLAY_PAUSE);
				sendBroadcast(i);
			} catch (Exception e) {
				Common.LogMessage(e);
			}
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Each release is in its own try, so a failure in one does not stop the rest of the
			// cleanup.
			locationManager.removeUpdates(thisLoc);
			locationManager = null;
			thisLoc = null;
		} catch (Exception e) {
			Common.LogMessage("onDestroy() locationManager hick-up...");
		}
		try {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(this);
				mSensorManager = null;
			}
		} catch (Exception e) {
			Common.LogMessage("onDestroy() mSML hick-up...");
		}
		/* Stop Service stuff. */
		if (mp != null) {
			if (isPlaying()) {
				mp.stop();
			}
			mp.reset();
			mp.release();
			wasPlaying = false;
			mp = null;
		}
		unregisterReceiver(serviceReceiver);
		// Saves the daily record and the odometer before shutdown.
		updateDaily();

		// The final timestamp is requested only when isClosing is set and at least one point has
		// been hashed. In that run, the runnable also builds the track metadata and the GPX file.
		if (lastHash != null && !lastHash.equals("") && isClosing) {
			String u = common.GetStringPref("ts_url", "https://ts.timestamp.example/ts.php?ts=") + lastHash;
			Common.LogMessage("url = " + u);
      Common.LogMessage("Calling bg thread to get TS string...");
			myLastURL = u;
			myLastHash = lastHash;
			executors.submit(runnable);
		}
		// What is queued still runs; the worker thread then ends.
		executors.shutdown();
		Common.LogMessage("myService stopped.");
		singleton = null;
		super.onDestroy();
	}

	boolean isPlaying() {
		return mp != null && mp.isPlaying();
	}

	/**
	 * Handles the remote actions: play/pause works like PLAY_ACTION, and forward moves to another
	 * random track.
	 */
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action == null)
				return;
			Common.LogMessage("action = " + action);
			if (action.equalsIgnoreCase(ACTION_REMOTE_PLAY_PAUSE)) {
				// If we're already playing, it's a pause intent.
				if (mp == null)
					myService.this.playSongs();
				else if (myService.this.isPlaying())
					mp.pause();
				else if (!onCall)
					mp.start();
				wasPlaying = isPlaying();
				myService.singleton.updateNotification();
				Intent i = new Intent();
				i.setAction(ACTION_UPDATE_PLAY_PAUSE);
				sendBroadcast(i);
			} else if (action.equalsIgnoreCase(ACTION_REMOTE_FORWARD)) {
				myService.this.playSongs();
			}
		}
	};

	/**
	 * Returns the 32-byte SHA-256 of the input's UTF-8 bytes, or null if hashing throws.
	 */
	public static byte[] genSHA(final String input) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(input.getBytes("UTF-8"));
			return digest.digest();

		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Reads the digest as a positive number and pads it to 64 hex digits, so leading zero bytes
	 * are kept. A digest starting with 0x0a gives "0a...".
	 */
	public static String convertToHex(final byte[] digest) {
		final BigInteger bigInt = new BigInteger(1, digest);
		return String.format("%064x", bigInt);
	}

	/**
	 * Opens the log once per run. It reuses the track_id saved in preferences; when none is saved,
	 * it takes the last stored track id plus one (after 7 comes 8) and saves it, so a restart
	 * keeps adding to the same track.
	 */
	private void OpenLog() {
		Common.LogMessage("Starting OpenLog()");
		if (isOpen == true) {
			Common.LogMessage("isOpen == true");
			return;
		}
		isOpen = true;
		track_id = common.GetIntPref("track_id", 0);
		if (track_id <= 0) {
			Tracks t = new Tracks(this);
			track_id = t.getLastTrackID() + 1;
			common.SetIntPref("track_id", track_id);
			t.close();
		}
    Common.LogMessage("OpenLog() Finished.");
	}

	/**
	 * A single worker runs timestamp requests one at a time, in the order they were queued, off
	 * the main thread.
	 */
	ExecutorService executors = Executors
			.newFixedThreadPool(1);

	boolean isOpen = false;
	boolean isClosing = false;

	/**
	 * Stores the URL and hash in the shared fields before queuing. The runnable reads those fields
	 * when it runs, so a later call made before then changes what it fetches.
	 */
	private void reallyDoTS(String hash) {
		if (hash != null && !hash.equals("")) {
			String u = common.GetStringPref("ts_url", "https://ts.timestamp.example/ts.php?ts=") + hash;
			Common.LogMessage("url = " + u);
			Common.LogMessage("Calling bg thread to get TS string...");
			myLastURL = u;
			myLastHash = hash;
			executors.submit(runnable);
		}
	}

	String myLastHash = "";
	String myLastURL = "";

	/**
	 * Does nothing until the log is open. It performs a GET, joins the response lines, trims them,
	 * and stores the result against myLastHash. Network errors are logged, and the closing step
	 * still runs after them.
	 */
	Runnable runnable = () -> {
		if (!isOpen)
			return;
		try {
			URL url = new URL(myLastURL);
			HttpURLConnection httpurl = (HttpURLConnection) url
					.openConnection();
			httpurl.setRequestMethod("GET");
			httpurl.setDoOutput(true);
			httpurl.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream()));
			String inputLine;
			StringBuilder tsString = new StringBuilder();
			while ((inputLine = in.readLine()) != null)
				tsString.append(inputLine).append("\n");
			in.close();
			Tracks t = new Tracks(getApplicationContext());
			t.updateHash(myLastHash, tsString.toString().trim());
			t.close();
		} catch (Exception e) {
			Common.LogMessage(e);
		}
		// On close: generate the track metadata, read it back for its date, write the GPX
		// compressed with XZ, add the file to the media scanner, and reset track_id so the next
		// OpenLog allocates a new track.
		if (isClosing) {
			Tracks t = new Tracks(getApplicationContext());
			t.generateTrackMeta(myService.this.track_id);
			t.close();
			// generate and write the gpx here.
			Tracks t2 = new Tracks(getApplicationContext());
			TrackMeta tMeta = t2.getMetaPoint(myService.this.track_id);
			t2.close();
			String gpx = common.OutputGPX(myService.this.track_id);
			File f = common.writeGPX(gpx, false, tMeta.date,
					Common.compression.XZ);
			common.mediaScanner(f);
			common.SetIntPref("track_id", 0); // make sure this is reset just
			// in case.
		}
	};

	/**
	 * Writes the current day's record, and when the calendar day has changed since daily_date was
	 * set, starts a fresh record for the new day.
	 */
	public void updateDaily() {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		int when = Integer.parseInt(s.format(new Date(System.currentTimeMillis())));
		Common.LogMessage("when=" + when + ",daily_date");
		DatabaseHandler db = new DatabaseHandler(this);
		DailyRecord td = db.getDailyByDate(daily_date);
		if (td == null) { // there is no day_trip record yet for this day.
			td = new DailyRecord();
			td.date = daily_date;
			db.addDaily(td);
			// reload it now we just added it.
			dr = db.getDailyByDate(when);
		} else
			db.updateDaily(dr);
		// Handles a service that runs past midnight: totals gathered after this point go into the
		// new day's record.
		if (daily_date != when) { // new day
			daily_date = when;
			dr = new DailyRecord();
			dr.date = when;
			db.addDaily(dr);
			// reload it now we just added it.
			dr = db.getDailyByDate(when);
		}
		// Saved as a string because onCreate reads it with GetStringPref and parses it with
		// Float.parseFloat.
		common.SetStringPref("odo_reading", "" + this.odo_reading);
		db.close();
	}

	DailyRecord dr = null;
	private int daily_date = 0;


	/**
	 * Compass Part
	 */
	static final float ALPHA = 0.25f; // if ALPHA = 1 OR 0, no filter applies.
	/**
	 * The latest low-pass-filtered readings, each null until its sensor first reports.
	 */
	float[] mGravity = null;
	float[] mGeomagnetic = null;
	private SensorManager mSensorManager;

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Assign x,y and Z to accelerometer or magneto so we know which is
		// which.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The platform may reuse event.values, so a copy is filtered. The first copy itself
			// becomes the filter state.
			mGravity = lowPass(event.values.clone(), mGravity);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = lowPass(event.values.clone(), mGeomagnetic);
		}
		// A heading is computed only once both sensors have reported.
		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
					mGeomagnetic);
			if (success) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				// The RAW compass heading
				float rawBearing = Math.round(((orientation[0] * 180 / 3.14159f + 180) % 360) + 180);
				// Fix heading if negative
				while (rawBearing > 360)
					rawBearing -= 360;
				while (rawBearing < 1)
					rawBearing += 360;
			/*
			 * Some apps need it in the range -180 to 180, most need it in the 0 - 360 range.
			 */
				curDir = Math.round(rawBearing);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// NoOp
	}

	/**
	 * Exponential smoothing: each reading moves the state 25% toward the input, so a state of 10
	 * with an input of 14 becomes 11. A null state returns the input as the new state.
	 */
	protected float[] lowPass(float[] input, float[] output) {
		if (output == null)
			return input;
		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	/**
	 * Asks for GPS updates with zero minimum time and distance, so every fix is delivered. This
	 * happens only if fine location is granted or the device runs below API 23. Both compass
	 * sensors are registered at normal delay.
	 */
	private void StartLoc() {
		thisLoc = new myLoc();
		locationManager = (LocationManager) getBaseContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0.0f, thisLoc);
			Common.LogMessage("Location Manager is now running...");
		}
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			Sensor accelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor magnetometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			mSensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, magnetometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			Common.LogMessage("magnetSensor is now running...");
		}
	}

	/**
	 * Forwards each fix to nativeLocationChanged; a disabled provider is only logged.
	 */
	private class myLoc implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			nativeLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Common.LogMessage("nativeProviderError tripped... arg0 = "
					+ provider);
		}
	}

	boolean wasPlaying = false;
	/**
	 * While true, playSongs and the resume branches do not start playback.
	 */
	boolean onCall = false;
	int track_id = 0;

	/**
	 * Speed, max and the daily maximum are updated from every fix, before the rejection test
	 * below.
	 */
	private void nativeLocationChanged(Location location) {
		accuracy = location.getAccuracy();
		alt = (int) location.getAltitude();
      // very 1st location we get... save it for future use.
      if (lastLoc == null) {
          lastLoc = location;
      }
      speed = location.getSpeed();
      if (speed > max) {
        max = speed;
      }
      if (speed > dr.max_speed) {
        dr.max_speed = speed;
        dr.max_when = (int) (System.currentTimeMillis() / 1000L);
      }
      // A fix is rejected if its accuracy is non-positive or above 30 m, its speed is above 115,
      // or it lies under 5 m from lastLoc. lastLoc is not moved on rejection, so small steps add
      // up: a fix 3 m away is skipped, and a later one 6 m away adds 6 m.
      if (accuracy <= 0.f || accuracy > min_acc || location.getSpeed() > maxSpeed
          || location.distanceTo(lastLoc) < 5.0) {
        return;
      } else {
        averageTotal += speed;
        dr.avg_speed += speed;
        timeTotal++;
        avgTimeTotal++;
        dr.avg_time++;
        dr.day_trip += location.distanceTo(lastLoc);
		    dr.trip_time++;
		    // distanceTo gives metres, and dividing by 1000 turns them into kilometres for the
		    // odometer.
		    odo_reading += location.distanceTo(lastLoc) / 1000.0f;
		    // The mean is over accepted fixes: speeds of 10 and 20 give an average of 15.
		    average = averageTotal / avgTimeTotal;
		    trip += location.distanceTo(lastLoc);
		    lastLoc = location;

        // The first accepted fix opens the log and fixes track_id before the point is stored.
        if (!isOpen) {
          OpenLog();
        }
		    Common.LogMessage("New data from GNSS chip...");
        // add a track point to the db.
        TrackPoint tp = new TrackPoint();
        tp.track_id = track_id;
        tp.date = System.currentTimeMillis();
        tp.lat = location.getLatitude();
        tp.lon = location.getLongitude();
        tp.ele = location.getAltitude();
        tp.speed = speed;
        tp.acc = location.getAccuracy();
        tp.bearing = location.getBearing(); // gps bearing.
        tp.compass = curDir; // compass bearing
        // Chains this point to the previous hash before storing it, and the new hash becomes the
        // next link.
        tp.hash = convertToHex(genSHA(lastHash + tp.getHashString()));
        lastHash = tp.hash;
        Tracks t = new Tracks(this);
        t.addTrackPoint(tp);
        t.close();

        // Request a new timestamp signature for the hash chain
        // on the first point and then every 300 logged points.
        if (loops != -1) {
          // loops is compared before it is incremented. After a request resets it to 0, the next
          // 300 points return here, and the 301st reaches the request.
          if (loops++ < 300) {
            return;
          }
        }
        loops = 0;
        Common.LogMessage("Calling reallyDoTS()");
		    reallyDoTS(lastHash);
		    // Each timestamp request also saves the daily totals and the odometer.
		    updateDaily();

		}
	}
}
