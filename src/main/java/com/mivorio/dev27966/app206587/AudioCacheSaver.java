/*
 * Service that persists one AudioCacheMap: the map arrives as a parcel extra, is written as UTF-8
 * JSON to a private app file, and the outcome goes back as a broadcast limited to this app's
 * package.
 */
package com.mivorio.dev27966.app206587;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map it is handed to the app's private file FILENAME (the cache index file
 * each screen names), then broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The loader reuses this prefix, so both services agree on extra names and broadcast actions.
     */
    static final String PREFIX = "com.mivorio.dev27966.app206587.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier content, and the stream is closed before the broadcast
        // goes out.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName()).putExtra(PREFIX + "extra.FILENAME", fileName));
    }
}
