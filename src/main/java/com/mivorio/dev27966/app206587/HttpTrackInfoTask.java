/*
 * MediaMetadataRetriever reads the tags on an AsyncTask worker, and any failure gives
 * TrackInfo.empty(). The retriever is always released. The result reaches the callback on the main
 * thread unless the task was cancelled.
 */
package com.mivorio.dev27966.app206587;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track over HTTP in the background. */
public final class HttpTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements BackgroundTask {
    private TrackInfoListener callback;

    public HttpTrackInfoTask(TrackInfoListener callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries no extra headers.
            mmr.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo.Builder()
                    .setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                // release runs in finally, so the retriever is freed on success and on failure.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // With the callback dropped, a cancelled task never reports.
        callback = null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (!isCancelled() && callback != null) {
            callback.onTrackInfoLoaded(result);
        }
    }
}
