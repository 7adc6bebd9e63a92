/*
 * Shows every stored track as a row in a table and lets the user view, share, save or delete one
 * track, export all of them, import track files, or wipe the store. Each format dialog rebinds the
 * shared radio-button fields, and do_export and do_share read those fields afterwards, so a dialog
 * must be shown before either runs. Bulk export and import run one after another on a single
 * background thread and post progress-dialog updates to the main thread through the handler.
 * Import detects the compression from the file's first bytes, then samples the first lines to pick
 * between parseXML, for files carrying tamper hash tags, and fallbackXML, for plain GPX.
 */
package com.welberel.android.speedproof2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class TrackLogActivity extends AppCompatActivity {
	/**
	 * Display unit passed to each TrackView. It is read from the "unit" preference only in
	 * onCreate, so a change made elsewhere shows up only after the activity is created again.
	 */
	int unit = 0;
	Common common = null;
	/**
	 * Bound to the views of whichever format dialog was shown most recently, and null until the
	 * first one is shown. The share, save and export-all dialogs all write these same fields.
	 */
	RadioButton gpx_option, simple_gpx_option, kml_option, simple_kml_option, kmz_option, simple_kmz_option, geojson_option;
	RadioButton raw, bzip2, gzip, xz;
	/**
	 * One worker thread, so import and export-all jobs queue behind each other and never overlap.
	 * Overlapping jobs would share the progress-dialog fields below.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Runs its posts on the main thread in the order they were posted, so background jobs can
	 * build the progress dialog first and update it later.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Progress dialog views, reassigned by each export-all or import job when it creates its
	 * dialog.
	 */
	ProgressBar pb;
	TextView item_number, total_items;
	TextView percentage;
	View dialogView;
	AlertDialog progressDialog;
	/**
	 * Multi-document picker. Its callback turns the returned URIs into strings and starts an
	 * import.
	 */
	ActivityResultLauncher<String> mGetContent=
	    registerForActivityResult(new ActivityResultContracts.GetMultipleContents(),
	    		list -> {
				    ArrayList<String> uris = new ArrayList<>();
				    for (Uri uri: list) {
					    uris.add(uri.toString());
				    }

				    // An empty list means nothing was picked, so no job or progress dialog is
				    // started.
				    if (uris.size() <= 0) {
					    return;
				    }

				    doImport(uris.toArray(new String[0]));
	    		});

	TableLayout tl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		common = new Common(this);
		Common.LogMessage("onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.track_log_main);

		tl = findViewById(R.id.tableLayout1);

		// Default 0 when the preference has never been set.
		unit = common.GetIntPref("unit", 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items carry no ids and are matched by their title text in onOptionsItemSelected, so a
		// title changed here must also be changed there.
		menu.add("Import Track");
		menu.add("Export All Tracks");
		menu.add("Wipe All Tracks");
		menu.add("Help/Forum");
		menu.add("FAQ");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Guards the equals calls below, which would throw on a null title.
		if(item.getTitle() == null) {
			return super.onOptionsItemSelected(item);
		}
		// Separate ifs rather than else-if. The titles are distinct, so at most one branch runs,
		// and super is still called afterwards.
		if(item.getTitle().equals("Help/Forum")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.xda-developers.com/showthread.php?p=53586579")));

		}

		if(item.getTitle().equals("FAQ")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/faq.php")));
		}

		if(item.getTitle().equals("Import Track")) {
			importTrackLog();
		}

		if(item.getTitle().equals("Wipe All Tracks")) {
			wipeAllTracks();
		}

		if(item.getTitle().equals("Export All Tracks")) {
			exportAllTracks();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.LogMessage("onResume()");
		// Rebuilt on every resume so the list reflects deletions, imports or changes made in other
		// screens.
		BuildTable();
	}
	private void BuildTable() {
		// Cleared first, since the loop only appends rows and would otherwise duplicate them.
		tl.removeAllViews();
		Tracks tracks = new Tracks(this);

		// The metadata is fully loaded and the database closed before any views are built. A null
		// result leaves the table empty.
		final ArrayList<TrackMeta> metapoints = tracks.getMetaPointsDB();
		tracks.close();

		if(metapoints == null) {
			return;
		}


		for(int i=0; i<metapoints.size(); i++) {
			final TrackMeta meta = metapoints.get(i);

			final TrackView view = new TrackView(this, null, meta, unit);

			// Each row opens a popup for its own track; meta is captured per row, so every menu
			// action works on that row's track.
			view.setOnClickListener(clicked -> {
				PopupMenu popup = new PopupMenu(TrackLogActivity.this, view);
				popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

				popup.setOnMenuItemClickListener(item -> {
					if (item.getItemId() == R.id.info) {
						// TrackInfoActivity receives the track through the "track_id" extra.
						Intent intent = new Intent(getBaseContext(), TrackInfoActivity.class);
						intent.putExtra("track_id", meta.track_id);
						startActivity(intent);
					}

					if (item.getItemId() == R.id.share) {
						// Format dialog for sharing. OK dismisses it and then calls do_share,
						// which reads the radio buttons bound just above.
						Dialog dialog = new Dialog(TrackLogActivity.this);
						dialog.setContentView(R.layout.gpx_or_kml);
						dialog.setCancelable(true);

						gpx_option = dialog.findViewById(R.id.gpx_option);
						simple_gpx_option = dialog.findViewById(R.id.simple_gpx_option);
						kml_option = dialog.findViewById(R.id.kml_option);
						simple_kml_option = dialog.findViewById(R.id.simple_kml_option);
						kmz_option = dialog.findViewById(R.id.kmz_option);
						simple_kmz_option = dialog.findViewById(R.id.simple_kmz_option);
						geojson_option = dialog.findViewById(R.id.geojson_option);
						raw = dialog.findViewById(R.id.raw);
						bzip2 = dialog.findViewById(R.id.bzip2);
						gzip = dialog.findViewById(R.id.gzip);
						xz = dialog.findViewById(R.id.xz);

						Button ok = dialog.findViewById(R.id.ok_button);
						// The click listener reads the buttons while they are still bound to this
						// dialog, before any other dialog can rebind them.
						ok.setOnClickListener(v -> {
							dialog.dismiss();
							do_share(meta);
						});

						Button cancel = dialog.findViewById(R.id.cancel_button);
						cancel.setOnClickListener(v -> dialog.dismiss());

						dialog.show();
					}

					if(item.getItemId() == R.id.save) {
							// Same format dialog, but OK calls do_export with flag true, so a
							// toast names the saved file.
							Dialog dialog = new Dialog(TrackLogActivity.this);
							dialog.setContentView(R.layout.gpx_or_kml);
							dialog.setCancelable(true);

							gpx_option = dialog.findViewById(R.id.gpx_option);
							simple_gpx_option = dialog.findViewById(R.id.simple_gpx_option);
							kml_option = dialog.findViewById(R.id.kml_option);
							simple_kml_option = dialog.findViewById(R.id.simple_kml_option);
							kmz_option = dialog.findViewById(R.id.kmz_option);
							simple_kmz_option = dialog.findViewById(R.id.simple_kmz_option);
							geojson_option = dialog.findViewById(R.id.geojson_option);
							raw = dialog.findViewById(R.id.raw);
							bzip2 = dialog.findViewById(R.id.bzip2);
							gzip = dialog.findViewById(R.id.gzip);
							xz = dialog.findViewById(R.id.xz);

							Button ok = dialog.findViewById(R.id.ok_button);
							ok.setOnClickListener(v -> {
								dialog.dismiss();
								do_export(meta, true);
							});

							Button cancel = dialog.findViewById(R.id.cancel_button);
							cancel.setOnClickListener(v -> dialog.dismiss());

							dialog.show();
					}
					if (item.getItemId() == R.id.delete) {
						// The track id is formatted into the confirmation text. Yes deletes the
						// track, rebuilds the table and shows a toast.
						String alert = String.format(getString(R.string.are_you_sure_delete_track), meta.track_id);
						new AlertDialog.Builder(TrackLogActivity.this)
								.setTitle(getString(R.string.are_you_sure))
								.setMessage(alert)
								.setPositiveButton(getString(R.string.yes),
										(dialog, which) -> {
                                            Tracks tracks1 = new Tracks(TrackLogActivity.this);
                                            tracks1.deleteTrack(meta.track_id);
                                            tracks1.close();
                                            BuildTable();

                                            Toast.makeText(TrackLogActivity.this, getString(R.string.deleted_track) + meta.track_id, Toast.LENGTH_SHORT).show();
                                        })

								.setNegativeButton(getString(R.string.no),
										(dialog, which) -> {
                                            // do nothing
                                        })
								.show();
					}

					// Every item is reported as handled, including ids none of the branches above
					// match.
					return true;
				});

				popup.show();
			});

			tl.addView(view);
		}
	}

	/**
	 * Shows the same format dialog for a full export. The choice made here applies to every track
	 * in do_export_all.
	 */
	void exportAllTracks() {
		Dialog dialog = new Dialog(TrackLogActivity.this);
		dialog.setContentView(R.layout.gpx_or_kml);
		dialog.setCancelable(true);

		gpx_option = dialog.findViewById(R.id.gpx_option);
		simple_gpx_option = dialog.findViewById(R.id.simple_gpx_option);
		kml_option = dialog.findViewById(R.id.kml_option);
		simple_kml_option = dialog.findViewById(R.id.simple_kml_option);
		kmz_option = dialog.findViewById(R.id.kmz_option);
		simple_kmz_option = dialog.findViewById(R.id.simple_kmz_option);
		geojson_option = dialog.findViewById(R.id.geojson_option);
		raw = dialog.findViewById(R.id.raw);
		bzip2 = dialog.findViewById(R.id.bzip2);
		gzip = dialog.findViewById(R.id.gzip);
		xz = dialog.findViewById(R.id.xz);

		Button ok = dialog.findViewById(R.id.ok_button);
		ok.setOnClickListener(v -> {
            dialog.dismiss();
            do_export_all();
        });

		Button cancel = dialog.findViewById(R.id.cancel_button);
		cancel.setOnClickListener(v -> dialog.dismiss());

		dialog.show();
	}

	void do_export_all() {
		// The database reads and file writes run on the executor thread. Only view work is posted
		// to the main thread.
		executor.execute(() -> {
            // The dialog is created in a post, so pb and the other views exist only once this has
            // run. Later posts from this job run after it, because the handler keeps their order.
            handler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(TrackLogActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection InflateParams
                dialogView = inflater.inflate(R.layout.progress_dialog_box, null);
                pb = dialogView.findViewById(R.id.progress);
                percentage = dialogView.findViewById(R.id.progress_percent);
                total_items = dialogView.findViewById(R.id.total_items);
                item_number = dialogView.findViewById(R.id.item_number);
                builder.setView(dialogView);
                builder.setCancelable(false);
                progressDialog = builder.create();
                progressDialog.show();
                pb.setIndeterminate(true);
            });

            Tracks tracks = new Tracks(TrackLogActivity.this);
            ArrayList<TrackMeta> metapoints = tracks.getMetaPointsDB();
            tracks.close();
            // With no tracks stored there is nothing to export.
            if (metapoints == null) {
                // Posted rather than called directly, so it runs after the post that created
                // progressDialog.
                handler.post(() -> progressDialog.dismiss());
                return;
            }

            handler.post(() -> {
                total_items.setText("/ " + metapoints.size());
                pb.setMax(metapoints.size());
                pb.setIndeterminate(false);
            });

            for (int i = 0; i < metapoints.size(); i++) {
                TrackMeta meta = metapoints.get(i);

                // Copy of i for the lambda, because the loop variable is not effectively final.
                final int j = i;

                // Progress shows the zero-based index before each export. With 4 tracks it shows
                // 0, 1, 2, 3 and percentages 0, 25, 50, 75, and the dialog is dismissed without
                // reaching 100.
                handler.post(() -> {
                    item_number.setText("" + j);
                    int percent = Math.round(100.0f * j / metapoints.size());
                    percentage.setText(percent + "%");
                    pb.setProgress(j);
                });

                // flag false suppresses the per-track toast, so a full dump doesn't queue one
                // toast per track.
                do_export(meta, false);
            }

            handler.post(() -> {
                progressDialog.dismiss();
                // The table is rebuilt after the dialog closes so it reflects the state after the
                // export.
                BuildTable();
            });
        });
	}

	/**
	 * Compression is the first checked of raw, bzip2 and gzip, otherwise XZ. The format is the
	 * first checked of the seven options in this order, otherwise WKT. The KML and KMZ writers
	 * take no compression argument, so the compression choice has no effect for them. The second
	 * writer argument is false here, where do_share passes true.
	 */
	void do_export(TrackMeta meta, boolean flag) {
		// Flag is true if this is a single track export.  False if it's part of a full dump

		String out;
		Common.compression comp;

		if(raw.isChecked()) {
			comp = Common.compression.RAW;
		}
		else if(bzip2.isChecked()) {
			comp = Common.compression.BZIP2;
		}
		else if(gzip.isChecked()) {
			comp = Common.compression.GZIP;
		}
		else {
			comp = Common.compression.XZ;
		}

		if (gpx_option.isChecked()) {
			out = common.OutputGPX(meta.track_id);
			File dst = common.writeGPX(out, false, meta.date, comp);
			// Each written file is handed to the media scanner.
			common.mediaScanner(dst);
			if(flag) {
				Toast.makeText(TrackLogActivity.this, String.format(getString(R.string.saved_track_as), meta.track_id, dst.getName()), Toast.LENGTH_SHORT).show();
			}
		} else if (simple_gpx_option.isChecked()) {
			out = common.OutputSimpleGPX(meta.track_id);
			File dst = common.writeGPX(out, false, meta.date, comp);
			common.mediaScanner(dst);
			if(flag) {
				Toast.makeText(TrackLogActivity.this, String.format(getString(R.string.saved_track_as), meta.track_id, dst.getName()), Toast.LENGTH_SHORT).show();
			}
		} else if (kml_option.isChecked()) {
			out = common.OutputKML(meta.track_id);
			File dst = common.writeKML(out, false, meta.date);
			common.mediaScanner(dst);
			if(flag) {
				Toast.makeText(TrackLogActivity.this, String.format(getString(R.string.saved_track_as), meta.track_id, dst.getName()), Toast.LENGTH_SHORT).show();
			}
		} else if (simple_kml_option.isChecked()) {
			out = common.OutputSimpleKML(meta.track_id);
			File dst = common.writeKML(out, false, meta.date);
			common.mediaScanner(dst);
			if(flag) {
				Toast.makeText(TrackLogActivity.this, String.format(getString(R.string.saved_track_as), meta.track_id, dst.getName()), Toast.LENGTH_SHORT).show();
			}
		} else if (kmz_option.isChecked()) {
			out = common.OutputKML(meta.track_id);
			File dst = common.writeKMZ(out, false, meta.date);
			common.mediaScanner(dst);
			if(flag) {
				Toast.makeText(TrackLogActivity.this, String.format(getString(R.string.saved_track_as), meta.track_id, dst.getName()), Toast.LENGTH_SHORT).show();
			}
		} else if (simple_kmz_option.isChecked()) {
			out = common.OutputSimpleKML(meta.track_id);
			File dst = common.writeKMZ(out, false, meta.date);
			common.mediaScanner(dst);
			if(flag) {
				Toast.makeText(TrackLogActivity.this, String.format(getString(R.string.saved_track_as), meta.track_id, dst.getName()), Toast.LENGTH_SHORT).show();
			}
		} else if (geojson_option.isChecked()) {
			out = common.OutputGEOJSON(meta.track_id);
			File dst = common.writeGEOJSON(out, false, meta.date, comp);
			common.mediaScanner(dst);
			if(flag) {
				Toast.makeText(TrackLogActivity.this, String.format(getString(R.string.saved_track_as), meta.track_id, dst.getName()), Toast.LENGTH_SHORT).show();
			}
		} else {
			out = common.OutputWKT(meta.track_id);
			File dst = common.writeWKT(out, false, meta.date, comp);
			common.mediaScanner(dst);
			if(flag) {
				Toast.makeText(TrackLogActivity.this, String.format(getString(R.string.saved_track_as), meta.track_id, dst.getName()), Toast.LENGTH_SHORT).show();
			}
		}
	}

    /**
     * Uses the same compression and format selection as do_export, but passes true to the writers
     * and sends the result with a MIME type matched to the format. KML and KMZ again ignore the
     * compression choice.
     */
    void do_share(TrackMeta meta) {
		Common.compression comp;

		if(raw.isChecked()) {
			comp = Common.compression.RAW;
		}
		else if(bzip2.isChecked()) {
			comp = Common.compression.BZIP2;
		}
		else if(gzip.isChecked()) {
			comp = Common.compression.GZIP;
		}
		else {
			comp = Common.compression.XZ;
		}

		String out;

        if (gpx_option.isChecked()) {
        	out = common.OutputGPX(meta.track_id);
			File dst = common.writeGPX(out, true, meta.date, comp);
			ShareFile(dst, "text/xml");
		}
		else if (simple_gpx_option.isChecked()) {
			out = common.OutputSimpleGPX(meta.track_id);
			File dst = common.writeGPX(out, true, meta.date, comp);
			ShareFile(dst, "text/xml");
		}
		else if(kml_option.isChecked()) {
			out = common.OutputKML(meta.track_id);
			File dst = common.writeKML(out, true, meta.date);
			ShareFile(dst, "text/xml");
		}
		else if(simple_kml_option.isChecked()) {
			out = common.OutputSimpleKML(meta.track_id);
			File dst = common.writeKML(out, true, meta.date);
			ShareFile(dst, "text/xml");
		}
		else if(kmz_option.isChecked()) {
			out = common.OutputKML(meta.track_id);
			File dst = common.writeKMZ(out, true, meta.date);
			ShareFile(dst, "application/vnd.google-earth.kmz");
		}
		else if(simple_kmz_option.isChecked()) {
			out = common.OutputSimpleKML(meta.track_id);
			File dst = common.writeKMZ(out, true, meta.date);
			ShareFile(dst, "application/vnd.google-earth.kmz");
		}
		else if(geojson_option.isChecked()) {
			out = common.OutputGEOJSON(meta.track_id);
			File dst = common.writeGEOJSON(out, true, meta.date, comp);
			ShareFile(dst, "text/json");
		}
		else {
        	//WKT
			out = common.OutputWKT(meta.track_id);
			File dst = common.writeWKT(out, true, meta.date, comp);
			ShareFile(dst, "text/csv");
		}
	}

	void ShareFile(File dst, String mimetype) {
		// FileProvider builds a content URI for the file. The authority string must match a
		// provider declared for the app, and the file must lie under one of that provider's
		// configured paths, or getUriForFile throws.
		Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.welberel.android.speedproof2.provider", dst);
		Common.LogMessage("contentUri == " + contentUri);

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		shareIntent.setType(mimetype);
		// A chooser with no title, showing apps that accept ACTION_SEND with this MIME type.
		startActivity(Intent.createChooser(shareIntent, null));
	}

	void importTrackLog() {
		// Any type is accepted, because the file type is decided later from the file's leading
		// bytes, not from the picker.
		mGetContent.launch("*/*");
	}

	/**
	 * Opens the URI up to three times: to read the leading bytes, to sample the first lines, and
	 * to parse. A fresh stream is needed each time because the content stream is not rewound.
	 */
	void importFile(String input_file) {
		try {
			Uri uri = Uri.parse(input_file);

			InputStream is = getContentResolver().openInputStream(uri);
			if(is == null) {
				return;
			}

			// Three bytes are requested, but only the first two feed the comparison.
			byte[] c = new byte[3];
			int count = is.read(c);
			Common.LogMessage("n = " + count);
			// Combines the first two bytes little-endian. The masks drop the sign extension of
			// Java's signed bytes. Example: bytes 0x1f then 0x8b give 0x1f | 0x8b00 = 0x8b1f,
			// which equals GZIPInputStream.GZIP_MAGIC.
			int magic = c[0] & 0xff | (c[1] << 8) & 0xff00;
			Common.LogMessage("magic=" + magic);
			is.close();


			// The value the log below labels as BZip2.
			if(magic == 0x5A42) {
				Common.LogMessage("Found BZip2 input");
				is = getContentResolver().openInputStream(uri);
				if(is == null) {
					return;
				}
				BZip2CompressorInputStream bzis = new BZip2CompressorInputStream(is);
				final InputStreamReader reader = new InputStreamReader(bzis);
				final BufferedReader in = new BufferedReader(reader);

				String lines = getLines(in);

				in.close();
				reader.close();
				bzis.close();
				is.close();

				is = getContentResolver().openInputStream(uri);
				if(is == null) {
					return;
				}
				bzis = new BZip2CompressorInputStream(is);
				final InputStreamReader parseReader = new InputStreamReader(bzis);
				final BufferedReader parseIn = new BufferedReader(parseReader);

				// The parser is chosen from the sample taken by getLines, so the hash tag has to
				// appear within the first 30 lines for parseXML to be used.
				if(lines.contains("<tamper name=\"hash\">")) {
					parseXML(parseIn);
				}
				else {
					fallbackXML(parseIn);
				}

				parseIn.close();
				parseReader.close();
				bzis.close();
				is.close();
				return;
			}
			if(magic == GZIPInputStream.GZIP_MAGIC) {
				Common.LogMessage("Found GZipped input");
				is = getContentResolver().openInputStream(uri);
				if(is == null) {
					return;
				}
				GZIPInputStream gzip = new GZIPInputStream(is);
				final InputStreamReader reader = new InputStreamReader(gzip);
				final BufferedReader in = new BufferedReader(reader);

				String lines = getLines(in);

				in.close();
				reader.close();
				gzip.close();
				is.close();

				is = getContentResolver().openInputStream(uri);
				if(is == null) {
					return;
				}
				gzip = new GZIPInputStream(is);
				final InputStreamReader parseReader = new InputStreamReader(gzip);
				final BufferedReader parseIn = new BufferedReader(parseReader);

				if(lines.contains("<tamper name=\"hash\">")) {
					parseXML(parseIn);
				}
				else {
					fallbackXML(parseIn);
				}

				parseIn.close();
				parseReader.close();
				gzip.close();
				is.close();
				return;
			}
			// The value the log below labels as XZ.
			if(magic == 0x37FD) {
				Common.LogMessage("Found XZ input");
				is = getContentResolver().openInputStream(uri);
				if(is == null) {
					return;
				}
				XZCompressorInputStream xzis = new XZCompressorInputStream(is);
				final InputStreamReader reader = new InputStreamReader(xzis);
				final BufferedReader in = new BufferedReader(reader);

				String lines = getLines(in);

				in.close();
				reader.close();
				xzis.close();
				is.close();

				is = getContentResolver().openInputStream(uri);
				if(is == null) {
					return;
				}
				xzis = new XZCompressorInputStream(is);
				final InputStreamReader parseReader = new InputStreamReader(xzis);
				final BufferedReader parseIn = new BufferedReader(parseReader);

				if(lines.contains("<tamper name=\"hash\">")) {
					parseXML(parseIn);
				}
				else {
					fallbackXML(parseIn);
				}

				parseIn.close();
				parseReader.close();
				xzis.close();
				is.close();
				return;
			}
			// The value the log below labels as uncompressed XML, read without any decompressor.
			if(magic == 0x3F3C) {
				Common.LogMessage("Found XML input");
				is = getContentResolver().openInputStream(uri);
				if(is == null) {
					return;
				}

				final BufferedReader in = new BufferedReader(new InputStreamReader(is));

				String lines = getLines(in);

				in.close();
				is.close();

				is = getContentResolver().openInputStream(uri);
				if(is == null) {
					return;
				}
				final InputStreamReader reader = new InputStreamReader(is);
				final BufferedReader parseIn = new BufferedReader(reader);

				if(lines.contains("<tamper name=\"hash\">")) {
					parseXML(parseIn);
				}
				else {
					fallbackXML(parseIn);
				}

				parseIn.close();
				reader.close();
				is.close();
				return;
			}

			// No known signature matched. runOnUiThread is used because this runs on the executor
			// thread.
			runOnUiThread(() -> Toast.makeText(TrackLogActivity.this, getString(R.string.unable_to_process_file), Toast.LENGTH_LONG).show());

		}
		catch(Exception e) {
			Common.LogMessage(e);
			runOnUiThread(() -> Toast.makeText(TrackLogActivity.this, getString(R.string.unable_to_process_file), Toast.LENGTH_LONG).show());
		}
	}

	/**
	 * Reads a fixed 30 lines into one newline-joined string, used only to look for the hash tag.
	 */
	String getLines(BufferedReader in) throws IOException {
		int max =  30;
		StringBuilder sb = new StringBuilder();

		for(int j=0; j<max; j++) {
			sb.append(in.readLine());
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Line-oriented parser that expects one element per line, after trimming. The new track's id
	 * is one more than the last stored id. A point is built from a trkpt line and the element
	 * lines after it, and is stored when its hash tag line arrives, so that tag ends each point.
	 */
	void parseXML(BufferedReader br) throws Exception {
		if(br == null) {
			return;
		}

		String inputLine;
		TrackPoint point = new TrackPoint();
		double lat, lon;
		String token;

		Tracks tracks = new Tracks(this);
		int track_id = tracks.getLastTrackID() + 1;
		tracks.close();

		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		inputFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

		SimpleDateFormat altFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		altFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

		while ((inputLine = br.readLine()) != null) {
			inputLine = inputLine.trim();

			// Too short to hold any element handled below.
			if(inputLine.length() < 7) {
				continue;
			}

			if(inputLine.startsWith("<extensions>") || inputLine.startsWith("</extensions>")) {
				continue;
			}

			if(inputLine.startsWith("</trkpt>") || inputLine.startsWith("<trkseg>") || inputLine.startsWith("</trkseg>") || inputLine.startsWith("</trk>") || inputLine.startsWith("</gpx>")) {
				continue;
			}

			if(inputLine.startsWith("<?xml ") || inputLine.startsWith("<gpx ")) {
				continue;
			}

			if(inputLine.startsWith("<trkpt ")) {
				// The value starts 5 characters after the match of lat=" and ends at the next
				// quote. For lat="51.5" the substring is 51.5. Longitude uses the same scheme.
				lat = Double.parseDouble(inputLine.substring(inputLine.indexOf("lat=\"")+5, inputLine.indexOf("\"", inputLine.indexOf("lat=\"")+7)));
				lon = Double.parseDouble(inputLine.substring(inputLine.indexOf("lon=\"")+5, inputLine.indexOf("\"", inputLine.indexOf("lon=\"")+7)));

				// Each trkpt starts a new object, so the fields below belong only to this point.
				point = new TrackPoint(); //Blank it, just in case

				point.track_id = track_id;
				point.lat = lat;
				point.lon = lon;
			}

			else if(inputLine.startsWith("<ele>")) {
				// Strip "<ele>" and "</ele>"
				point.ele = Double.parseDouble(inputLine.substring(5, inputLine.length() - 6));
			}

			else if(inputLine.startsWith("<time>")) {
				// Drops "<time>" (6 characters) and "</time>" (7).
				String datetime = inputLine.substring(6, inputLine.length() - 7);

				try {
					// Tries the millisecond format first and then whole seconds. A failure of the
					// second parse propagates to importFile.
					point.date = Objects.requireNonNull(inputFormat.parse(datetime)).getTime();
				}
				catch(ParseException ignored) {
					point.date = Objects.requireNonNull(altFormat.parse(datetime)).getTime();
				}
			}

			else if(inputLine.startsWith("<hdop>")) {
				// HDOP is stored in the point's acc field.
				point.acc = Float.parseFloat(inputLine.substring(6, inputLine.length() - 7));
			}

			else if (inputLine.startsWith("<rmc:course>")) {
				// 12 and 13 are the lengths of "<rmc:course>" and "</rmc:course>". The course2,
				// speed and hash lines below use the lengths of their own tags the same way.
				point.bearing = Float.parseFloat(inputLine.substring(12, inputLine.length() - 13));
			}
			else if(inputLine.startsWith("<rmc:course2>")) {
				point.compass = Float.parseFloat(inputLine.substring(13, inputLine.length() - 14));
			}

			else if(inputLine.startsWith("<rmc:speed>")) {
				point.speed = Float.parseFloat(inputLine.substring(11, inputLine.length() - 12));
			}

			else if(inputLine.startsWith("<tamper name=\"hash\">")) {
				// 20 is the length of the opening tag and 9 the length of "</tamper>". The point
				// is written to the database here.
				point.hash = inputLine.substring(20, inputLine.length() - 9);

				Tracks tracks1 = new Tracks(this);
				tracks1.addTrackPoint(point);
				tracks1.close();
			}

			else if (inputLine.startsWith("<tamper name=\"unsignedhash\">")) {
				// An unsigned hash is followed on the next line by a signed one. Both are stored
				// with updateHash, not as a new point.
				String hash = inputLine.substring(28, inputLine.length() - 9);

				inputLine = br.readLine().trim();

				if(inputLine.startsWith("<tamper name=\"signedhash\">")) {
					token = "<tamper name=\"signedhash\">";

					StringBuilder signedhash;
					// Keeps whatever follows the opening tag on its first line as the start of the
					// signed hash.
					inputLine = inputLine.substring(inputLine.indexOf(token) + token.length());

					signedhash = new StringBuilder(inputLine);
					signedhash.append("\n");

					// The signed hash spans several lines until the closing tag
					while (!(inputLine = br.readLine().trim()).endsWith("</tamper>")) {
						signedhash.append(inputLine);
						signedhash.append("\n");
					}

					// The closing line contributes only the text before "</tamper>".
					signedhash.append(inputLine.substring(0, inputLine.length() - 9));

					point.hash = hash;
					point.signed_hash = signedhash.toString();



					Tracks tracks1 = new Tracks(getApplicationContext());
					tracks1.updateHash(point.hash, point.signed_hash);
					tracks1.close();
				}
			}
			else {
				Common.LogMessage(inputLine);
			}
		}

		// Metadata is generated only after all points are stored, so the new track then appears in
		// the table.
		Tracks tracks1 = new Tracks(getApplicationContext());
		tracks1.generateTrackMeta(track_id);
		tracks1.close();
	}


	/**
	 * Imports the files one after another on the executor thread, using the same progress-dialog
	 * pattern as do_export_all. Each parser takes a new id from the last stored one, so each file
	 * becomes its own track.
	 */
	private void doImport(String[] list) {
    	executor.execute(() -> {
			//Display popup dialog saying that we are importing files
			handler.post(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(TrackLogActivity.this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				//noinspection InflateParams
				dialogView = inflater.inflate(R.layout.progress_dialog_box, null);
				pb = dialogView.findViewById(R.id.progress);
				percentage = dialogView.findViewById(R.id.progress_percent);
				total_items = dialogView.findViewById(R.id.total_items);
				item_number = dialogView.findViewById(R.id.item_number);
				builder.setView(dialogView);
				builder.setCancelable(false);
				progressDialog = builder.create();
				progressDialog.show();
				pb.setIndeterminate(true);
			});

			// Posted after the creation post, so pb and total_items are already bound when this
			// runs.
			handler.post(() -> {
				pb.setIndeterminate(false);
				pb.setMax(list.length);
				total_items.setText("/ " + list.length);
			});

			for (int i=0; i<list.length; i++) {
				final int j = i;
				handler.post(() -> {
					item_number.setText("" + j);
					int percent = Math.round(100.0f*j/list.length);
					percentage.setText(percent + "%");
					pb.setProgress(j);
				});

				// A failure in one file shows a toast and the loop goes on to the next file.
				importFile(list[i]);
			}

			//Dismiss popup dialog

			handler.post(() -> {
				// Dismissed only after every file has been attempted. The rebuilt table then shows
				// the imported tracks.
				progressDialog.dismiss();
				BuildTable();
			});
		});
	}

	/**
	 * Parser for plain GPX without tamper hashes. Bearing and speed are derived from consecutive
	 * points, and each point is stored when its closing trkpt tag is reached.
	 */
	void fallbackXML(BufferedReader br) throws Exception {
		String inputLine;
		TrackPoint point = new TrackPoint();
		double lat, lon;
		Location previous = null;
		TrackPoint prev_tp = null;

		Tracks tracks = new Tracks(this);
		int track_id = tracks.getLastTrackID() + 1;
		tracks.close();

		// Whole seconds only. Fractions are handled separately below.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

		while ((inputLine = br.readLine()) != null) {
			inputLine = inputLine.trim();

			if(inputLine.length() < 7) {
				continue;
			}

			if(inputLine.startsWith("<trkseg>") || inputLine.startsWith("</trkseg>") || inputLine.startsWith("</trk>") || inputLine.startsWith("</gpx>")) {
				continue;
			}
			if(inputLine.startsWith("<?xml ") || inputLine.startsWith("<metadata>") || inputLine.startsWith("</metadata>") || inputLine.startsWith("<name>") || inputLine.startsWith("<gpx ")) {
				continue;
			}

			if(inputLine.startsWith("<trkpt ")) {
				lat = Double.parseDouble(inputLine.substring(inputLine.indexOf("lat=\"")+5, inputLine.indexOf("\"", inputLine.indexOf("lat=\"")+7)));
				lon = Double.parseDouble(inputLine.substring(inputLine.indexOf("lon=\"")+5, inputLine.indexOf("\"", inputLine.indexOf("lon=\"")+7)));

				point = new TrackPoint(); //Blank it, just in case

				point.track_id = track_id;
				point.lat = lat;
				point.lon = lon;
			}

			else if(inputLine.startsWith("<ele>")) {
				point.ele = Double.parseDouble(inputLine.substring(5, inputLine.length() - 6));
			}

			else if(inputLine.startsWith("<time>")) {
				String datetime = inputLine.substring(6, inputLine.length() - 7);
				// Other apps may write fractional seconds, of any length: the whole seconds are
				// parsed and the fraction added in milliseconds.
				int dot = datetime.indexOf('.');

				// Example: a time ending in ":05.25Z" is parsed as ":05Z", then the fraction
				// ".25", taken without the trailing Z, adds round(0.25 × 1000) = 250 ms.
				point.date = Objects.requireNonNull(dateFormat.parse(dot < 0 ? datetime : datetime.substring(0, dot) + "Z")).getTime();
				if (dot >= 0)
					point.date += Math.round(Double.parseDouble(datetime.substring(dot, datetime.length() - 1)) * 1000);
			}

			else if(inputLine.startsWith("<hdop>")) {
				point.acc = Float.parseFloat(inputLine.substring(6, inputLine.length() - 7));
			}

			else if(inputLine.startsWith("</trkpt>")) {
				// Derive bearing and speed from the previous point
				Location current = new Location("");
				// Location is used only for its geodesic bearing and distance helpers.
				current.setLatitude(point.lat);
				current.setLongitude(point.lon);

				if(previous != null) {
					// The first point has no previous point, so its bearing and speed stay at
					// their default values.
					point.bearing = previous.bearingTo(current);

					float dist = current.distanceTo(previous);
					// Both dates are in milliseconds. Example: 10 m over 2000 ms gives 10 / 2000 ×
					// 1000 = 5 m/s.
					long time = point.date - prev_tp.date;

					// Points with the same time, or without one, keep a speed of 0.
					if (time > 0)
						point.speed = dist/time*1000.0f;
				}

				Tracks tracks1 = new Tracks(this);
				tracks1.addTrackPoint(point);
				tracks1.close();

				// Updated after the current point is stored, so the next point measures from this
				// one.
				previous = new Location("");
				previous.setLongitude(point.lon);
				previous.setLatitude(point.lat);
				prev_tp = point;
			}
		}

		Tracks tracks1 = new Tracks(getApplicationContext());
		tracks1.generateTrackMeta(track_id);
		tracks1.close();
	}

	/**
	 * Asks for confirmation. Yes removes every stored track and rebuilds the now-empty table.
	 */
	private void wipeAllTracks() {
		new AlertDialog.Builder(TrackLogActivity.this)
				.setTitle(getString(R.string.are_you_sure))
				.setMessage(getString(R.string.are_you_sure_delete_all))
				.setPositiveButton("Yes",
						(dialog, which) -> {
	                        Tracks tracks = new Tracks(TrackLogActivity.this);
	                        tracks.wipeAllTracks();
	                        tracks.close();

	                        BuildTable();
	                    })

				.setNegativeButton("No",
						(dialog, which) -> {
	                        // do nothing
	                    })
				.show();
	}
}
