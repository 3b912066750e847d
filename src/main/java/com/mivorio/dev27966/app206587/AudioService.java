package com.mivorio.dev27966.app206587;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. For now it holds only the playback states that a {@link Playlist} records;
 * playback itself comes with the service's own task.
 */
public class AudioService extends Service {
    /** The player's states. The names are mixed case because screens call valueOf on them. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
