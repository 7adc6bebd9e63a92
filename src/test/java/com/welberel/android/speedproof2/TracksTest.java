/*
 * Robolectric tests of the track screens: the list in TrackLogActivity, its per-row popup (info,
 * save, share, delete), its menu (wipe, export all, import) and the KML description. track writes
 * tracks straight into the Tracks database, hash-chained and signed as the service stores them, so
 * each test starts from known points; trackList then opens the list from the main screen. popup
 * and chooseFormat drive the UI as a user would. save recovers the written file from the toast
 * text, and read undoes whatever compression the file name shows, so written files can be checked
 * as text. Work the list runs on its executor is awaited before results are read.
 */
package com.welberel.android.speedproof2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.SupportMapFragment;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/** Jobs 16 to 22: the track list, info, save, share, delete, wipe, export all and import. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest extends AppTestBase {
	/**
	 * The first point of every track. Later points step north from it in latitude.
	 */
	static final double LAT = -33.8688;
	static final double LON = 151.2093;
	/**
	 * Epoch milliseconds of the first point. The tests expect it to print as 2025-12-06T05:46:40Z,
	 * which fixes the saved file names to SpeedProof_20251206-054640.
	 */
	static final long START = 1765000000000L;

	/** A track stored as the service stores it: hash-chained points 111 m apart a second apart, the first signed, then its summary. */
	static void track(int id, long start, float... speeds) throws Exception {
		Tracks tracks = new Tracks(app());
		String hash = "";
		for (int i = 0; i < speeds.length; i++) {
			TrackPoint tp = new TrackPoint();
			tp.track_id = id;
			tp.date = start + i * 1000L;
			tp.lat = LAT + i * 0.001;
			tp.lon = LON;
			tp.ele = 100 + i * 10;
			tp.speed = speeds[i];
			tp.acc = 5f;
			tp.compass = 360f;
			// Each hash covers the previous point's hash plus this point's hash string, starting
			// from the empty string. Changing any point therefore changes every hash after it.
			tp.hash = myService.convertToHex(myService.genSHA(hash + tp.getHashString()));
			hash = tp.hash;
			tracks.addTrackPoint(tp);
			// Only the first hash gets a signed timestamp, through the timestamps helper inherited
			// from AppTestBase.
			if (i == 0) {
				tracks.updateHash(tp.hash, timestamps.sign(tp.hash));
			}
		}
		// The summary is built after all points are stored, so its distance, time and speeds cover
		// the whole track.
		tracks.generateTrackMeta(id);
	}

	TrackLogActivity trackList() {
		SpeedProofActivity main = startApp();
		pick(main, "Tracks");
		return ScreensTest.opened(main, TrackLogActivity.class).get();
	}

	/**
	 * Counts the child rows of the list's table; the tests expect one row per track.
	 */
	static int rows(Activity list) {
		return ((TableLayout) list.findViewById(R.id.tableLayout1)).getChildCount();
	}

	/**
	 * Depth-first search for the first ListView under a view. The instanceof test in the loop
	 * condition stops the descent at views that are not groups, which then give null.
	 */
	static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps a track's row, then the item of its popup menu with this title. */
	static void popup(Activity list, int row, String title) {
		((TableLayout) list.findViewById(R.id.tableLayout1)).getChildAt(row).performClick();
		idle();
		// The popup menu's items are found as a ListView inside the content of the latest popup
		// window.
		ListView items = listIn(shadowOf(app()).getLatestPopupWindow().getContentView());
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// contentEquals compares against the CharSequence title, which need not be a String.
			if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reached only when no item matches, so a renamed or missing menu entry fails here by
		// name.
		throw new AssertionError("no popup item " + title);
	}

	/**
	 * Clicks the format and compression options in the latest dialog, then its OK button. Both ids
	 * must exist in that dialog, or findViewById gives null and the click throws.
	 */
	static void chooseFormat(int format, int compression) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(format).performClick();
		dialog.findViewById(compression).performClick();
		dialog.findViewById(R.id.ok_button).performClick();
		idle();
	}

	/**
	 * Reads a saved file as UTF-8 text, choosing the decompressor from the file name's ending. Any
	 * other ending (.gpx, .csv, .geojson, .kml) is read as it is.
	 */
	static String read(File file) throws Exception {
		String name = file.getName();
		InputStream in = new FileInputStream(file);
		if (name.endsWith(".bz2")) {
			in = new BZip2CompressorInputStream(in);
		} else if (name.endsWith(".gz")) {
			in = new GZIPInputStream(in);
		} else if (name.endsWith(".xz")) {
			in = new XZCompressorInputStream(in);
		} else if (name.endsWith(".kmz")) {
			// A KMZ is a zip archive whose first entry must be doc.kml; that entry's bytes are
			// what gets read.
			ZipInputStream zip = new ZipInputStream(in);
			assertEquals("doc.kml", zip.getNextEntry().getName());
			in = zip;
		}
		// Closing the outermost stream also closes the streams it wraps, down to the
		// FileInputStream.
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void listShowsOneRowATrackNewestFirst() throws Exception {
		track(1, START, 10f, 20f, 30f);
		// Track 2 starts one day (86400000 ms) later, so it is the newest and must be row 0, dated
		// 2025-12-07T05:46:40Z.
		track(2, START + 86400000L, 5f, 5f);
		// Unit 1 shows miles, as the expected texts show.
		common().SetIntPref("unit", 1);
		TrackLogActivity list = trackList();

		assertEquals(2, rows(list));
		View newest = ((TableLayout) list.findViewById(R.id.tableLayout1)).getChildAt(0);
		assertEquals("2025-12-07T05:46:40Z", ((TextView) newest.findViewById(R.id.dateText)).getText().toString());
		View first = ((TableLayout) list.findViewById(R.id.tableLayout1)).getChildAt(1);
		// Two 111 m steps make about 222 m, or 0.138 mi, shown rounded as 0.1mi. Three points a
		// second apart give 0:00:02.
		assertEquals("0.1mi", ((TextView) first.findViewById(R.id.totalText)).getText().toString());
		assertEquals("0:00:02", ((TextView) first.findViewById(R.id.tripTimeText)).getText().toString());
		// Speeds are stored in m/s, so the maximum of 30 m/s times 2.23694 gives 67.1 mi/h. The
		// average of 44.7 mi/h is 20 m/s, the mean of the three point speeds, not 222 m over 2 s.
		assertEquals("67.1mi/h", ((TextView) first.findViewById(R.id.maxText)).getText().toString());
		assertEquals("44.7mi/h", ((TextView) first.findViewById(R.id.avgText)).getText().toString());
	}

	@Test
	public void infoShowsTheTrack() throws Exception {
		track(1, START, 10f, 20f, 30f);
		TrackLogActivity list = trackList();
		popup(list, 0, "Info");
		// Peeked rather than taken, so the intent stays queued for ScreensTest.opened two lines
		// down.
		Intent intent = shadowOf(list).peekNextStartedActivity();
		assertEquals(1, intent.getIntExtra("track_id", 0));
		TrackInfoActivity info = ScreensTest.opened(list, TrackInfoActivity.class).get();

		View screen = info.getWindow().getDecorView();
		assertEquals(LAT + " " + LON, ScreensTest.text(screen, R.id.ll1));
		assertEquals("2025-12-06T05:46:40Z", ScreensTest.text(screen, R.id.ll1time));
		// The last point is two 0.001 degree steps north of the first and two seconds later.
		assertEquals((LAT + 0.002) + " " + LON, ScreensTest.text(screen, R.id.ll2));
		assertEquals("2025-12-06T05:46:42Z", ScreensTest.text(screen, R.id.ll2time));
		// Speeds of 10, 20 and 30 m/s are shown times 3.6: 36, 72 and 108.
		assertEquals("Minimum Speed: 36.0 km", ScreensTest.text(screen, R.id.min_speed));
		assertEquals("Average Speed: 72.0 km", ScreensTest.text(screen, R.id.avg_speed));
		assertEquals("Maximum Speed: 108.0 km", ScreensTest.text(screen, R.id.max_speed));
		assertEquals("Minimum Elevation: 100 m", ScreensTest.text(screen, R.id.min_ele));
		assertEquals("Maximum Elevation: 120 m", ScreensTest.text(screen, R.id.max_ele));
		assertEquals("Distance: 0.2 km 0:00:02", ScreensTest.text(screen, R.id.distance));
		assertEquals("3 points", ScreensTest.text(screen, R.id.points));
		LineChart speeds = info.findViewById(R.id.chart1);
		// The third speed entry holds 30 m/s as 108, so the chart plots converted speeds.
		assertEquals(108f, speeds.getData().getDataSets().get(0).getEntries().get(2).getY(), 0f);
		LineChart elevations = info.findViewById(R.id.chart2);
		assertEquals(3, elevations.getData().getDataSets().get(0).getEntries().size());
		assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
	}

	/** Saves track 1 in one format and returns the file the toast names. */
	static File save(Activity list, int format, int compression) {
		// The format dialog only appears after the Save item is picked, so chooseFormat must
		// follow popup.
		popup(list, 0, "Save");
		chooseFormat(format, compression);
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast's text doubles as the assertion message, so a failure shows what was saved
		// instead.
		assertTrue(toast, toast.startsWith("Saved track 1 as SpeedProof_20251206-054640."));
		// For a toast reading "Saved track 1 as SpeedProof_20251206-054640.gpx.bz2", the part
		// after the prefix gives Download/SpeedProof/SpeedProof_20251206-054640.gpx.bz2 under
		// external storage.
		return new File(Environment.getExternalStorageDirectory(), "Download/SpeedProof/" + toast.substring("Saved track 1 as ".length()));
	}

	@Test
	public void saveWritesEachFormatAndCompression() throws Exception {
		track(1, START, 10f, 20f, 30f);
		TrackLogActivity list = trackList();
		int[] compressions = {R.id.raw, R.id.bzip2, R.id.gzip, R.id.xz};
		// Indexed alongside compressions: raw adds no ending, and the others add .bz2, .gz and
		// .xz.
		String[] endings = {"", ".bz2", ".gz", ".xz"};
		String point = "<trkpt lat=\"" + LAT + "\" lon=\"" + LON + "\">";
		for (int c = 0; c < compressions.length; c++) {
			File gpx = save(list, R.id.gpx_option, compressions[c]);
			assertEquals("SpeedProof_20251206-054640.gpx" + endings[c], gpx.getName());
			// A full GPX point carries its elevation on the next line, indented four tabs.
			assertTrue(read(gpx).contains(point + "\n\t\t\t\t<ele>100</ele>"));
			// Full GPX keeps the signed timestamp of the first hash, while simple GPX must carry
			// no tamper element at all.
			assertTrue(read(gpx).contains("<tamper name=\"signedhash\">-----BEGIN SIGNED TIMESTAMP-----"));
			String simple = read(save(list, R.id.simple_gpx_option, compressions[c]));
			assertTrue(simple.contains(point) && !simple.contains("tamper"));
			// GeoJSON orders coordinates as longitude, latitude, elevation.
			assertTrue(read(save(list, R.id.geojson_option, compressions[c])).contains("[" + LON + "," + LAT + ",100.0]"));
			File wkt = save(list, R.id.wkt_option, compressions[c]);
			// The WKT export gets a .csv name. It holds a WKT header line, then the track as one
			// quoted MULTILINESTRING Z of lon lat ele triples.
			assertEquals("SpeedProof_20251206-054640.csv" + endings[c], wkt.getName());
			assertTrue(read(wkt).startsWith("WKT\n\"MULTILINESTRING Z ((" + LON + " " + LAT + " 100.0, "));
		}
		String coordinates = LON + "," + LAT + ",100.0\n";
		// The KML and KMZ variants are only checked uncompressed; read opens a KMZ through its
		// doc.kml entry.
		assertTrue(read(save(list, R.id.kml_option, R.id.raw)).contains("<name>Path</name>"));
		assertTrue(read(save(list, R.id.simple_kml_option, R.id.raw)).contains(coordinates));
		String kmz = read(save(list, R.id.kmz_option, R.id.raw));
		assertTrue(kmz.contains("<name>Path</name>") && kmz.contains(coordinates));
		assertTrue(read(save(list, R.id.simple_kmz_option, R.id.raw)).contains(coordinates));
	}

	@Test
	public void shareOffersTheFileThroughTheFileProvider() throws Exception {
		track(1, START, 10f, 20f, 30f);
		TrackLogActivity list = trackList();
		popup(list, 0, "Share");
		chooseFormat(R.id.geojson_option, R.id.gzip);

		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/json", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The content URI names the provider authority and the export path. The file itself sits
		// under export in the app's external cache, as the next lines check.
		assertEquals("content://com.welberel.android.speedproof2.provider/export/SpeedProof_20251206-054640.geojson.gz", uri.toString());
		File shared = new File(app().getExternalCacheDir(), "export/SpeedProof_20251206-054640.geojson.gz");
		assertTrue(read(shared).contains("MultiLineString"));
	}

	@Test
	public void deleteAndWipeAskFirst() throws Exception {
		// Three tracks 1000 s apart. Newest first puts track 1 in row 2.
		track(1, START, 10f, 20f);
		track(2, START + 1000000L, 10f, 20f);
		track(3, START + 2000000L, 10f, 20f);
		TrackLogActivity list = trackList();
		popup(list, 2, "Delete");
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app().getString(R.string.are_you_sure_delete_track, 1), shadowOf(ask).getMessage().toString());
		// Declining leaves all three tracks, which is checked before the second try.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, rows(list));
		popup(list, 2, "Delete");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, rows(list));
		// A deleted track gives null points rather than an empty list, and there is one summary
		// fewer.
		assertNull(new Tracks(app()).getTrackPoints(1));
		assertEquals(2, new Tracks(app()).getMetaPointsDB().size());
		assertEquals("Deleted track 1", ShadowToast.getTextOfLatestToast());

		pick(list, "Wipe All Tracks");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows(list));
		// After the wipe there are no summaries at all (again null, not empty), and the last track
		// id falls back to 0.
		assertNull(new Tracks(app()).getMetaPointsDB());
		assertEquals(0, new Tracks(app()).getLastTrackID());
	}

	@Test
	public void exportAllWritesEveryTrackWithProgress() throws Exception {
		// The first export runs with no tracks, so the progress dialog must still close when the
		// list is empty.
		TrackLogActivity list = trackList();
		pick(list, "Export All Tracks");
		chooseFormat(R.id.gpx_option, R.id.xz);
		// Waits up to 20 s for an empty task queued after the export. On an executor that runs
		// tasks in order, this means the export has ended; idle then runs what the export posted
		// to the main thread.
		list.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
		idle();
		assertFalse(list.progressDialog.isShowing());

		track(1, START, 10f, 20f);
		track(2, START + 1000000L, 10f, 20f);
		pick(list, "Export All Tracks");
		chooseFormat(R.id.gpx_option, R.id.xz);
		list.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
		idle();

		// total_items shows the number of tracks being exported.
		assertEquals("/ 2", list.total_items.getText().toString());
		assertFalse(list.progressDialog.isShowing());
		File dir = new File(Environment.getExternalStorageDirectory(), "Download/SpeedProof");
		assertTrue(read(new File(dir, "SpeedProof_20251206-054640.gpx.xz")).contains("<trkpt"));
		// Track 2 starts 1000000 ms (16 min 40 s) after 05:46:40, so its file is stamped 060320.
		assertTrue(read(new File(dir, "SpeedProof_20251206-060320.gpx.xz")).contains("<trkpt"));
	}

	/**
	 * Runs under a locale whose number formatting can use non-Latin digits. The GPX time must
	 * still use ASCII digits and a millisecond field.
	 */
	@Test
	@Config(qualifiers = "ar-rEG")
	public void savedGpxKeepsLatinDigitsInAnyLocale() throws Exception {
		track(1, START, 10f, 20f);
		popup(trackList(), 0, "Save");
		chooseFormat(R.id.gpx_option, R.id.raw);
		File gpx = new File(Environment.getExternalStorageDirectory(), "Download/SpeedProof/SpeedProof_20251206-054640.gpx");
		assertTrue(read(gpx).contains("<time>2025-12-06T05:46:40.000Z</time>"));
	}

	/**
	 * Picks Import Track, answers the file picker with the files as ClipData items, then waits for
	 * the import on the executor and idles the main thread. At least one file is needed, because
	 * the first one seeds the ClipData.
	 */
	static void importFiles(TrackLogActivity list, File... files) throws Exception {
		pick(list, "Import Track");
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
		for (int i = 1; i < files.length; i++) {
			clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
		}
		Intent picked = new Intent();
		picked.setClipData(clip);
		// Delivers the result to the request the list made, as the picker would.
		shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, picked);
		list.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
		idle();
	}

	@Test
	public void importReadsOwnGpxInEachCompressionAndPlainGpx() throws Exception {
		track(1, START, 10f, 20f, 30f);
		TrackLogActivity list = trackList();
		ArrayList<File> files = new ArrayList<>();
		for (int compression : new int[]{R.id.raw, R.id.bzip2, R.id.gzip, R.id.xz}) {
			files.add(save(list, R.id.gpx_option, compression));
		}
		// A plain GPX from another creator, without speeds, hashes or signatures. Its second and
		// third points share one time, 10.5 s after the first.
		File plain = new File(app().getCacheDir(), "other.gpx");
		try (FileOutputStream out = new FileOutputStream(plain)) {
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"Other\">\n<trk>\n<name>Walk</name>\n<trkseg>\n"
					+ "<trkpt lat=\"10.0\" lon=\"20.0\">\n<ele>5.0</ele>\n<time>2025-01-01T10:00:00Z</time>\n</trkpt>\n"
					+ "<trkpt lat=\"10.001\" lon=\"20.0\">\n<ele>6.0</ele>\n<time>2025-01-01T10:00:10.5Z</time>\n</trkpt>\n"
					+ "<trkpt lat=\"10.002\" lon=\"20.0\">\n<ele>6.0</ele>\n<time>2025-01-01T10:00:10.5Z</time>\n</trkpt>\n"
					+ "</trkseg>\n</trk>\n</gpx>\n").getBytes(StandardCharsets.UTF_8));
		}
		files.add(plain);
		importFiles(list, files.toArray(new File[0]));

		// The six rows are track 1, its four re-imports as tracks 2 to 5, and the walk as track 6.
		assertEquals(6, rows(list));
		ArrayList<TrackPoint> original = new Tracks(app()).getTrackPoints(1);
		for (int track = 2; track <= 5; track++) {
			ArrayList<TrackPoint> again = new Tracks(app()).getTrackPoints(track);
			assertEquals(original.size(), again.size());
			for (int i = 0; i < again.size(); i++) {
				// Importing its own GPX must bring back each point's hash, date, position, speed
				// and signed hash unchanged.
				assertEquals(original.get(i).hash, again.get(i).hash);
				assertEquals(original.get(i).date, again.get(i).date);
				assertEquals(original.get(i).lat, again.get(i).lat, 0);
				assertEquals(original.get(i).speed, again.get(i).speed, 0f);
				assertEquals(original.get(i).signed_hash, again.get(i).signed_hash);
			}
			// A trip of 2 matches the two seconds between the first and last point.
			assertEquals(2, new Tracks(app()).getMetaPoint(track).trip);
		}
		ArrayList<TrackPoint> walk = new Tracks(app()).getTrackPoints(6);
		assertEquals(3, walk.size());
		// The 10.5 s between the first two points is kept to the millisecond.
		assertEquals(10500, walk.get(1).date - walk.get(0).date);
		// Longitude is unchanged and latitude grows, so the bearing is due north, 0 degrees.
		assertEquals(0f, walk.get(1).bearing, 0.5f);
		// Speed is worked out from the points: about 110.6 m for 0.001 degrees of latitude near 10
		// degrees, over 10.5 s, gives 10.53 m/s.
		assertEquals(10.53f, walk.get(1).speed, 0.05f);
		// The third point has the same time as the second, a zero interval, and gets speed 0.
		assertEquals(0f, walk.get(2).speed, 0f);
		// The 10.5 s span is expected as a trip of 10.
		assertEquals(10, new Tracks(app()).getMetaPoint(6).trip);
	}

	@Test
	public void importOfAnotherKindOfFileSaysSo() throws Exception {
		// A text file that is not a track in any format the import reads.
		File other = new File(app().getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(other)) {
			out.write("just some notes".getBytes(StandardCharsets.UTF_8));
		}
		TrackLogActivity list = trackList();
		importFiles(list, other);
		assertEquals(app().getString(R.string.unable_to_process_file), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list));
	}

	/**
	 * Sets the unit, writes track 1 as KML and cuts out the description table, from the CDATA
	 * start up to but not including the table's end.
	 */
	private static String kmlDescription(int unit) {
		common().SetIntPref("unit", unit);
		String kml = common().OutputKML(1);
		return kml.substring(kml.indexOf("<![CDATA[<table>"), kml.indexOf("</table>]]>"));
	}

	@Test
	public void kmlDescriptionConvertsEachUnit() throws Exception {
		// 0.01 degrees of latitude apart, about 1109 m.
		Tracks tracks = new Tracks(app());
		// Written without hashes or a summary, because only the distance and the KML text are
		// checked.
		for (int i = 0; i < 3; i++) {
			TrackPoint tp = new TrackPoint();
			tp.track_id = 1;
			tp.date = START + i * 1000L;
			tp.lat = LAT + i * 0.005;
			tp.lon = LON;
			tp.speed = 10f * (i + 1);
			tracks.addTrackPoint(tp);
		}
		// Two 0.005 degree steps, 0.01 degrees of latitude in all, come to about 1109 m.
		double metres = tracks.getDistance(1);
		assertEquals(1109, metres, 5);

		String km = kmlDescription(0);
		// Distance is shown in km to one decimal: 1109 m gives round(11.09) / 10 = 1.1.
		assertTrue(km, km.contains("<b>Distance</b> " + Math.round(metres / 100.0) / 10F + " km "));
		assertTrue(km.contains("<b>Min Speed</b> 36.0 km/hr") && km.contains("<b>Max Speed</b> 108.0 km/hr"));
		String miles = kmlDescription(1);
		// 1109 m / 1609.344 is 0.69 mi, shown as 0.7. The average speed of 20 m/s is 44.7 mph.
		assertTrue(miles, miles.contains("<b>Distance</b> 0.7 mi ") && miles.contains("<b>Avg Speed</b> 44.7 mph"));
		String knots = kmlDescription(2);
		// For knots, 1109 m / 1852 is 0.6 nm, and 10, 20 and 30 m/s times 1.94384 give 19.4, 38.9
		// and 58.3.
		assertTrue(knots, knots.contains("<b>Distance</b> 0.6 nm ") && knots.contains("<b>Min Speed</b> 19.4 knots")
				&& knots.contains("<b>Avg Speed</b> 38.9 knots") && knots.contains("<b>Max Speed</b> 58.3 knots"));
		String si = kmlDescription(3);
		// Unit 3 keeps metres to one decimal and leaves m/s unchanged.
		assertTrue(si, si.contains("<b>Distance</b> " + Math.round(metres * 10.0) / 10F + " m ")
				&& si.contains("<b>Min Speed</b> 10.0 m/s") && si.contains("<b>Max Speed</b> 30.0 m/s"));
	}
}
