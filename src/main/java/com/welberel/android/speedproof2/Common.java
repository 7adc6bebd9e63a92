/*
 * A shared helper for an Android tracking app: it logs to standard output, keeps string and
 * integer settings in one private SharedPreferences file, and exports a stored track as GPX, KML,
 * KMZ, GeoJSON or WKT text. Each OutputX method loads the track's points by id through Tracks,
 * closes that handle, and builds the whole document in a StringBuilder. The matching writeX method
 * stores that text under a name built from the first point's UTC time, in either
 * Download/SpeedProof on external storage or an export folder in the app's external cache.
 * mediaScanner can then register the saved file. Instances need a Context for preferences, the
 * database and the cache folder, while the logging helpers are static.
 */
package com.welberel.android.speedproof2;

import android.location.Location;
import android.media.MediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

class Common
{

	/**
	 * Picks both the extra file suffix and the stream wrapper in writeGPX, writeGEOJSON and
	 * writeWKT; those methods test RAW, BZIP2 and GZIP explicitly and send every other value,
	 * including null, down the XZ branch.
	 */
	enum compression {
		RAW, BZIP2, GZIP, XZ
	}

	/**
	 * Name of the one preferences file used by every get and set helper; renaming it would leave
	 * previously saved settings unread.
	 */
	private final String PREFS_NAME = "SpeedProofPrefs";
	/**
	 * Supplies preferences, the Tracks database handle and the external cache directory, so every
	 * instance method depends on it.
	 */
	private final android.content.Context context;

	private final static boolean do_log = false;
	private final static boolean debug_on = true;

	private static boolean isOpen = false;
	private static FileOutputStream fos;

	/**
	 * Appears in log lines, the HTTP user agent and each GPX creator attribute; it keeps this
	 * placeholder if reading the build version throws.
	 */
	private String app_version = "0.0.0";


	Common(android.content.Context context)
	{
		this.context = context;

		try {
			// BuildConfig is generated by the Android build; the catch lets construction go on
			// with the default version if the read fails.
			app_version = BuildConfig.VERSION_NAME;
			LogMessage("app_version=" + app_version);
		} catch (Exception e) {
			LogMessage(e);
		}

		// A JVM-wide system property, so every later HttpURLConnection in the process sends this
		// User-Agent, not only ones made here; it must run after app_version is set or the
		// placeholder would be sent.
		System.setProperty("http.agent", "SpeedProof/"+getAppVersion());

		LogMessage("Common() is loaded.");
	}


	/**
	 * Shorthand that goes through the two-argument form.
	 */
	static void LogMessage(String text)
	{
		LogMessage(text, false);
	}

	static void LogMessage(String text, boolean console)
	{
		// Each line carries the app tag and the current epoch milliseconds so output from
		// different threads can be put in order.
		String message = "SpeedProof: ts="+System.currentTimeMillis()+", message='"+text+"'";

		try {
			System.out.println(message);
		} catch (Exception f) {
			// A failure while printing is handed to the exception logger instead of being rethrown
			// to the caller.
			LogMessage(f);
		}
	}

	static void LogMessage(Exception exception)
	{
		LogMessage(exception, false);
	}

	static void LogMessage(Exception exception, boolean console) {
		try {
			// Prints the trace to standard error; if that throws, the secondary exception's own
			// trace is printed instead.
			exception.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captures a full stack trace as text for places that need it as a string; the 4096-byte size
	 * only sets the first allocation and the buffer grows as needed.
	 */
	static String convert(Exception exception)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		java.io.PrintStream writer = new java.io.PrintStream(out);
		exception.printStackTrace(writer);
		return out.toString();
	}

	String getAppVersion() {
		return app_version;
	}

	void SetStringPref(String key, String value)
	{
		// Each call opens the same private preferences file by name, so all setters and getters
		// see one shared store.
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// apply() updates the in-memory values at once and writes to disk in the background, so an
		// immediate read sees the new value.
		editor.apply();
		LogMessage("SpeedProof: Updating '"+key+"'='"+value+"'");
		return;
	}

	// GetStringPref handles errors internally
	String GetStringPref(String key, String default_value)
	{
		// Starting from the default makes the caught path and the normal path agree when the key
		// is absent.
		String retval = default_value;
		android.content.SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		try {
			// If the key was stored with a non-string type, getString throws ClassCastException;
			// the catch turns that into the default.
			retval = settings.getString(key, default_value);
		} catch (Exception e) {
			LogMessage(e);
			return default_value;
		}
		LogMessage("SpeedProof: '"+key+"'='"+retval+"'");
		return retval;
	}

	void SetIntPref(String key, int value)
	{
		// Integers are stored as decimal text, so GetIntPref and GetStringPref read the same
		// entry; SetIntPref with 2 stores "2".
		SetStringPref(key, ""+value);
	}

	int GetIntPref(String key, int default_value)
	{
		// The default is passed as text, so a missing key yields its decimal form, which parses
		// back to the same number.
		String value = GetStringPref(key, ""+default_value);
		if (value == null)
			return default_value;
		// A stored value that is not a decimal integer, such as "abc" or "1.5", makes parseInt
		// throw NumberFormatException out of this method, since GetStringPref's catch only covers
		// the read.
		return Integer.parseInt(value);
	}


	/**
	 * Builds a GPX 1.1 document from the track's points in stored order; it returns null only when
	 * Tracks returns null, and an empty list gives a document with an empty trkseg.
	 */
	String OutputGPX(int id)
	{
		Tracks db = new Tracks(context);
		ArrayList<TrackPoint> points = db.getTrackPoints(id);
		// The handle is closed before any formatting, so the ArrayList returned must already hold
		// all points.
		db.close();

		if (points == null)
			return null;

		StringBuilder sb = new StringBuilder();
		try {

			sb.append("<?xml version='1.0' encoding='UTF-8' ?>\n");
			sb.append("<gpx version=\"1.1\" creator=\"SpeedProof/");
			sb.append(getAppVersion());
			sb.append(" - https://tracker.example\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:rmc=\"urn:net:trekbuddy:1.0:nmea:rmc\">\n");
			sb.append("\t<trk>\n");
			sb.append("\t\t<trkseg>\n");

			// UTC with millisecond precision and a literal Z; without setTimeZone the device's
			// local time would be formatted yet still labelled Z.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));

			TrackPoint tp;
			for (int i = 0; i < points.size(); i++) {

				tp = points.get(i);

				// Track points
				sb.append("\t\t\t<trkpt lat=\"");
				sb.append(tp.lat);
				sb.append("\" lon=\"");
				sb.append(tp.lon);
				sb.append("\">\n");

				sb.append("\t\t\t\t<ele>");
				// Elevation is rounded to the nearest whole number, so 12.6 becomes 13 and
				// sub-unit detail is dropped in this format.
				sb.append(Math.round(tp.ele));
				sb.append("</ele>\n");

				sb.append("\t\t\t\t<time>");
				sb.append(df.format(new Date(tp.date)));
				sb.append("</time>\n");

				sb.append("\t\t\t\t<hdop>");
				// The stored accuracy value goes into hdop as it is, with no conversion.
				sb.append(tp.acc);
				sb.append("</hdop>\n");

				// Course, second course and speed go under the rmc prefix declared on the root gpx
				// element, so that declaration must stay in step with these tags.
				sb.append("\t\t\t\t<extensions>\n");
				sb.append("\t\t\t\t\t<rmc:course>");
				sb.append(tp.bearing);
				sb.append("</rmc:course>\n");
				sb.append("\t\t\t\t\t<rmc:course2>");
				sb.append(tp.compass);
				sb.append("</rmc:course2>\n");
				sb.append("\t\t\t\t\t<rmc:speed>");
				sb.append(tp.speed);
				sb.append("</rmc:speed>\n");
				sb.append("\t\t\t\t</extensions>\n");

				sb.append("\t\t\t</trkpt>\n");  // /Track point

				// The hash block is written after the closing trkpt, as a sibling of the point
				// rather than inside it.
				sb.append("\t\t\t<extensions>\n");
				sb.append("\t\t\t\t<tamper name=\"hash\">");
				sb.append(tp.hash);
				sb.append("</tamper>\n");
				sb.append("\t\t\t</extensions>\n");
				// Only points with a non-empty signature get a second block that repeats the plain
				// hash as unsignedhash next to signedhash; null and the empty string are both
				// treated as unsigned.
				if (tp.signed_hash != null && !tp.signed_hash.equals("")) {
					sb.append("\t\t\t<extensions>\n\t\t\t\t<tamper name=\"unsignedhash\">");
					sb.append(tp.hash);
					sb.append("</tamper>\n");
					sb.append("\t\t\t\t<tamper name=\"signedhash\">");
					sb.append(tp.signed_hash);
					sb.append("</tamper>\n");
					sb.append("\t\t\t</extensions>\n");
				}
			}

			sb.append("\t\t</trkseg>\n");
			sb.append("\t</trk>\n");
			sb.append("</gpx>");
		} catch (Exception e) {
			// Any exception mid-build is logged and the text built so far is returned, so a caller
			// can get a truncated document rather than null.
			LogMessage(e);
		}
		return sb.toString();
	}


	/**
	 * Writes already-built GPX text, optionally compressed, and returns the file; it returns null
	 * when the cache folder can't be made or an old file can't be replaced, while an error during
	 * the write itself is logged and the file is still returned.
	 */
	File writeGPX(String gpxData, boolean cacheDir, long firstpoint, compression comp)
	{
		File gpxFile = null;
		// The name uses the first point's UTC time to the second, so two tracks starting in the
		// same second get the same name and the later export replaces the earlier.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));

		String fileName;
		java.util.Date date = new Date(firstpoint);

		// Suffix follows the compression choice: .gpx, .gpx.bz2, .gpx.gz, or .gpx.xz for XZ and
		// any other value.
		if (comp == compression.RAW)
			fileName = "SpeedProof_" + df.format(date)+".gpx";
		else if (comp == compression.BZIP2)
			fileName = "SpeedProof_" + df.format(date)+".gpx.bz2";
		else if (comp == compression.GZIP)
			fileName = "SpeedProof_" + df.format(date)+".gpx.gz";
		else
			fileName = "SpeedProof_" + df.format(date)+".gpx.xz";

		File dir;
		if (!cacheDir) {
			dir = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
			// mkdirs below returns false both when the folder already exists and when it truly
			// can't be made, so the method only logs and goes on; a real failure shows up later
			// when the file is created.
			dir = new File(dir, "SpeedProof");

			// Make sure the path directory exists.
			if (!dir.mkdirs())
				LogMessage("Can't make speedproof dir, does it already exist?");
		} else {
			// Set up the export directory in the cache
			dir = new File(context.getExternalCacheDir(), "export");
			// mkdir is tried only when the folder is missing, and unlike the Download branch a
			// failure here aborts with null; mkdir makes one level, so the cache directory itself
			// must already exist.
			if (!(dir.exists() || dir.mkdir())) {
				LogMessage("Failed to make export dir");
				return null;
			}
		}
		gpxFile = new File(dir, fileName);
		LogMessage("gpxFile == " + gpxFile.getAbsolutePath());

		try {

			// An existing file with the same name is removed first so createNewFile can succeed;
			// createNewFile returns false if the name still exists.
			if (gpxFile.exists() && !gpxFile.delete()) {
				LogMessage("Couldn't delete existing file");
				return null;
			}
			if (!gpxFile.createNewFile()) {
				LogMessage("Couldn't create a file");
				return null;
			}
			FileOutputStream fos;
			if (comp == compression.RAW) {
				fos = new FileOutputStream(gpxFile);
				// getBytes() uses the platform default charset, which on Android is UTF-8,
				// matching the encoding declared in the XML header.
				fos.write(gpxData.getBytes());
				fos.close();
			} else if (comp == compression.BZIP2) {
				fos = new FileOutputStream(gpxFile);
				BZip2CompressorOutputStream bzout = new BZip2CompressorOutputStream(fos);
				bzout.write(gpxData.getBytes());
				// Closing the compressor writes its trailer and also closes fos, so the later
				// fos.close() has nothing left to do; closing only fos would leave the archive
				// unfinished.
				bzout.close();
				fos.close();

			} else if (comp == compression.GZIP) {
				fos = new FileOutputStream(gpxFile);
				GZIPOutputStream gzout = new GZIPOutputStream(fos);
				gzout.write(gpxData.getBytes());
				gzout.close();
				fos.close();

			} else {
				fos = new FileOutputStream(gpxFile);
				XZCompressorOutputStream xzout = new XZCompressorOutputStream(fos);
				xzout.write(gpxData.getBytes());
				xzout.close();
				fos.close();
			}


		} catch (Exception e) {
			LogMessage(e);
		}
		return gpxFile;
	}

	/**
	 * Same GPX frame as OutputGPX, but each point carries only position, whole-number elevation
	 * and time, with no accuracy, course, speed or hash.
	 */
	String OutputSimpleGPX(int id)
	{
		Tracks db = new Tracks(context);
		ArrayList<TrackPoint> points = db.getTrackPoints(id);
		db.close();

		if (points == null)
			return null;

		StringBuilder sb = new StringBuilder();
		try {

			sb.append("<?xml version='1.0' encoding='UTF-8' ?>\n");
			sb.append("<gpx version=\"1.1\" creator=\"SpeedProof/");
			sb.append(getAppVersion());
			sb.append(" - https://tracker.example\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:rmc=\"urn:net:trekbuddy:1.0:nmea:rmc\">\n");
			sb.append("\t<trk>\n");
			sb.append("\t\t<trkseg>\n");

			// Times here stop at whole seconds, unlike the millisecond format in OutputGPX.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));

			TrackPoint tp;
			for (int i = 0; i < points.size(); i++) {

				tp = points.get(i);

				// Track points
				sb.append("\t\t\t<trkpt lat=\"");
				sb.append(tp.lat);
				sb.append("\" lon=\"");
				sb.append(tp.lon);
				sb.append("\">\n");

				sb.append("\t\t\t\t<ele>");
				sb.append(Math.round(tp.ele));
				sb.append("</ele>\n");

				sb.append("\t\t\t\t<time>");
				sb.append(df.format(new Date(tp.date)));
				sb.append("</time>\n");

				sb.append("\t\t\t</trkpt>\n");  // /Track point
			}

			sb.append("\t\t</trkseg>\n");
			sb.append("\t</trk>\n");
			sb.append("</gpx>");
		} catch (Exception e) {
			LogMessage(e);
		}
		return sb.toString();
	}

	/**
	 * Builds a minimal KML with an empty Points folder and one tessellated line through all
	 * points; the TimeSpan runs from the first point's time to the last's. There is no try here,
	 * so any exception reaches the caller.
	 */
	String OutputSimpleKML(int id)
	{
		Tracks db = new Tracks(context);
		ArrayList<TrackPoint> points = db.getTrackPoints(id);
		db.close();

		if (points == null)
			return null;

		StringBuilder sb = new StringBuilder();

		TrackPoint tp;

		sb.append("<?xml version='1.0' encoding='UTF-8' ?>\n");
		sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
		sb.append("  <Document>\n");
		sb.append("    <Folder>\n");
		sb.append("      <name>Points</name>\n");
		sb.append("      <open>1</open>\n");
		sb.append("    </Folder>\n");
		sb.append("    <Folder>\n");
		sb.append("      <name>Track 1</name>\n");
		sb.append("      <TimeSpan>\n");
		sb.append("        <begin>");

		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df1.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));

		// Formatted in UTC with the same literal Z pattern used across this class.
		sb.append(df1.format(new Date(points.get(0).date)));
		sb.append("</begin>\n");
		sb.append("        <end>");
		sb.append(df1.format(new Date(points.get(points.size()-1).date)));
		sb.append("</end>\n");
		sb.append("      </TimeSpan>\n");
		sb.append("      <open>0</open>\n");
		sb.append("      <Style>\n");
		sb.append("        <ListStyle>\n");
		sb.append("          <listItemType>checkHideChildren</listItemType>\n");
		sb.append("        </ListStyle>\n");
		sb.append("      </Style>\n");
		sb.append("      <Placemark>\n");
		sb.append("        <name>Track 1</name>\n");
		sb.append("        <LineString>\n");
		sb.append("          <tessellate>1</tessellate>\n");
		sb.append("          <coordinates>\n");

		for (int i = 0; i < points.size(); i++) {
			tp = points.get(i);
			// KML coordinates go longitude, latitude, altitude with one point per line; elevation
			// is written unrounded here.
			sb.append(tp.lon).append(",").append(tp.lat).append(",").append(tp.ele).append("\n");
		}
		sb.append("</coordinates>\n        </LineString>\n      </Placemark>\n");
		sb.append("    </Folder>\n  </Document>\n</kml>\n");

		return sb.toString();
	}


	/**
	 * Builds a fuller KML: a camera view over the track, icon and line styles, a summary table in
	 * the chosen units, one timestamped Placemark per point, and a Path line through them all. The
	 * unit preference is read first, then points and later the description come from two separate
	 * short-lived Tracks handles.
	 */
	String OutputKML(int id)
	{
		// Codes as handled below: 0 metric, 1 and 4 miles per hour, 2 knots, anything else metres
		// and metres per second; a missing preference means 0.
		int unit_system = GetIntPref("unit", 0);

		Tracks db = new Tracks(context);
		ArrayList<TrackPoint> points = db.getTrackPoints(id);
		db.close();

		if (points == null)
			return null;

		StringBuilder sb = new StringBuilder();

		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df1.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));

		try {

			sb.append("<?xml version='1.0' encoding='UTF-8' ?>\n");
			sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
			sb.append("  <Document>\n");
			// DateFormat.format accepts a Number as epoch milliseconds, so the raw date value can
			// be passed; the ISO pattern puts colons and a Z into this name.
			String kml_name = "SpeedProof_" + df1.format(points.get(0).date)+".kml";
			sb.append("    <name>").append(kml_name).append("</name>\n");

			// Uses the device locale for day and month names, so the Created snippet reads in the
			// user's language while other timestamps stay in the fixed ISO form.
			SimpleDateFormat df2 = new SimpleDateFormat("E MMM d HH:mm:ss yyyy 'GMT'", Locale.getDefault());
			df2.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));

			sb.append("    <snippet>Created ").append(df2.format(System.currentTimeMillis())).append("</snippet>\n");
			sb.append("    <LookAt>\n");
			sb.append("      <gx:TimeSpan>\n");
			sb.append("        <begin>");
			sb.append(df1.format(new Date(points.get(0).date)));
			sb.append("</begin>\n");
			sb.append("        <end>");
			sb.append(df1.format(new Date(points.get(points.size() - 1).date)));
			sb.append("</end>\n");
			sb.append("      </gx:TimeSpan>\n");
			sb.append("      <longitude>");
			// The camera aims at the plain average of the first and last coordinates, so
			// longitudes 10.0 and 10.2 give 10.1; this is the midpoint of the endpoints, not of
			// the whole track.
			sb.append((points.get(0).lon + points.get(points.size() - 1).lon) / 2.0);
			sb.append("</longitude>\n");
			sb.append("      <latitude>");
			sb.append((points.get(0).lat + points.get(points.size() - 1).lat) / 2.0);
			sb.append("</latitude>\n");

			// Location objects are built only to reach distanceTo; the provider string plays no
			// part in that.
			Location start = new Location("");
			start.setLatitude(points.get(0).lat);
			start.setLongitude(points.get(0).lon);
			Location end = new Location("");
			end.setLatitude(points.get(points.size() - 1).lat);
			end.setLongitude(points.get(points.size() - 1).lon);

			// Straight-line distance in metres between the first and last points becomes the
			// camera range, so a loop that ends where it began gets a range near 0.
			float dist = start.distanceTo(end);

			sb.append("      <range>");
			sb.append(dist);
			sb.append("</range>\n");
			sb.append("    </LookAt>\n");

			sb.append("    <Style id=\"track_n\">\n      <IconStyle>\n        <scale>.5</scale>\n        <Icon>\n          <href>https://earth.google.com/images/kml-icons/track-directional/track-none.png</href>\n        </Icon>\n      </IconStyle>\n      <LabelStyle>\n        <scale>0</scale>\n      </LabelStyle>\n    </Style>\n");
			sb.append("    <Style id=\"track_h\">\n      <IconStyle>\n        <scale>1.2</scale>\n        <Icon>\n          <href>https://earth.google.com/images/kml-icons/track-directional/track-none.png</href>\n        </Icon>\n      </IconStyle>\n    </Style>\n");
			sb.append("    <StyleMap id=\"track\">\n      <Pair>\n        <key>normal</key>\n        <styleUrl>#track_n</styleUrl>\n      </Pair>\n      <Pair>\n        <key>highlight</key>\n        <styleUrl>#track_h</styleUrl>\n      </Pair>\n    </StyleMap>\n");
			sb.append("    <Style id=\"waypoint_n\">\n      <IconStyle>\n        <Icon>\n          <href>https://maps.google.com/mapfiles/kml/pal4/icon61.png</href>\n        </Icon>\n      </IconStyle>\n    </Style>\n");
			sb.append("    <Style id=\"waypoint_h\">\n      <IconStyle>\n        <scale>1.2</scale>\n        <Icon>\n          <href>https://maps.google.com/mapfiles/kml/pal4/icon61.png</href>\n        </Icon>\n      </IconStyle>\n    </Style>\n");
			sb.append("    <StyleMap id=\"waypoint\">\n      <Pair>\n        <key>normal</key>\n        <styleUrl>#waypoint_n</styleUrl>\n      </Pair>\n      <Pair>\n        <key>highlight</key>\n        <styleUrl>#waypoint_h</styleUrl>\n      </Pair>\n    </StyleMap>\n");
			// KML reads colour hex as alpha first, then blue, green and red, unlike the usual web
			// order.
			sb.append("    <Style id=\"lineStyle\">\n      <LineStyle>\n        <color>99ffac59</color>\n        <width>6</width>\n      </LineStyle>\n    </Style>\n");
			sb.append("    <Folder>\n      <name>Tracks</name>\n      <Folder>\n        <name>Track1</name>\n        <snippet/>\n        <description>\n");
			TrackPoint tp;

			Tracks db1 = new Tracks(context);
			// A second, separate handle fetches the summary figures used only in the description
			// table.
			TrackDescription td = db1.getDescription(id);
			db1.close();

			if (unit_system == 0) {
				sb.append("<![CDATA[<table>\n");
				// Multiply, round, then divide by 10 keeps one decimal: 12345 m divided by 100 is
				// 123.45, rounds to 123, giving 12.3 km; 10 m/s times 36 is 360, giving 36.0
				// km/hr.
				sb.append("<tr><td><b>Distance</b> ").append(Math.round(td.distance / 100.0) / 10F).append(" km </td></tr>\n");
				sb.append("<tr><td><b>Min Alt</b> ").append(td.min_alt).append(" m </td></tr>\n");
				sb.append("<tr><td><b>Max Alt</b> ").append(td.max_alt).append(" m </td></tr>\n");
				sb.append("<tr><td><b>Min Speed</b> ").append(Math.round(td.min_speed * 36.0F) / 10F).append(" km/hr </td></tr>\n");
				sb.append("<tr><td><b>Avg Speed</b> ").append(Math.round(td.avg_speed * 36.0F) / 10F).append(" km/hr </td></tr>\n");
				sb.append("<tr><td><b>Max Speed</b> ").append(Math.round(td.max_speed * 36.0F) / 10F).append(" km/hr </td></tr>\n");
				sb.append("<tr><td><b>Start Time</b>").append(df1.format(points.get(0).date)).append("</td></tr>\n");
				sb.append("<tr><td><b>End Time</b>").append(df1.format(points.get(points.size() - 1).date)).append("</td></tr>\n");
				sb.append("</table>]]>\n");
				sb.append("</description>\n");
			} else if (unit_system == 1 || unit_system == 4) { //mph
				sb.append("<![CDATA[<table>\n");
				// 160.9344 m is a tenth of a mile, so 16093.44 m gives 100 and then 10.0 mi; 10
				// m/s times 22.37 is 223.7, rounds to 224, giving 22.4 mph; altitudes become whole
				// feet through the 3.28084 factor.
				sb.append("<tr><td><b>Distance</b> ").append(Math.round(td.distance / 160.9344) / 10F).append(" mi </td></tr>\n");
				sb.append("<tr><td><b>Min Alt</b> ").append(Math.round(td.min_alt * 3.28084)).append(" ft </td></tr>\n");
				sb.append("<tr><td><b>Max Alt</b> ").append(Math.round(td.max_alt * 3.28084)).append(" ft </td></tr>\n");
				sb.append("<tr><td><b>Min Speed</b> ").append(Math.round(td.min_speed * 22.37) / 10F).append(" mph </td></tr>\n");
				sb.append("<tr><td><b>Avg Speed</b> ").append(Math.round(td.avg_speed * 22.37) / 10F).append(" mph </td></tr>\n");
				sb.append("<tr><td><b>Max Speed</b> ").append(Math.round(td.max_speed * 22.37) / 10F).append(" mph </td></tr>\n");
				sb.append("<tr><td><b>Start Time</b>").append(df1.format(points.get(0).date)).append("</td></tr>\n");
				sb.append("<tr><td><b>End Time</b>").append(df1.format(points.get(points.size() - 1).date)).append("</td></tr>\n");
				sb.append("</table>]]>\n");
				sb.append("</description>\n");
			} else if (unit_system == 2) { //knots
				sb.append("<![CDATA[<table>\n");
				// 185.2 m is a tenth of a nautical mile, so 1852 m gives 10 and then 1.0 nm; 10
				// m/s times 19.44 is 194.4, rounds to 194, giving 19.4 knots.
				sb.append("<tr><td><b>Distance</b> ").append(Math.round(td.distance / 185.2) / 10F).append(" nm </td></tr>\n");
				sb.append("<tr><td><b>Min Alt</b> ").append(Math.round(td.min_alt * 3.28084)).append(" ft </td></tr>\n");
				sb.append("<tr><td><b>Max Alt</b> ").append(Math.round(td.max_alt * 3.28084)).append(" ft </td></tr>\n");
				sb.append("<tr><td><b>Min Speed</b> ").append(Math.round(td.min_speed * 19.44) / 10F).append(" knots </td></tr>\n");
				sb.append("<tr><td><b>Avg Speed</b> ").append(Math.round(td.avg_speed * 19.44) / 10F).append(" knots </td></tr>\n");
				sb.append("<tr><td><b>Max Speed</b> ").append(Math.round(td.max_speed * 19.44) / 10F).append(" knots </td></tr>\n");
				sb.append("<tr><td><b>Start Time</b>").append(df1.format(points.get(0).date)).append("</td></tr>\n");
				sb.append("<tr><td><b>End Time</b>").append(df1.format(points.get(points.size() - 1).date)).append("</td></tr>\n");
				sb.append("</table>]]>\n");
				sb.append("</description>\n");
			} else {
				// Catch-all branch, code 3 included: distance stays in metres to one decimal, so
				// 1234.56 becomes 12345.6, rounds to 12346, giving 1234.6 m, and speeds stay in
				// m/s.
				sb.append("<![CDATA[<table>\n");
				sb.append("<tr><td><b>Distance</b> ").append(Math.round(td.distance * 10.0) / 10F).append(" m </td></tr>\n");
				sb.append("<tr><td><b>Min Alt</b> ").append(td.min_alt).append(" m </td></tr>\n");
				sb.append("<tr><td><b>Max Alt</b> ").append(td.max_alt).append(" m </td></tr>\n");
				sb.append("<tr><td><b>Min Speed</b> ").append(Math.round(td.min_speed * 10.0) / 10F).append(" m/s </td></tr>\n");
				sb.append("<tr><td><b>Avg Speed</b> ").append(Math.round(td.avg_speed * 10.0) / 10F).append(" m/s </td></tr>\n");
				sb.append("<tr><td><b>Max Speed</b> ").append(Math.round(td.max_speed * 10.0) / 10F).append(" m/s</td></tr>\n");
				sb.append("<tr><td><b>Start Time</b>").append(df1.format(points.get(0).date)).append("</td></tr>\n");
				sb.append("<tr><td><b>End Time</b>").append(df1.format(points.get(points.size() - 1).date)).append("</td></tr>\n");
				sb.append("</table>]]>\n");
				sb.append("</description>\n");
			}
			sb.append("        <TimeSpan>\n          <begin>");
			sb.append(df1.format(points.get(0).date));
			sb.append("</begin>\n");
			sb.append("          <end>");
			sb.append(df1.format(points.get(points.size() - 1).date));
			sb.append("</end>\n");
			sb.append("        </TimeSpan>\n");
			sb.append("        <Folder>\n");
			sb.append("          <name>Points</name>\n");
			// Placemark names are the zero-based index, so the first point is named 0.
			for (int i = 0; i < points.size(); i++) {
				tp = points.get(i);

				sb.append("          <Placemark>\n            <name>");
				sb.append(i);
				sb.append("</name>\n");
				sb.append("            <snippet/>\n");
				sb.append("            <description><![CDATA[\n");
				sb.append("<table>\n");
				sb.append("<tr><td>Longitude: ");
				sb.append(tp.lon);
				sb.append(" </td></tr>\n");
				sb.append("<tr><td>Latitude: ");
				sb.append(tp.lat);
				sb.append(" </td></tr>\n");

				// Altitude uses a different split from the speed below: codes 0 and 3 show metres
				// and every other code feet, so 100 m times 32.8084 is 3280.84, rounds to 3281,
				// giving 328.1 ft.
				if (unit_system == 0 || unit_system == 3) { //metres
					sb.append("<tr><td>Altitude: ");
					sb.append(Math.round(tp.ele * 10D)/10D);
					sb.append(" m </td></tr>\n");
				} else {
					sb.append("<tr><td>Altitude: ");
					sb.append(Math.round(tp.ele * 32.8084) / 10D);
					sb.append(" ft </td></tr>\n");
				}
				// Same factors as the summary table, applied to one point's speed with one
				// decimal.
				if (unit_system == 0) { //metric
					sb.append("<tr><td>Speed: ");
					sb.append(Math.round(tp.speed * 36D) / 10D);
					sb.append(" km/hr </td></tr>\n");
				} else if (unit_system == 1 || unit_system == 4) { //mph
					sb.append("<tr><td>Speed: ");
					sb.append(Math.round(tp.speed * 22.37D) / 10D);
					sb.append(" mph </td></tr>\n");
				} else if (unit_system == 2) { //knots
					sb.append("<tr><td>Speed: ");
					sb.append(Math.round(tp.speed * 19.44D) / 10D);
					sb.append(" knots </td></tr>\n");
				} else { // m/s
					sb.append("<tr><td>Speed: ");
					sb.append(Math.round(tp.speed * 10D) / 10D);
					sb.append(" m/s </td></tr>\n");
				}

				sb.append("<tr><td>Heading: ");
				sb.append(tp.bearing);
				sb.append(" </td></tr>\n");
				sb.append("<tr><td>Time: ");
				sb.append(df1.format(tp.date));
				sb.append(" </td></tr>\n");
				sb.append("</table>\n");
				sb.append("]]></description>\n");
				sb.append("            <LookAt>\n");
				sb.append("              <longitude>");
				sb.append(tp.lon);
				sb.append("</longitude>\n");
				sb.append("              <latitude>");
				sb.append(tp.lat);
				sb.append("</latitude>\n");
				// A fixed tilt of 66 gives each point's view an angle instead of looking straight
				// down.
				sb.append("              <tilt>66</tilt>\n");
				sb.append("            </LookAt>\n");

				sb.append("            <TimeStamp>\n");
				sb.append("              <when>");
				sb.append(df1.format(tp.date));
				sb.append("</when>\n");
				sb.append("            </TimeStamp>\n");

				// Points use the track StyleMap, which switches to the larger highlight icon when
				// a point is highlighted.
				sb.append("            <styleUrl>#track</styleUrl>\n");
				sb.append("            <Point>\n");
				sb.append("              <coordinates>");
				sb.append(tp.lon);
				sb.append(",");
				sb.append(tp.lat);
				sb.append(",");
				sb.append(tp.ele);
				sb.append("</coordinates>\n");
				sb.append("            </Point>\n");
				sb.append("          </Placemark>\n");
			}
			// Closes the Points folder, then draws the whole track once more as a single line in
			// lineStyle.
			sb.append("        </Folder>\n        <Placemark>\n          <name>Path</name>\n          <styleUrl>#lineStyle</styleUrl>\n          <LineString>\n            <tessellate>1</tessellate>\n            <coordinates>\n");
			for (int i = 0; i < points.size(); i++) {
				tp = points.get(i);
				sb.append(tp.lon).append(",").append(tp.lat).append(",").append(tp.ele).append("\n");
			}

			sb.append("</coordinates>\n");
			sb.append("          </LineString>\n");
			sb.append("        </Placemark>\n");
			sb.append("      </Folder>\n");
			sb.append("    </Folder>\n");
			sb.append("  </Document>\n");
			sb.append("</kml>");

		} catch (Exception e) {
			// As in OutputGPX, an exception is logged and the partial text returned.
			LogMessage(e);
		}

		return sb.toString();
	}


	/**
	 * Same folder, naming and null rules as writeGPX, but always uncompressed with a .kml suffix.
	 */
	File writeKML(String kmlData, boolean cacheDir, long firstpoint)
	{
		File kmlFile = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));

		String fileName = "SpeedProof_" + df.format(new java.util.Date(firstpoint))+".kml";

		File dir;
		if (!cacheDir) {
			dir = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
			dir = new File(dir, "SpeedProof");

			// Make sure the path directory exists.
			if (!dir.mkdirs())
				LogMessage("Can't make speedproof dir, does it already exist?");
		} else {
			// Set up the export directory in the cache
			dir = new File(context.getExternalCacheDir(), "export");
			if (!(dir.exists() || dir.mkdir())) {
				LogMessage("Failed to make export dir");
				return null;
			}
		}
		kmlFile = new File(dir, fileName);

		LogMessage("kmlFile == " + kmlFile.getAbsolutePath());

		try {
			if (kmlFile.exists() && !kmlFile.delete()) {
				LogMessage("Couldn't delete existing file");
				return null;
			}
			if (!kmlFile.createNewFile()) {
				LogMessage("Couldn't create a file");
				return null;
			}

			FileOutputStream fos = new FileOutputStream(kmlFile);

			// Encoded with the platform default charset, UTF-8 on Android, to match the XML
			// header.
			fos.write(kmlData.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			LogMessage(e);
		}
		return kmlFile;
	}


	/**
	 * A KMZ here is a zip holding the KML as doc.kml; unlike the other writers it skips the
	 * delete-and-create step, and opening FileOutputStream truncates any existing file. Folder
	 * creation also sits inside the try.
	 */
	File writeKMZ(String kmlData, boolean cacheDir, long firstpoint)
	{
		File kmzFile = null;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
			df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));

			String fileName = "SpeedProof_" + df.format(new java.util.Date(firstpoint))+".kmz";

			File dir;
			if (!cacheDir) {
				dir = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
				dir = new File(dir, "SpeedProof");

				// Make sure the path directory exists.
				if (!dir.mkdirs())
					LogMessage("Can't make speedproof dir, does it already exist?");
			} else {
				// Set up the export directory in the cache
				dir = new File(context.getExternalCacheDir(), "export");
				if (!(dir.exists() || dir.mkdir())) {
					LogMessage("Failed to make export dir");
					return null;
				}
			}
			kmzFile = new File(dir, fileName);

			LogMessage("kmlFile == " + kmzFile.getAbsolutePath());

			FileOutputStream fos = new FileOutputStream(kmzFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			zos.setLevel(Deflater.BEST_COMPRESSION);

			// doc.kml is the usual name KMZ readers look for as the main document.
			ZipEntry docEntry = new ZipEntry("doc.kml");
			zos.putNextEntry(docEntry);
			zos.write(kmlData.getBytes());
			zos.closeEntry();

			// Closing zos writes the zip's central directory and closes fos, so it must come
			// first; the flush and close on fos after it do nothing more.
			zos.close();
			fos.flush();
			fos.close();

		} catch (Exception e) {
			LogMessage(e);
		}
		return kmzFile;
	}

	/**
	 * Emits a FeatureCollection with one Feature whose MultiLineString holds a single line of
	 * [longitude, latitude, elevation] triples; an empty list gives coordinates [[]].
	 */
	String OutputGEOJSON(int id)
	{
		Tracks db = new Tracks(context);
		ArrayList<TrackPoint> points = db.getTrackPoints(id);
		db.close();

		if (points == null)
			return null;

		StringBuilder sb = new StringBuilder();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));
		try {

			sb.append("{\"type\":\"FeatureCollection\", \"features\":[\n");
			sb.append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":[[");

			TrackPoint tp;
			for (int i = 0; i < points.size(); i++) {

				tp = points.get(i);

				// Track points
				sb.append("[")
					.append(tp.lon)
					.append(",")
					.append(tp.lat)
					.append(",")
					.append(tp.ele)
					.append("]");

				// A comma goes only between entries, since JSON allows no trailing comma.
				if (i < points.size()-1)
					sb.append(",");
			}
			sb.append("]]},\"properties\":{}}\n");
			sb.append("]}");

		} catch (Exception e) {
			LogMessage(e);
		}
		return sb.toString();
	}


	/**
	 * Same folder, naming, compression and null rules as writeGPX, with .geojson as the base
	 * suffix.
	 */
	File writeGEOJSON(String geojsonData, boolean cacheDir, long firstpoint, compression comp)
	{
		File geojsonFile = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));
		String fileName;
		java.util.Date date = new Date(firstpoint);

		if (comp == compression.RAW)
			fileName = "SpeedProof_" + df.format(date)+".geojson";

		else if (comp == compression.BZIP2)
			fileName = "SpeedProof_" + df.format(date)+".geojson.bz2";

		else if (comp == compression.GZIP)
			fileName = "SpeedProof_" + df.format(date)+".geojson.gz";

		else
			fileName = "SpeedProof_" + df.format(date)+".geojson.xz";

		File dir;
		if (!cacheDir) {
			dir = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
			dir = new File(dir, "SpeedProof");

			// Make sure the path directory exists.
			if (!dir.mkdirs())
				LogMessage("Can't make speedproof dir, does it already exist?");
		} else {
			// Set up the export directory in the cache
			dir = new File(context.getExternalCacheDir(), "export");
			if (!(dir.exists() || dir.mkdir())) {
				LogMessage("Failed to make export dir");
				return null;
			}
		}
		geojsonFile = new File(dir, fileName);
		LogMessage("geojsonFile == " + geojsonFile.getAbsolutePath());

		try {

			if (geojsonFile.exists() && !geojsonFile.delete()) {
				LogMessage("Couldn't delete existing file");
				return null;
			}
			if (!geojsonFile.createNewFile()) {
				LogMessage("Couldn't create a file");
				return null;
			}
			FileOutputStream fos;

			if (comp == compression.RAW) {
				fos = new FileOutputStream(geojsonFile);
				fos.write(geojsonData.getBytes());
				fos.close();
			} else if (comp == compression.BZIP2) {
				fos = new FileOutputStream(geojsonFile);
				BZip2CompressorOutputStream bzout = new BZip2CompressorOutputStream(fos);
				bzout.write(geojsonData.getBytes());
				bzout.close();
				fos.close();

			} else if (comp == compression.GZIP) {
				fos = new FileOutputStream(geojsonFile);
				GZIPOutputStream gzout = new GZIPOutputStream(fos);
				gzout.write(geojsonData.getBytes());
				gzout.close();
				fos.close();

			} else {
				fos = new FileOutputStream(geojsonFile);
				XZCompressorOutputStream xzout = new XZCompressorOutputStream(fos);
				xzout.write(geojsonData.getBytes());
				xzout.close();
				fos.close();
			}


		} catch (Exception e) {
			LogMessage(e);
		}
		return geojsonFile;
	}

	// "MULTILINESTRING (( 30 10, 10 30 ), ( 40 40, 30 30, 40 20, 30 10 ), (10 10, 20 20, 10 40))"
	String OutputWKT(int id)
	{
		// Produces a two-line CSV: the header cell WKT, then one double-quoted MULTILINESTRING Z
		// with a single line of space-separated longitude, latitude and elevation, so that the
		// commas between points stay inside one CSV cell.
		Tracks db = new Tracks(context);
		ArrayList<TrackPoint> points = db.getTrackPoints(id);
		db.close();

		if (points == null)
			return null;

		StringBuilder sb = new StringBuilder();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));
		try {

			sb.append("WKT\n");
			sb.append("\"MULTILINESTRING Z ((");

			TrackPoint tp;
			for (int i = 0; i < points.size(); i++) {

				tp = points.get(i);
				// Track points
				sb.append(tp.lon)
					.append(" ")
					.append(tp.lat)
					.append(" ")
					.append(tp.ele);

				// The separator goes only between points, so an empty list gives MULTILINESTRING Z
				// (()).
				if (i < points.size()-1)
					sb.append(", ");
			}
			sb.append("))\"");

		} catch (Exception e) {
			LogMessage(e);
		}
		return sb.toString();
	}


	/**
	 * Named .csv because OutputWKT's text is a one-column CSV; suffix and compression otherwise
	 * follow the same rules as writeGPX.
	 */
	File writeWKT(String wktData, boolean cacheDir, long firstpoint, compression comp)
	{
		File wktFile = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		df.setTimeZone(java.util.TimeZone.getTimeZone("Etc/UTC"));
		String fileName;
		java.util.Date date = new Date(firstpoint);

		if (comp == compression.RAW)
			fileName = "SpeedProof_" + df.format(date)+".csv";

		else if (comp == compression.BZIP2)
			fileName = "SpeedProof_" + df.format(date)+".csv.bz2";

		else if (comp == compression.GZIP)
			fileName = "SpeedProof_" + df.format(date)+".csv.gz";

		else
			fileName = "SpeedProof_" + df.format(date)+".csv.xz";

		File dir;
		if (!cacheDir) {
			dir = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
			dir = new File(dir, "SpeedProof");

			// Make sure the path directory exists.
			if (!dir.mkdirs())
				LogMessage("Can't make speedproof dir, does it already exist?");
		} else {
			// Set up the export directory in the cache
			dir = new File(context.getExternalCacheDir(), "export");
			if (!(dir.exists() || dir.mkdir())) {
				LogMessage("Failed to make export dir");
				return null;
			}
		}
		wktFile = new File(dir, fileName);
		LogMessage("wktFile == " + wktFile.getAbsolutePath());

		try {

			if (wktFile.exists() && !wktFile.delete()) {
				LogMessage("Couldn't delete existing file");
				return null;
			}
			if (!wktFile.createNewFile()) {
				LogMessage("Couldn't create a file");
				return null;
			}
			FileOutputStream fos;

			if (comp == compression.RAW) {
				fos = new FileOutputStream(wktFile);
				fos.write(wktData.getBytes());
				fos.close();
			} else if (comp == compression.BZIP2) {
				fos = new FileOutputStream(wktFile);
				BZip2CompressorOutputStream bzout = new BZip2CompressorOutputStream(fos);
				bzout.write(wktData.getBytes());
				bzout.close();
				fos.close();

			} else if (comp == compression.GZIP) {
				fos = new FileOutputStream(wktFile);
				GZIPOutputStream gzout = new GZIPOutputStream(fos);
				gzout.write(wktData.getBytes());
				gzout.close();
				fos.close();

			} else {
				fos = new FileOutputStream(wktFile);
				XZCompressorOutputStream xzout = new XZCompressorOutputStream(fos);
				xzout.write(wktData.getBytes());
				xzout.close();
				fos.close();
			}


		} catch (Exception e) {
			LogMessage(e);
		}
		return wktFile;
	}


	/**
	 * Asks the system media scanner to index an exported file; a null file, which the write
	 * methods can return, is ignored.
	 */
	void mediaScanner(File file)
	{
		String[] paths;
		if (file == null)
			return;

		paths = new String[1];
		paths[0] = file.getAbsolutePath();
		// A null MIME type lets the scanner infer the type from the extension; the callback runs
		// later and only logs the scanned path and the resulting content URI.
		MediaScannerConnection.scanFile(context, paths, null, (s, uri) -> {
			LogMessage("@@@@ Scanned "+s+":");
			LogMessage("@@@@ -> uri="+uri);
		});
	}
}
