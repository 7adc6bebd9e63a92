package com.welberel.android.speedproof2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import mediastore.MediaStoreProvider;

/** Jobs 6 to 8: the music player, the call pause, and the phone and map buttons. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppTestBase {
	/**
	 * The title is long enough to be shortened: the playing test expects its first 29 characters,
	 * up to and including the space after "for", followed by "...".
	 */
	static final String SONG = "A rather long song title for the open road.mp3";

	/** Audio files in the media store stand-in, each known to Robolectric's player. */
	static void songs(String... names) throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		for (int i = 0; i < names.length; i++) {
			new File(music, names[i]).createNewFile();
			// Song i is registered under the audio content URI with id i + 1, so the first name
			// gets id 1. The shadow player can only use a data source that has media info
			// registered. MediaInfo(180000, 0) gives each song a duration of 180000 ms and a
			// preparation delay of 0.
			DataSource source = DataSource.toDataSource(app(),
					ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1));
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		// The provider is set up after the files exist under the "media" authority.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	static int image(ImageButton button) {
		// Icons are compared by the drawable resource id they were created from, such as
		// R.drawable.btn_pause.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	static Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under the service's foreground id, so the checks always
		// see its latest text and actions.
		return shadowOf(nm).getNotification(myService.FOREGROUND_SERVICE);
	}

	@Test
	public void playPauseAndNextButtons() throws Exception {
		songs(SONG);
		SpeedProofActivity activity = startApp();
		myService service = serviceController.get();
		ImageButton play = activity.findViewById(R.id.btnPlay);

		play.performClick();
		// Idling runs whatever the click posted to the main looper before the state is checked.
		idle();
		assertTrue(service.isPlaying());
		assertEquals("A rather long song title for ...", service.trackName);
		assertEquals(service.trackName, notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Pause", notification().actions[0].title);
		assertEquals(R.drawable.btn_pause, image(play));
		// The now-playing label only changes when the display timer ticks, so its text is read
		// after a tick.
		tick();
		assertEquals(service.trackName, ((TextView) activity.findViewById(R.id.nowPlayingText)).getText().toString());

		play.performClick();
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.btn_play, image(play));
		assertEquals("Play", notification().actions[0].title);
		play.performClick();
		assertTrue(service.isPlaying());

		// Five seconds on the main looper also advance the shadow player, so the position must
		// reach at least 5000 ms. The Next check below then shows a real jump back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(service.mp.getCurrentPosition() >= 5000);
		activity.findViewById(R.id.btnNext).performClick();
		assertTrue(service.isPlaying());
		assertEquals(0, service.mp.getCurrentPosition());
		activity.startShutdown();
	}

	@Test
	public void notificationActionsAndRemoteBroadcasts() throws Exception {
		songs(SONG);
		SpeedProofActivity activity = startApp();
		myService service = serviceController.get();
		ImageButton play = activity.findViewById(R.id.btnPlay);

		// The saved intent is what the notification's PendingIntent would deliver. Passing it to
		// startCommand reproduces a tap on the action, with start ids 2 and 3 following the 1 used
		// at startup.
		Intent playAction = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
		assertEquals(myService.PLAY_ACTION, playAction.getAction());
		serviceController.withIntent(playAction).startCommand(0, 2);
		idle();
		assertTrue(service.isPlaying());
		assertEquals(R.drawable.btn_pause, image(play));

		// Broadcasts go through the application, and idling delivers them to the registered
		// receivers.
		app().sendBroadcast(new Intent(myService.ACTION_REMOTE_PLAY_PAUSE));
		idle();
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.btn_play, image(play));

		app().sendBroadcast(new Intent(myService.ACTION_REMOTE_FORWARD));
		idle();
		assertTrue(service.isPlaying());

		// The player is paused directly, bypassing the service, so the assertion shows that the
		// NEXT action resumes playback by itself.
		service.mp.pause();
		Intent next = shadowOf(notification().actions[1].actionIntent).getSavedIntent();
		assertEquals(myService.NEXT_ACTION, next.getAction());
		serviceController.withIntent(next).startCommand(0, 3);
		assertTrue(service.isPlaying());
		activity.startShutdown();
	}

	@Test
	public void emptyPlaylistPlaysNothing() throws Exception {
		// No names means the Music folder exists but holds no songs and no media info.
		songs();
		SpeedProofActivity activity = startApp();
		activity.findViewById(R.id.btnPlay).performClick();
		// A player with nothing to play reports an error, as on a device.
		shadowOf(serviceController.get().mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The earlier click ran under the shadow's default behaviour. This click and Next run with
		// emulation, and after both the player must still be stopped with the default track name.
		activity.findViewById(R.id.btnPlay).performClick();
		activity.findViewById(R.id.btnNext).performClick();
		idle();
		assertFalse(serviceController.get().isPlaying());
		assertEquals("Not Playing...", serviceController.get().trackName);
		activity.startShutdown();
	}

	static void phoneState(String state) {
		// Sent as the system sends a call-state change, with the new state in EXTRA_STATE. Idling
		// delivers the broadcast before the caller checks the player.
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		idle();
	}

	@Test
	public void callPausesAndIdleResumes() throws Exception {
		songs(SONG);
		SpeedProofActivity activity = startApp();
		myService service = serviceController.get();
		activity.findViewById(R.id.btnPlay).performClick();
		assertTrue(service.isPlaying());

		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(service.isPlaying());
		// During the call, Play and Next are both ignored.
		activity.findViewById(R.id.btnPlay).performClick();
		activity.findViewById(R.id.btnNext).performClick();
		assertFalse(service.isPlaying());
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertFalse(service.isPlaying());

		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		// Playback comes back on IDLE because music was playing when the call began. The second
		// half shows that music paused before a call stays paused after it.
		assertTrue(service.isPlaying());

		activity.findViewById(R.id.btnPlay).performClick();
		assertFalse(service.isPlaying());
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(service.isPlaying());
		activity.startShutdown();
	}

	@Test
	public void phoneAndMapButtons() {
		SpeedProofActivity activity = startApp();
		activity.findViewById(R.id.btnPhone).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

		activity.findViewById(R.id.btnMap).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("com.google.android.apps.maps", map.getPackage());

		// Up to here, started activities were only recorded. With activity checking on, an intent
		// that nothing resolves makes startActivity throw ActivityNotFoundException, and the app
		// must answer that with its missing-maps toast.
		shadowOf(app()).checkActivities(true);
		activity.findViewById(R.id.btnMap).performClick();
		assertEquals(app().getString(R.string.google_maps_missing), ShadowToast.getTextOfLatestToast());
		activity.startShutdown();
	}
}
