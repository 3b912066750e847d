/*
 * Loads, expands and saves a shared playlist on the background worker of an IntentService, one
 * queued request at a time. Each request is chosen by its intent action. Progress goes into a
 * status enum that setStatus keeps both in a field and in private preferences, so the static
 * getters can read it from other components. Results go out as broadcasts that carry the file
 * name, the playlist id or the status name. A cancel request is caught in onStartCommand, which
 * runs ahead of the queue, and stops any load or expansion that is in progress.
 */
package com.mivorio.dev27966.app206587;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19744_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the last status, so that getStatus sees the
     * same value from any context.
     */
    private static final String PREFS_NAME = "com.mivorio.dev27966.app206587.Audio19744.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy reach these fields from a different thread
     * than onHandleIntent, which runs on the worker.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio19744_PlaylistManager() {
        super("Audio19744_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns null unless the stored playlist exists and is fresh enough. If the store reports
     * cancellation without throwing, the status is left as the caller set it; an error without
     * throwing is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	// now is taken before load, so the time spent reading the file is not counted in the
    	// playlist's age.
    	Playlist result = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {		
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// With the default 86,400,000 ms maximum, a playlist stamped two hours earlier
					// has an age of 7,200,000 and is FRESH. A timestamp in the future gives a
					// negative age and counts as STALE unless the maximum is non-positive.
					long playlistAge = now - playlistStore.timestamp;
					// A non-positive maximum age means the stored playlist never goes stale.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {				
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers get the last state
     * even when no service instance exists. The stored text is turned back into the enum with
     * valueOf, which throws for a name that is not an enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null or empty file name skips the save entirely and ends in ERROR_SAVING with an error
     * broadcast. An IOException during save ends the same way after its stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
   			playlistStore = new Playlist.PlaylistFile(playlist);
   			if (playlistStore == null) {
   				return;
   			}
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
				// This return keeps a successful save from reaching the error status and broadcast
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }
    
    /**
     * The field is updated first, then the name is written with commit, which writes
     * synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, value.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The broadcast always carries the current status name, which tells receivers which operation
     * failed; file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
		broadcastIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);    	
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {    	
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading as well.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING is also reported as saving.
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
	@Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A store that is saving is left alone, so a save in progress is not marked cancelled when
    	// the service is destroyed.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
    		playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME");
            	// Default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
            	long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            	if (fileName != null && !"".equals(fileName)) {
            		Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                	// Loading counts as cancelled if the cancel flag is set or if the store or
                	// expander reports cancellation, even when a playlist was returned.
                	if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                		if (playlist != null) {
		                	if (playlist != null) {
								Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			currentPlaylist = playlist;
				    			broadcastIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", fileName);
				    			sendBroadcast(broadcastIntent);			    			
		                	}
                		} else {
		    				// The status here is whatever loadPlaylist left, such as STALE,
		    				// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
		    				// loaded.
		    				Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			broadcastIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS", status.name());
			    			broadcastIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", fileName);
			    			sendBroadcast(broadcastIntent);    				
                		}    				
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);                		
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
            	}
            } else if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion builds on the playlist left by an earlier LOAD or EXPAND; if there is
            	// none, the request fails at once with ERROR_EXPANDING.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
		            String playlistId = playlist.id;
		            // Each resource id defaults to 0 when its extra is absent, and getStringArray
		            // is then asked for id 0.
		            int filesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID", 0);
		            int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String fileName = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME");
		            // The save flag is ignored only when the file name is exactly the empty
		            // string.
		            boolean saveAfterExpanding = (!"".equals(fileName) ? intent.getBooleanExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
	            	if (!cancelled) {
		            	if (playlist != null) {
		            		String[] files = null;
		            		String[] titles = null;
		            		String[] descriptions = null;
		            		String[] trackTypes = null;
		            		Resources resources = getResources();
		            		if (resources != null) {		            				
		            			// The expander starts from the current playlist's id, title,
		            			// author, image, description and location, then adds the four
		            			// parallel string arrays from resources and builds a new playlist.
		            			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            			if (playlistExpander != null) {
			    	                files = resources.getStringArray(filesResId);
			    	                titles = resources.getStringArray(titlesResId);
			    	                descriptions = resources.getStringArray(descriptionsResId);
			    	                trackTypes = resources.getStringArray(trackTypesResId);
		    	                    playlistExpander.author = playlist.author;
		    	                    playlistExpander.image = playlist.image;
		    	                    playlistExpander.description = playlist.description;
		    	                    playlistExpander.location = playlist.location;
		    	                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		            			} else
		            				playlist = null;
		            		} else
		            			playlist = null;
		            	}
	            	} else {
	            		// Cancelled before expansion began; playlist is set to null so that the
	            		// branches below neither publish nor save it.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	playlist = null;
	            	}
	            	// Checked after expansion, because a cancel from onStartCommand can arrive
	            	// while expand is running.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);	                	
	            	} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					    if (playlist != null) {
							Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The expanded playlist replaces the shared current playlist before
				    		// receivers are told, so their calls to getCurrentPlaylist return the
				    		// new one.
				    		currentPlaylist = playlist;
				    		broadcastIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    			sendBroadcast(broadcastIntent);
		            	}
	            		// Saving runs on the same worker call, after the EXPANDED broadcast, so
	            		// the status moves on from EXPANDED to SAVING and then SAVED or
	            		// ERROR_SAVING.
	            		if (saveAfterExpanding)
	            			savePlaylist(playlist, fileName);			            			
	            	} else if (!cancelled) {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again; setting it here covers the case where
            	// savePlaylist rejects a null playlist or file name before doing so.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.action.CANCEL".equals(action)) {
            	// See onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
        	// Runs on the main thread before the intent is queued, so cancellation takes effect
        	// while an earlier request is still being handled. The intent is still passed to super
        	// and queued, where it does nothing.
        	if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (playlistStore != null)
            		playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	if (playlistExpander != null)
            		playlistExpander.cancel();
            	stopSelf();
        	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
