/*
 * Opens each secondary screen the way a user does and checks what it shows, stores and writes. A
 * menu item is picked, the intent that pick started is read back, and the named activity is built
 * from that intent. Data is seeded directly through DatabaseHandler: fuel entries at fixed
 * coordinates and one daily record dated the day before. Results are read from table rows,
 * preferences, toasts and the pipe-separated files that export writes under the SpeedProof folder
 * in external storage. Each test sets the unit preference before it builds the activity whose
 * figures it checks.
 */
package com.welberel.android.speedproof2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Jobs 9 to 15: settings, daily statistics, the fuel log, adding fuel, exports and help links. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {
	/**
	 * The yyyyMMdd digits of the moment 24 hours ago, parsed to an int to match DailyRecord.date.
	 * It is computed once, when the class loads.
	 */
	static final int YESTERDAY = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
			.format(new Date(System.currentTimeMillis() - 86400000L)));

	/** The activity that the last start asked for, created from that intent. */
	static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
		// Taking the next started activity also removes it from the shadow's queue, so each pick
		// is matched against its own intent. Building from that intent keeps any extras the caller
		// added.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static View row(Activity activity, int table, int index) {
		return ((TableLayout) activity.findViewById(table)).getChildAt(index);
	}

	static int rows(Activity activity, int table) {
		return ((TableLayout) activity.findViewById(table)).getChildCount();
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> exported(String ending) throws Exception {
		// Exactly one file with the given ending must exist. fuelExport therefore deletes each
		// export before the next one.
		File[] files = new File(Environment.getExternalStorageDirectory(), "SpeedProof").listFiles((d, n) -> n.endsWith(ending));
		assertEquals(1, files.length);
		return Files.readAllLines(files[0].toPath());
	}

	static FL fuel(String when, String type, int fillup, float cpl, float litres, float odo) {
		FL fl = new FL();
		fl.when = when;
		fl.fueltype = type;
		fl.fillup = fillup;
		fl.cpl = cpl;
		fl.litres = litres;
		fl.odo = odo;
		// All seeded entries share these coordinates, which the fuel export test expects in its
		// latitude and longitude columns.
		fl.lat = -33.8688;
		fl.lon = 151.2093;
		new DatabaseHandler(app()).addLog(fl);
		return fl;
	}

	static void yesterday() {
		DailyRecord dr = new DailyRecord();
		dr.date = YESTERDAY;
		// In miles per hour these figures come out as: max 20 m/s × 2.23694 = 44.7; distance
		// 16093.4 m / 1609.34 = 10.0; time 3725 s = 1:02:05; average 20 over 2 samples = 10 m/s =
		// 22.4.
		dr.max_speed = 20f;
		dr.day_trip = 16093.4f;
		dr.trip_time = 3725;
		dr.avg_speed = 20f;
		dr.avg_time = 2;
		new DatabaseHandler(app()).addDaily(dr);
	}

	@Test
	public void settingsSaveAndCancel() {
		common().SetIntPref("unit", 2);
		SpeedProofActivity main = startApp();
		// Unit 2 is shown as the knots button. Imperial saves as 1, and a later cancel must leave
		// that 1 stored.
		pick(main, "Settings");
		SettingsActivity settings = opened(main, SettingsActivity.class).get();
		assertTrue(((RadioButton) settings.findViewById(R.id.knots)).isChecked());
		settings.findViewById(R.id.imperial).performClick();
		settings.findViewById(R.id.saveButton).performClick();
		assertEquals(1, common().GetIntPref("unit", -1));
		assertTrue(settings.isFinishing());

		// Built without an intent, the screen reads its state only from the stored preference.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((RadioButton) settings.findViewById(R.id.imperial)).isChecked());
		settings.findViewById(R.id.uk_imperial).performClick();
		settings.findViewById(R.id.cancelButton).performClick();
		assertEquals(1, common().GetIntPref("unit", -1));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void dailyStatisticsShowTodayLiveThenEarlierDays() {
		common().SetIntPref("unit", 1);
		yesterday();
		SpeedProofActivity main = startApp();
		// The drive logs fixes at 10 and 14 m/s. For today that gives a max of 14 × 2.23694 = 31.3
		// mi/h, an average of 12 m/s = 26.8 mi/h and two seconds of trip time.
		ServiceTest.drive();
		pick(main, "Today's Stats");
		DailyActivity daily = opened(main, DailyActivity.class).get();

		// Today's row comes first, from the running service, and the seeded earlier day follows
		// it.
		assertEquals(2, rows(daily, R.id.tableLayout));
		View today = row(daily, R.id.tableLayout, 0);
		String date = String.valueOf(serviceController.get().dr.date);
		assertEquals(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6), text(today, R.id.dateText));
		assertEquals("31.3mi/h", text(today, R.id.maxText));
		assertEquals("26.8mi/h", text(today, R.id.avgText));
		assertEquals("0:00:02", text(today, R.id.tripTimeText));
		View before = row(daily, R.id.tableLayout, 1);
		assertEquals("10.0mi", text(before, R.id.totalText));
		assertEquals("1:02:05", text(before, R.id.tripTimeText));
		assertEquals("44.7mi/h", text(before, R.id.maxText));
		assertEquals("22.4mi/h", text(before, R.id.avgText));
	}

	@Test
	public void dailyExportWritesOneRowADay() throws Exception {
		common().SetIntPref("unit", 1);
		yesterday();
		startApp();
		DailyActivity daily = Robolectric.buildActivity(DailyActivity.class).setup().get();
		pick(daily, "Export");
		confirm();

		List<String> lines = exported(".dr");
		assertEquals("Date|Unit|Maximum Speed|Distance|Time|Average Speed", lines.get(0));
		// Header, then today's row, then the seeded day, so the day before is on the third line.
		assertEquals(3, lines.size());
		assertEquals(YESTERDAY + "|1|44.7|10.0|1:02:05|22.4", lines.get(2));
	}

	@Test
	public void dailyExportWithNothingStoredSaysSo() {
		DailyActivity daily = Robolectric.buildActivity(DailyActivity.class).setup().get();
		pick(daily, "Export");
		confirm();
		// No service and no stored days, so the export only shows its toast.
		assertEquals("There is no daily statistics to export to CSV", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fuelLogShowsTheLatest30() {
		// Thirty-one entries with the odometer at 1000 × day. Only the newest 30 are listed,
		// newest first, so row 29 is day 02 and day 01 is dropped.
		for (int day = 1; day <= 31; day++) {
			fuel(String.format(Locale.ROOT, "2026-10-%02d 08:00:00", day), "Diesel", 1, 150f, 40f, 1000f * day);
		}
		SpeedProofActivity main = startApp();
		pick(main, "Fuel Log");
		FuelLogActivity log = opened(main, FuelLogActivity.class).get();
		assertEquals(30, rows(log, R.id.tableLayout1));
		View newest = row(log, R.id.tableLayout1, 0);
		assertEquals("2026-10-31", text(newest, R.id.dateText));
		assertEquals("Diesel", text(newest, R.id.fuelText));
		assertEquals("150.0¢", text(newest, R.id.cplText));
		assertEquals("40.00L", text(newest, R.id.litresText));
		// The total is 150 cents × 40 litres / 100 = $60.00.
		assertEquals("$60.00", text(newest, R.id.totalText));
		assertEquals("2026-10-02", text(row(log, R.id.tableLayout1, 29), R.id.dateText));

		common().SetIntPref("unit", 1);
		newest = row(Robolectric.buildActivity(FuelLogActivity.class).setup().get(), R.id.tableLayout1, 0);
		// In US units, 150 cents per litre × 3.78541 = 567.8 cents per gallon, shown as $5.678.
		// Then 40 L / 3.78541 = 10.57 gallons, and the total stays $60.00.
		assertEquals("$5.678", text(newest, R.id.cplText));
		assertEquals("10.57US Gal", text(newest, R.id.litresText));
		assertEquals("$60.00", text(newest, R.id.totalText));
	}

	static void enter(Activity activity, String cpl, String litres, String odo) {
		((TextView) activity.findViewById(R.id.cplText)).setText(cpl);
		((TextView) activity.findViewById(R.id.litresText)).setText(litres);
		((TextView) activity.findViewById(R.id.odoText)).setText(odo);
	}

	static void save(Activity activity, int toast) {
		activity.findViewById(R.id.saveButton).performClick();
		assertEquals(app().getString(toast), ShadowToast.getTextOfLatestToast());
		// The count stays at the one seeded entry, which proves the rejected form stored nothing.
		assertEquals(1, new DatabaseHandler(app()).getFuelLogs().size());
	}

	@Test
	public void addFuelValidatesThenStoresTheEntry() {
		// The seeded entry supplies the Diesel default. Its stored fillup of 0 belongs with the
		// spinner's position 1, as the save below shows the other way round: position 0 is stored
		// as 1.
		fuel("2026-10-01 08:00:00", "Diesel", 0, 150f, 40f, 12345.6f);
		SpeedProofActivity main = startApp();
		myService service = serviceController.get();
		ServiceTest.drive();
		pick(main, "Fuel Log");
		ActivityController<FuelLogActivity> log = opened(main, FuelLogActivity.class);
		pick(log.get(), "Add");
		AddFuel add = opened(log.get(), AddFuel.class).get();

		assertEquals("Diesel", ((Spinner) add.findViewById(R.id.fuelType)).getSelectedItem());
		assertEquals(1, ((Spinner) add.findViewById(R.id.fillup)).getSelectedItemPosition());
		assertEquals("12345.6", text(add.getWindow().getDecorView(), R.id.odoText));

		((TextView) add.findViewById(R.id.dateText)).setText("2026-12-01");
		// A date without a time part is rejected; Now then writes a full date and time.
		save(add, R.string.invalid_date_or_time);
		add.findViewById(R.id.nowButton).performClick();
		assertTrue(text(add.getWindow().getDecorView(), R.id.dateText).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		// Fields are checked in the order cost, litres, odometer. An empty field and a lone "."
		// each get that field's own message.
		enter(add, "", "40", "12800.5");
		save(add, R.string.cost_per_litre_invalid);
		enter(add, ".", "40", "12800.5");
		save(add, R.string.cost_per_litre_invalid);
		enter(add, "151.9", "", "12800.5");
		save(add, R.string.litres_invalid);
		enter(add, "151.9", "41.5", "");
		save(add, R.string.invalid_odo);

		enter(add, "151.9", "41.5", "12800.5");
		((Spinner) add.findViewById(R.id.fillup)).setSelection(0);
		add.findViewById(R.id.saveButton).performClick();
		assertTrue(add.isFinishing());
		FL stored = new DatabaseHandler(app()).getFuelLogs().get(0);
		assertEquals(151.9f, stored.cpl, 1e-4f);
		assertEquals(41.5f, stored.litres, 1e-4f);
		assertEquals(12800.5f, stored.odo, 1e-2f);
		assertEquals(1, stored.fillup);
		// The entry takes its position from the service's last fix. Saving also moves the
		// service's odometer and the stored odo_reading to the typed value.
		assertEquals(service.lastLoc.getLatitude(), stored.lat, 1e-9);
		assertEquals(12800.5, service.odo_reading, 1e-2);
		assertEquals(12800.5, Double.parseDouble(common().GetStringPref("odo_reading", "")), 1e-2);

		// After the pause and resume, the log lists the new entry beside the seeded one.
		log.pause().resume();
		assertEquals(2, rows(log.get(), R.id.tableLayout1));
	}

	@Test
	@Config(qualifiers = "ar-rEG")
	public void addFuelSavesItsOwnDefaultsWhereDigitsAreNotLatin() {
		startApp();
		serviceController.get().odo_reading = 12345.6;
		AddFuel add = Robolectric.buildActivity(AddFuel.class).setup().get();
		// Whatever odometer text the form wrote for this locale is typed back unchanged, and the
		// save must parse it to 12345.6.
		enter(add, "150", "40", text(add.getWindow().getDecorView(), R.id.odoText));
		add.findViewById(R.id.saveButton).performClick();
		assertTrue(add.isFinishing());
		assertEquals(12345.6f, new DatabaseHandler(app()).getFuelLogs().get(0).odo, 1e-2f);
	}

	/** Stores an entry typed in the given unit and returns what was kept. */
	private FL addInUnit(int unit, String label, String cpl, String volume, String odo, int fillupPosition) {
		common().SetIntPref("unit", unit);
		AddFuel add = Robolectric.buildActivity(AddFuel.class).setup().get();
		List<View> found = new ArrayList<>();
		// Matching is a case-insensitive substring search over the whole window. Exactly one hit
		// shows the form labels its cost field for this unit.
		add.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(label, 1, found.size());
		enter(add, cpl, volume, odo);
		((Spinner) add.findViewById(R.id.fillup)).setSelection(fillupPosition);
		add.findViewById(R.id.saveButton).performClick();
		// Entries saved in the same second sort alike by date, so the newest is the highest id.
		FL last = null;
		for (FL fl : new DatabaseHandler(app()).getFuelLogs()) {
			// The entry with the highest _id is taken as the newest.
			last = (last == null || fl._id > last._id) ? fl : last;
		}
		return last;
	}

	@Test
	public void addFuelConvertsEachUnitToLitresCentsAndKilometres() {
		startApp();
		// The odometer is held in kilometres. Under unit 2 the form shows 160.934 km as 100.0.
		serviceController.get().odo_reading = 160.934;
		common().SetIntPref("unit", 2);
		AddFuel add = Robolectric.buildActivity(AddFuel.class).setup().get();
		assertEquals("100.0", text(add.getWindow().getDecorView(), R.id.odoText));

		// In US units, $3.78541 per gallon is 100 cents per litre, 10 gallons are 37.8541 L and
		// 100 miles are 160.934 km. Spinner position 1 is stored as fillup 0.
		FL us = addInUnit(1, "Dollars per US gallon", "3.78541", "10", "100", 1);
		assertEquals(100f, us.cpl, 1e-3f);
		assertEquals(37.8541f, us.litres, 1e-3f);
		assertEquals(160.934f, us.odo, 1e-3f);
		assertEquals(0, us.fillup);

		common().SetIntPref("unit", 4);
		add = Robolectric.buildActivity(AddFuel.class).setup().get();
		assertEquals(1, ((Spinner) add.findViewById(R.id.fillup)).getSelectedItemPosition());

		// In UK units the price per litre and the litres are kept as typed, while the odometer is
		// still converted from miles to kilometres.
		FL uk = addInUnit(4, "Pence per litre", "150", "40", "100", 0);
		assertEquals(150f, uk.cpl, 1e-4f);
		assertEquals(40f, uk.litres, 1e-4f);
		assertEquals(160.934f, uk.odo, 1e-3f);
		assertEquals(1, uk.fillup);

		FL metric = addInUnit(3, "Cents per litre", "150", "40", "100", 0);
		// Unit 3 takes the odometer in kilometres, so 100 is stored unchanged.
		assertEquals(100f, metric.odo, 1e-4f);
	}

	private List<String> fuelExport(int unit) throws Exception {
		common().SetIntPref("unit", unit);
		FuelLogActivity log = Robolectric.buildActivity(FuelLogActivity.class).setup().get();
		pick(log, "Export");
		confirm();
		List<String> lines = exported(".flog");
		// Deletes the export so the next call's check for exactly one file holds.
		new File(Environment.getExternalStorageDirectory(), "SpeedProof").listFiles()[0].delete();
		return lines;
	}

	@Test
	public void fuelExportWritesEachUnitsColumns() throws Exception {
		FuelLogActivity log = Robolectric.buildActivity(FuelLogActivity.class).setup().get();
		pick(log, "Export");
		confirm();
		// Before anything is stored, the fuel export only shows its toast.
		assertEquals(app().getString(R.string.no_logs_to_export), ShadowToast.getTextOfLatestToast());

		fuel("2026-10-01 08:00:00", "Diesel", 1, 150f, 40f, 12345.6f);
		fuel("2026-10-08 08:00:00", "LPG", 0, 90f, 30f, 12700f);
		List<String> metric = fuelExport(0);
		assertEquals("Date|Unit|Fuel Type|Fillup Amount|Cents/Litre|Litres|Total Cost|Odometer Reading|Latitude|Longitude", metric.get(0));
		assertEquals(3, metric.size());
		// Rows run newest first. The LPG total is 90 × 30 / 100 = 27.00, and fillup 0 is written
		// as Partial while 1 is written as Full.
		assertEquals("2026-10-08 08:00:00|0|LPG|Partial|90.0|30.0|27.00|12700.0|-33.8688|151.2093", metric.get(1));
		assertEquals("2026-10-01 08:00:00|0|Diesel|Full|150.0|40.0|60.00|12345.6|-33.8688|151.2093", metric.get(2));

		List<String> us = fuelExport(1);
		assertEquals("Date|Unit|Fuel Type|Fillup Amount|Dollars/Gallon|Gallons|Total Cost|Odometer Reading|Latitude|Longitude", us.get(0));
		// In US units: 150 / 100 × 3.78541 = 5.678 dollars per gallon; 40 L = 10.567 gallons;
		// 12345.6 km / 1.60934 = 7671.2 miles.
		assertEquals("2026-10-01 08:00:00|1|Diesel|Full|5.678|10.567|60.00|7671.2|-33.8688|151.2093", us.get(2));

		List<String> uk = fuelExport(4);
		// UK rows keep pence and litres, with litres to two decimals, but give the odometer in
		// miles.
		assertEquals("2026-10-01 08:00:00|4|Diesel|Full|150.0|40.00|60.00|7671.2|-33.8688|151.2093", uk.get(2));
	}

	/**
	 * The forum link is the same on every screen, while each screen opens its own FAQ page.
	 */
	private void helpLinks(Activity screen, String faq) {
		pick(screen, "Help/Forum");
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://forum.xda-developers.com/showthread.php?p=53586579", help.getDataString());
		pick(screen, "FAQ");
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(faq, page.getDataString());
	}

	@Test
	public void helpAndFaqOpenEachScreensPage() {
		SpeedProofActivity main = startApp();
		assertNotNull(main);
		helpLinks(main, "http://faq.example/faq.php");
		helpLinks(Robolectric.buildActivity(DailyActivity.class).setup().get(), "http://speedapp.example/faq.php");
		helpLinks(Robolectric.buildActivity(FuelLogActivity.class).setup().get(), "http://app-support.example/faq.php");
		helpLinks(Robolectric.buildActivity(TrackLogActivity.class).setup().get(), "http://app.example/faq.php");
	}
}
