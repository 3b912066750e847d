package com.mivorio.dev27966.app206587;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, saves and expands the single static current Playlist on one worker
 * thread, one intent at a time. It reports progress through a status kept in shared preferences
 * and through broadcasts. ACTION_CANCEL is acted on at once in onStartCommand.
 */
public class Audio19742_PlaylistManager extends IntentService {

    
    //// CONSTANTS \\\\

	public static final String ACTION_PREFIX = 
        "com.mivorio.dev27966.app206587.Audio19742.PlaylistManager.action";

	public static final String ACTION_LOAD = 
		ACTION_PREFIX + ".LOAD";
	public static final String ACTION_SAVE = 
	    ACTION_PREFIX + ".SAVE";
	public static final String ACTION_EXPAND = 
	    ACTION_PREFIX + ".EXPAND";
	public static final String ACTION_CANCEL = 
	    ACTION_PREFIX + ".CANCEL";

	public static final String BROADCAST_PREFIX = 
	    "com.mivorio.dev27966.app206587.Audio19742.PlaylistManager.broadcast";

	public static final String BROADCAST_ERROR = 
	    BROADCAST_PREFIX + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = 
	    BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
	    BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
	    BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
	    BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

	public static final String EXTRA_PREFIX = 
	    "com.mivorio.dev27966.app206587.PlaylistManager.extra";

	public static final String EXTRA_FILENAME = 
	    EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
	    EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
	    EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
	    EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
	    EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
	    EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
	    EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = 
	    EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
	    EXTRA_PREFIX + ".STATUS";

	private static final String KEY_STATUS = "STATUS";

    private static final String PREFS_STATUS = 
        "com.mivorio.dev27966.app206587.Audio19742.PlaylistManager";
    
	/**
	 * Used as the default load age when the intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L; // 1000 x 60 x 60 * 24

    
    //// VALUES \\\\

	private static Playlist currentPlaylist;

	/**
	 * Set only by ACTION_CANCEL and never cleared in this class. It is volatile because
	 * onStartCommand writes it on the main thread and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;


    //// CONSTRUCTOR \\\\

	public Audio19742_PlaylistManager() {
		super("Audio19742_PlaylistManager"); // Name the worker thread.
	}


    //// STATIC METHODS \\\\

	/**
	 * Reads the PlaylistManager status last stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The same private preferences file is written by setStatus, so any component in the app
		// can read the status without binding to the service.
		prefs = context.getSharedPreferences(PREFS_STATUS, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
    /**
     * Gets the PlaylistManager's current Playlist.
     * 
     * <p>The PlaylistManager has a single, static Playlist that can be 
     * accessed by other classes in the app. If the Playlist is null 
     * there is no current Playlist.
     * 
     * @return The PlaylistManagers current Playlist, or null if there 
     * isn't one.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the PlaylistManager's current Playlist.
	 * 
	 * @param playlist The new current Playlist, or null.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * <p>Gets an indication of whether or not the PlaylistManager is 
     * currently expanding a Playlist.
     * 
     * @param context Any Context from within the app to be used in 
     * accessing global values.
     * @return True if the PlaylistManager is currently expanding a 
     * playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus;
    	
    	playlistStatus = readStatus(context);
    	
		return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * <p>Gets an indication of whether or not the PlaylistManager is 
     * currently loading or expanding a Playlist.
     * 
     * @param context Any Context from within the app to be used in 
     * accessing global values.
     * @return True if the PlaylistManager is currently loading or 
     * expanding a playlist, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus;
    	
    	playlistStatus = readStatus(context);
    	
		return (playlistStatus == PlaylistStatus.LOADING 
				|| playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * <p>Gets an indication of whether or not the PlaylistManager is 
     * currently saving or expanding a Playlist.
     * 
     * @param context Any Context from within the app to be used in 
     * accessing global values.
     * @return True if the PlaylistManager is currently saving or 
     * expanding a playlist, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus;
    	
    	playlistStatus = readStatus(context);
    	
		return (playlistStatus == PlaylistStatus.SAVING 
				|| playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads the Playlist with the specified filename from storage.
     * 
     * <p>If the file is not older than the max age param, this method 
     * loads the Playlist and returns it. If the file is older 
     * than the specified max age, or if an error is encountered
     * when loading the file, null is returned.
     * 
     * @param filename The filename of the Playlist.
     * @param maxAgeMillisecs If the Playlist file was written to 
     * storage longer ago than this (in milliseconds), it will 
     * not be loaded and null will be returned. If maxAgeMillisecs 
     * is 0 or less the file will be loaded regardless of age.
     * @return The Playlist itself, or null if the PlaylistManager 
     * was unable to load it.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		store = new Playlist.PlaylistFile();

		if (store != null) {
			try {
				boolean loadPlaylist; 
				long playlistAgeMillisecs;

				// Load the playlist
				
				playlistAgeMillisecs = System.currentTimeMillis();
				
				store.load(this, filename);
				
				// A cancelled open returns null and leaves the status unchanged, normally
				// LOADING; a failed one is ERROR_LOADING.
				if (!store.isCancelled()
						&& !store.isFailed()) {
					// Age is now minus the stored timestamp. For example, now 10,000 and timestamp
					// 4,000 gives 6,000, which loads only if maxAgeMillisecs is 6,000 or more, or
					// is 0 or less. A timestamp in the future gives a negative age, which counts
					// as stale unless the age check is off.
					playlistAgeMillisecs = (playlistAgeMillisecs 
						- store.timestamp);
											
					loadPlaylist = (maxAgeMillisecs <= 0 
							|| (playlistAgeMillisecs >= 0 
							&& playlistAgeMillisecs <= maxAgeMillisecs));

					if (loadPlaylist) {
						loadedPlaylist = store.getPlaylist(this);
						// FRESH is set only after getPlaylist() returns; if it throws, ERROR_LOADING
						// replaces it.
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return loadedPlaylist;
	}

    /**
     * Saves a Playlist to storage.
     * 
     * @param playlist The Playlist to be saved.
     * @param filename The filename to be used for the saved Playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		// A null playlist, or a null or empty filename, fails without creating a store.
		if (playlist == null 
			|| filename == null 
			|| "".equals(filename)) {
    		// The status is set before broadcastError because the broadcast carries the current
    		// status.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		// SAVING is set here too, because the save-after-expand path arrives with the status
    		// still EXPANDED.
    		setStatus(PlaylistStatus.SAVING);
    		store = new Playlist.PlaylistFile(playlist);
    		if (store != null) {
    			try {
    				store.save(this, filename);
    				// Send a broadcast indicating the Playlist has been saved.
    				setStatus(PlaylistStatus.SAVED);
    		        intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
    			}
    			catch (IOException e) {
					e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    	    		broadcastError(filename, null);
    			}
    		}
    	}
    }
    
    /**
     * Cache the current PlaylistManager status.
     * 
     * <p>The status is kept in a field and also stored in the shared 
     * preferences, where other classes can read it.
     * 
     * @param status The PlaylistManager status.
     */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		this.status = status;

		prefs = getSharedPreferences(PREFS_STATUS, MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so the new value is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
     * Broadcast an error message.
     * 
     * <p>The current PlaylistManager status is added as an extra.
     * 
     * @param filename Name of the file that was being processed. 
     * Only included in the error broadcast if it's not null.
     * @param playlistId ID of the Playlist that was being processed. 
     * Only included in the error broadcast if it's not null.
     */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		
		// Send a broadcast indicating the operation failed or was cancelled.
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status starts as UNKNOWN and setStatus would fail on null at name(), so this is never
		// null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	

    /*
     * Called by the Android system when the Service is created.
     */
    @Override 
    public void onCreate() {
		super.onCreate();
    }

    /*
     * Called by the Android system when the Service is about to be 
     * destroyed. Cancels any load or expansion still in progress.
     */
    @Override
    public void onDestroy() {
  		// A save in progress is left to finish; only a store that is reading or writing under
  		// another status is marked cancelled.
  		if (status != PlaylistStatus.SAVING) {
   			if (store != null
   				&& (store.isPending()
   					|| store.isRunning())) {
		    		store.state = Playlist.PlaylistFile.FileState.CANCELLED;
   			}
   		}
   		if (expander != null
   			&& (expander.isPending()
   				|| expander.isRunning())) {
   			expander.cancel();
   		}
    	super.onDestroy();
    }

   /* This overrides IntentService's abstract method onHandleIntent().
     * 
     * <p>This method is run on the IntentService's worker thread. 
     * IntentService processes the intents sequentially.
     * 
     * <p>The parameter is the passed Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	String action;
		Intent resultIntent;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist loadedPlaylist;
				String filename;
    			long maxAgeMillisecs;
				
				// Indicate that a load is starting.
				setStatus(PlaylistStatus.LOADING);
				
    			filename = intent.getStringExtra(EXTRA_FILENAME);
			    // Pass 0 or less to load regardless of age.
			    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						ONE_DAY_IN_MILLISECS);

				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Report a cancellation requested while loading.
					if (cancelled 
						|| (store != null && store.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
					        if (loadedPlaylist != null) {
								// Indicate that the Playlist has been loaded.
						        resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // currentPlaylist is assigned before the broadcast, so receivers
						        // calling getCurrentPlaylist see the new playlist.
						        currentPlaylist = loadedPlaylist;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(resultIntent);
					        }
						} else {
							// Indicate that there wasn't a fresh Playlist to be loaded.
					        resultIntent = new Intent();
					        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
					        resultIntent.putExtra(EXTRA_STATUS, status.name());
					        resultIntent.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(resultIntent);
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				String filename;
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Resources resources;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist originalPlaylist;
				Playlist expandedPlaylist;
				boolean saveAfterExpanding = false;

				// Indicate that an expand is starting.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Check the original Playlist is valid.
				originalPlaylist = currentPlaylist;
				// Expansion works on the static current playlist; with none, ERROR_EXPANDING is
				// broadcast with no id.
				if (originalPlaylist != null) {
					expandedPlaylist = null;
					// Prepare playlist fields.
					playlistId = originalPlaylist.id;
					// Read the resource IDs of the item string arrays.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			    	// Check whether the expanded Playlist is to be saved 
			    	// after expansion, and under which filename.
			        filename = intent.getStringExtra(EXTRA_FILENAME);
			        // Saving is switched off only for an empty filename. A null filename keeps the
			        // flag, and savePlaylist then reports ERROR_SAVING.
			        if (!"".equals(filename)) {
				    	saveAfterExpanding = intent.getBooleanExtra(
				    			EXTRA_SAVE_AFTER_EXPANDING, false);
			        }
			    	
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
			    	} else if (originalPlaylist != null) {
			    		resources = getResources();
    					if (resources != null) {
    						// Prepare an expander and expand the original Playlist to
    						// generate the expanded Playlist.
    						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
    						if (expander != null) {
        						files = resources.getStringArray(filesResId);
    		    				titles = resources.getStringArray(titlesResId);
    		    				descriptions = resources.getStringArray(descriptionsResId);
    		    				trackTypes = resources.getStringArray(trackTypesResId);
    							expander.author = originalPlaylist.author;
    							expander.info = originalPlaylist.info;
    							expander.description = originalPlaylist.description;
    							expander.image = originalPlaylist.image;
    							// expander.cancel() from the main thread can stop this call, which
    							// is why the expander is checked for cancellation afterwards.
    							expandedPlaylist = expander
    								.expand(files, titles, descriptions, trackTypes)
    								.build();
    						}
    					}
			    	}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
				    	if (expandedPlaylist != null) {
							// Indicate that we've got a fresh expanded playlist
							setStatus(PlaylistStatus.EXPANDED);
							// Indicate that the Playlist has been expanded.
					        if (expandedPlaylist != null) {
						        resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The expanded playlist replaces the original before the broadcast
						        // goes out.
						        currentPlaylist = expandedPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						        sendBroadcast(resultIntent);
					        }
					        // The save moves the status from EXPANDED through SAVING to SAVED or
					        // ERROR_SAVING, and sends its own broadcast.
					        if (saveAfterExpanding) {
					        	savePlaylist(expandedPlaylist, filename);
					        }
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
					        broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				Playlist originalPlaylist;
				String filename;
				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				originalPlaylist = currentPlaylist;
				// Indicate that a save is starting.
				setStatus(PlaylistStatus.SAVING);
				// Get parameters from the intent param.
		        filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(originalPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand().
			}
		}
    }

    /**
     * This overrides IntentService's onStartCommand() method to allow the 
     * PlaylistManager to handle cancel intents immediately, even while the 
     * worker thread is still processing other intents.
     * 
     * @param intent Intent describing parameters the PlaylistManager will use 
     * to perform the cancellation.
     * 
     * @param flags 0 or a combination of START_FLAG_REDELIVERY and 
     * START_FLAG_RETRY.
     * 
     * @param startId A unique integer representing this specific request to 
     * start. Use with stopSelfResult().
     * 
     * @return An indication of how the service should act when it returns from 
     * the intent and then is killed. Possible values are START_STICKY, 
     * START_NOT_STICKY, START_REDELIVER_INTENT, and START_STICKY_COMPATIBILITY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action;

    	if (intent != null) {
    		action = intent.getAction();
    		if(ACTION_CANCEL.equals(action)) {
    			// Set a flag to be checked by onHandleIntent().
    			cancelled = true;
       			// Attempt to stop a load/save or expand operation 
       			// that is still running.
   		    	if (store != null) {
    		    		// Marking the state is the only way to stop the store; it is checked
    		    		// inside the store's own read and write.
    		    		store.state = Playlist.PlaylistFile.FileState.CANCELLED;
    			}
           		if (expander != null) {
           			expander.cancel();
           		}
               	// The service stops once the queue is handled, and onDestroy then cancels any
               	// expander still pending or running.
               	stopSelf();
    		}
    	}
    	// The cancel intent is still passed to super, so IntentService queues it like any other.
    	return super.onStartCommand(intent, flags, startId);
    }
}
