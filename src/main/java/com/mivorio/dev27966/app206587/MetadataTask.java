/*
 * Reads tags from an asset file descriptor on a background thread with MediaMetadataRetriever,
 * builds a TrackInfo, and hands it to a listener when done. doInBackground returns
 * TrackInfo.empty() when the descriptor is null or extraction throws. Cancellation clears the
 * listener, so onPostExecute then delivers nothing.
 */
package com.mivorio.dev27966.app206587;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Extracts the metadata of an asset file in the background. */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements BackgroundTask {
	private TrackInfoListener callback;

	public MetadataTask(TrackInfoListener callback) {
		this.callback = callback;
	}

	@Override
	protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		// Only the first descriptor is read; a null one goes straight to the empty result.
		if (params[0] != null) {
			try {
				final AssetFileDescriptor fd = params[0];
				// The start offset and length limit reading to this asset's region of the
				// underlying file.
				mmr.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// Artist falls back to METADATA_KEY_ALBUMARTIST when METADATA_KEY_ARTIST is null.
				return new TrackInfo.Builder()
					.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
						mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				// Releasing in finally frees the retriever whether or not extraction threw.
				try {
					mmr.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return TrackInfo.empty();
	}

	@Override
	protected final void onCancelled() {
		// Once the listener is dropped, a late onPostExecute cannot report to it.
		callback = null;
	}

	@Override
	protected final void onPostExecute(TrackInfo result) {
		if (!isCancelled() && callback != null) {
			callback.onTrackInfoLoaded(result);
		}
	}
}
