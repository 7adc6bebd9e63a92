/*
 * Builds a playlist of audio tracks as a list of string maps. Before Android 10 it walks rootPath
 * and its subfolders, keeping readable files with known audio extensions and storing each one's
 * title and path. From Android 10 on it ignores rootPath and asks the MediaStore for music
 * entries, storing each one's id and display name. Results go into the songsList field, which
 * recursive calls share and which is never cleared, so calling getPlayList again on the same
 * instance adds to the earlier results.
 */
package com.welberel.android.speedproof2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class SongsManager {
    private final ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
    private final Context context;

    SongsManager(Context context) {
        this.context = context;
    }

    ArrayList<HashMap<String, String>> getPlayList(String rootPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File home = new File(rootPath);
            File[] files;
            if (home.length() > 0) {
                files = home.listFiles();
                // listFiles gives null when the path cannot be listed as a directory; in a nested
                // call the caller ignores that null.
                if (files == null)
                    return null;
                for (File file : files) {
                    // Names are lowercased with a fixed English locale, so for example TRACK.MP3
                    // matches whatever the device language is.
                    if (file.isFile() && file.canRead() &&
                            (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".mp3") ||
                                    file.getName().toLowerCase(Locale.ENGLISH).endsWith(".m4a") ||
                                    file.getName().toLowerCase(Locale.ENGLISH).endsWith(".wav") ||
                                    file.getName().toLowerCase(Locale.ENGLISH).endsWith(".flac") ||
                                    file.getName().toLowerCase(Locale.ENGLISH).endsWith(".aac")
                            )) {
                        HashMap<String, String> song = new HashMap<>();
                        // title is the file name without its extension
                        song.put("songTitle", file.getName().substring(0, file.getName().lastIndexOf('.')));
                        song.put("songPath", file.getPath());
                        songsList.add(song);
                    } else if (file.isDirectory()) {
                        // The nested call appends to the same songsList, so its return value is
                        // not needed.
                        getPlayList(file.getAbsolutePath());
                    } else {
                        // Skip unsupported files
                        Common.LogMessage("Don't know what to do with " + file.getPath());
                    }
                }
            }
        } else {
            // Android 10 and later: query the MediaStore instead of the file system
            try {
                ContentResolver cr = context.getContentResolver();
                String[] columns = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DISPLAY_NAME
                };
                // Keeps only the entries the media store flags as music.
                String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
                Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, null);
                while (c.moveToNext()) {
                    HashMap<String, String> song = new HashMap<>();
                    song.put("songID",
                            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                    );
                    // Here songTitle is the display name with its extension, unlike the
                    // file-system branch, and no songPath is stored.
                    song.put("songTitle",
                            c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                    );
                    songsList.add(song);
                }
                c.close();
            } catch (Exception e) {
                // A failed query is logged, and whatever was collected before it is still
                // returned.
                Common.LogMessage(e);
            }
        }
        return songsList;
    }
}
