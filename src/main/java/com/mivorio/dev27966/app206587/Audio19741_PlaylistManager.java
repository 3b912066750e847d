/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, and reports each
 * outcome through broadcasts that carry the filename, playlist id or status extras. Loading fills
 * the static playlist field that other code reads through getPlaylist. Expanding reads that field,
 * builds a larger playlist from four resource string arrays, replaces the field with it and can
 * then save it. Each step records a PlaylistStatus both in a volatile field and in a private
 * SharedPreferences file, so the static queries can read progress from any context. Cancel
 * requests are handled on the main thread in onStartCommand, which flags the running loader or
 * expander.
 */
package com.mivorio.dev27966.app206587;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19741_PlaylistManager
extends IntentService
{
	private static final String ACTION_LOAD   = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_SAVE   = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	
	static final String ACTION_EXPAND = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.action.EXPAND"; //$NON-NLS-1$

	// When playlist has been loaded from file
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

	// When playlist could not be loaded from file
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$	

	// When playlist has been expanded
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$	

	// When playlist has been saved to file
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	
	static final String BROADCAST_ERROR = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.ERROR";
	
	// Extras
	static final String EXTRA_FILENAME                  = "com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	/**
	 * A zero or negative value turns off the staleness check in loadPlaylist; without the extra,
	 * the 24-hour default applies.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS         = "com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	static final String EXTRA_PLAYLIST_ID               = "com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	/**
	 * These four resource ids default to 0 when absent, so every expand request has to supply all
	 * of them for getStringArray to find the arrays.
	 */
	static final String EXTRA_FILES_RES_ID			    = "com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TITLES_RES_ID			    = "com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_DESCRIPTIONS_RES_ID	    = "com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	static final String	EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_STATUS                    = "com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS";
	/**
	 * Read only when the filename is not the empty string; a null filename still reads the flag,
	 * and savePlaylist then reports ERROR_SAVING.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default properties
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;	// 24 hours

	// SharedPreferences
	static final String PREFERENCES_FILENAME = "com.mivorio.dev27966.app206587.Audio19741.PlaylistManager"; //$NON-NLS-1$
	/**
	 * Stored as the enum constant's name and turned back into the constant with valueOf in
	 * getStatus.
	 */
	static final String PREFERENCE_STATUS    = "STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	static Playlist getPlaylist() { return playlist; }
	static void setPlaylist(Playlist playlist) { Audio19741_PlaylistManager.playlist = playlist; }

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand request
	 * may finish by saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written the key; valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			String statusName = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			st = PlaylistStatus.valueOf(statusName);
		}
		return st;
	}
	
	/**
	 * commit writes synchronously, so the persisted status is in place before the broadcast that
	 * follows each call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS /*$NON-NLS$*/, status.name());
				editor.commit();
			}
		}
	}
	
	public Audio19741_PlaylistManager() {
		super("Audio19741_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive one at a time on the worker thread, so a load, expand or save never
		// overlaps another in the same instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					Playlist p = loadPlaylist(filename, maxAgeLimit);
					// Catches a cancel flagged by onStartCommand as well as a loader or expander
					// marked CANCELLED, and gives it priority over any result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = p;	// Kept in static field, see getPlaylist()
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// The status extra holds whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}					
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local snapshot so a concurrent setPlaylist cannot swap the playlist
				// in the middle of expanding.
				final Playlist p = playlist;
				Playlist expandedPlaylist = null;
				if (p != null) {
					final String playlistId = p.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;		
					// For a null filename the check passes, because "".equals(null) is false.
					if (!"".equals(filename)) { //$NON-NLS-1$
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// True only when a cancel reached this instance before the expand request was
					// handled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						expandedPlaylist = null;
					}
					else if (p != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles    = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = p.description;
								playlistExpander.author = p.author;
								playlistExpander.genre = p.genre;
								playlistExpander.image = p.image;
								// The new playlist keeps the source's id, title, description,
								// author, genre and image, and the four arrays provide the
								// expanded entries.
								expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() wins over a built result, so a cancelled expansion
					// never replaces the static playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expandedPlaylist;	// Kept in static field, see getPlaylist()
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else {
					// Reached when no playlist has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded and is fresh; otherwise it returns null and
	 * leaves a status that explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeLimit) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before load, so time spent reading the file does not add to the age.
				// Example: with a 86,400,000 ms limit and a file timestamp 90,000,000 ms before
				// now, msecsSince exceeds the limit and the result is STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Check whether stale
					long msecsSince = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp in the future, is also treated as stale.
					if (maxAgeLimit > 0 && (msecsSince < 0 || msecsSince > maxAgeLimit)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means a later cancel targets the saver, although onDestroy
			// leaves it running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status extra comes from the instance field, so setStatus has to be called before this
	 * method for the broadcast to report the right outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}				
		sendBroadcast(broadcast);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a queued
		// request is still working. The cancel intent is then passed to super and queued, and
		// onHandleIntent ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}				
				// Stopping the service also calls onDestroy, which repeats the cancellation for
				// any loader or expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel whatever is running
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}	

}
