/*
 * Service that loads a cache index file on request: onHandleIntent takes the file name from the
 * intent, read turns the file's bytes into an AudioCacheMap, and the result or the error goes back
 * as a broadcast to this app's own package.
 */
package com.mivorio.dev27966.app206587;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME and broadcasts
 * AudioCacheLoader.broadcast.LOADED with FILENAME and AUDIO_CACHE; a missing file gives an empty
 * map. An unreadable one gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = AudioCacheSaver.PREFIX;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent message = new Intent().addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(PREFIX + "extra.FILENAME", fileName);
        try {
            // read runs before setAction, so when it throws the action becomes ERROR and no
            // AUDIO_CACHE extra is added.
            message.putExtra(PREFIX + "extra.AUDIO_CACHE", read(fileName));
            message.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            message.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(message);
    }

    private AudioCacheMap read(String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Copies up to 8192 bytes at a time until read returns -1, so the whole file is in
            // memory before decoding.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }
}
