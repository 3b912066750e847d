/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the item, folder and type extras, opens the track's stream and hands it to
 * store. On a non-null content URI it sets that URI as the system default for the type. store
 * picks the public folder from the type and either lets the media store create the file (API 29
 * and up) or writes the file directly and registers its path. Exactly one broadcast, limited to
 * this package, goes out per intent.
 */
package com.mivorio.dev27966.app206587;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset under the
 * playlist's folder, or a file from its URL) into the matching public folder through the media
 * store, and makes it the default of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so senders and receivers
     * must use the same full strings.
     */
    private static final String PREFIX = "com.mivorio.dev27966.app206587.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and changes only after a URI was stored and set, so every
        // early exit and every caught exception reports failure.
        String action = PREFIX + "ERROR";
        if (item != null && item.url != null) {
            // The joined path is only used for assets: folder "pl" and url "a.ogg" give
            // "pl/a.ogg", while a null or empty folder leaves "a.ogg". Remote tracks open item.url
            // unchanged as a URL.
            String asset = folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url;
            // try-with-resources closes the input whether or not storing succeeds.
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream()) {
                Uri uri = store(in, item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = PREFIX + "RINGTONE_SET";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /** Writes the track into the public folder of its type and registers it; null when it can't. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Alarm and notification get their own folders; every other type value lands in the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one of these flags is true; for any other type value
        // all three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store owns the public folders: it makes the file, and the track is written into it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert URI skips the copy and is returned as null, which leaves the caller on
            // ERROR.
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            }
            return uri;
        }
        // Before API 29 the file is written straight into the public folder, truncating any file
        // of the same name, and only then registered with its absolute path in DATA.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; each chunk of up to 8192 bytes is
        // written as soon as it is read.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
