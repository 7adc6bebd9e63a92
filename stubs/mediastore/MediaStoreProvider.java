/*
 * Stand-in for the Android media store, which the host gives on a device and Robolectric lacks.
 * It answers the audio query SongsManager makes (content://media/external/audio/media with
 * is_music=1) from the audio files in Music/ on external storage. A test
 * or run registers it for the "media" authority; the app's manifest does not declare it.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME};
	private static final String[] AUDIO = {".mp3", ".m4a", ".wav", ".flac", ".aac", ".ogg"};
	private File folder;

	@Override
	public boolean onCreate() {
		folder = new File(Environment.getExternalStorageDirectory(), "Music");
		return true;
	}

	/** The audio files, sorted by name; a file's id is its place in that list, from 1. */
	File[] audioFiles() {
		File[] files = folder.listFiles(f -> f.isFile() && isAudio(f.getName()));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static boolean isAudio(String name) {
		for (String ending : AUDIO) {
			if (name.toLowerCase(Locale.ENGLISH).endsWith(ending)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getPath().startsWith("/external/audio/media")) {
			return null;
		}
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		// Every file here counts as music, so the is_music=1 selection takes them all.
		File[] files = audioFiles();
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				switch (columns[c]) {
					case MediaStore.Audio.Media._ID:
						row[c] = i + 1;
						break;
					case MediaStore.Audio.Media.TITLE:
						row[c] = name.substring(0, name.lastIndexOf('.'));
						break;
					case MediaStore.Audio.Media.DISPLAY_NAME:
						row[c] = name;
						break;
					default:
						// Artist and duration are not read from the files.
						row[c] = null;
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/audio";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
