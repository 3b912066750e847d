/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. setStatus keeps progress as a PlaylistStatus in a field
 * and in shared preferences, so other components can poll it through the static getStatus helpers.
 * A static field holds the loaded or expanded playlist; expand and save read it, and
 * getCurrentPlaylist exposes it. A cancel request is caught in onStartCommand on the main thread.
 * There it flags the service and marks the active loader or expander cancelled, so the running
 * request can report CANCELLED_LOADING or CANCELLED_EXPANDING.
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

public class Audio19739_PlaylistManager extends IntentService
{

    /**
     * The name passed to IntentService labels its worker thread. status starts as UNKNOWN in
     * memory, while the stored status keeps whatever was last committed.
     */
    public Audio19739_PlaylistManager()
    {
        super("Audio19739_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the shared static playlist, which is null until a load or expand succeeds or
     * setCurrentPlaylist supplies one.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loaded and is fresh enough. A load that is cancelled leaves the
     * caller's LOADING status in place; one that failed without an exception is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is read before loading, so a slow load does not add to the age. With
                // the default limit of 86,400,000 ms, a file stamped two days earlier has an age
                // near 172,800,000 and is STALE. A future timestamp gives a negative age and is
                // STALE too, and a limit of zero or less turns the check off.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever committed. Enum.valueOf throws if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the field first, because broadcastError and the not-loaded broadcast read it. It then
     * commits synchronously, so the stored status is written before the broadcast that usually
     * follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlistToSave, String fileName)
    {
        // A null or empty file name, a null playlist, or an IOException all end in ERROR_SAVING
        // plus an error broadcast; only success returns early.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If we failed in any point above, set the
        // state to ERROR_SAVING and broadcast that
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sends the status field as EXTRA_STATUS, so callers must set the error status first. The file
     * name and playlist id extras are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the request already running instead of waiting behind it. The flag is never cleared, so
        // later requests in this instance also see it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // we only handle cancellation from here
                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Try to clean up resources

        if (status != PlaylistStatus.SAVING && loader != null) {
            // A pending or running loader is cancelled only when no save is in progress, so
            // shutdown does not cut a save short.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist loadedPlaylist = null;

                // If the file name was empty or missing, we can take this shortcut and exit early
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Three signals count as cancellation afterwards: the service flag, a loader
                    // marked CANCELLED by onStartCommand, or an expander left cancelled by an
                    // earlier request. In that case any playlist loaded is dropped.
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                    // We have a chance to get cancelled during loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // If we loaded a playlist, broadcast that it has been loaded
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers that call getCurrentPlaylist
                                // see the new playlist; the status stays FRESH.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Committed first, so isExpanding and both combined checks report true for the
                // whole request.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistToExpand.id;
                    // The four ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must pass
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName)? false
                                                          : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // We have a chance to get cancelled before expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the source playlist's id, title, subtitle,
                                // description and image; expand receives the four resource string
                                // arrays, and build returns the new playlist.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = playlistToExpand.title;
                                    expander.subtitle = playlistToExpand.subtitle;
                                    expander.description = playlistToExpand.description;
                                    expander.image = playlistToExpand.image;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Sift it and see what happened with the result

                    // Cancelled while expanding
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is checked before the result, so a playlist from a
                        // cancelled expander is discarded and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // If we expanded a playlist, set it up and broadcast that it finished
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, as the load path
                            // does; the optional save below then writes this expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist if we've been asked to
                        if (saveAfterExpanding) {
                             savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        // Expand failed and no cancellation request
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached only when no cancel was flagged, since a flagged cancel was
                        // already reported as CANCELLED_EXPANDING above.
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and writes whatever currentPlaylist holds; if
                // there is none, it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Static, so every instance and every caller in the process share it, and it outlives the
     * service; it is not persisted.
     */
    static private Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read and cancel them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    static final private String PREFS_NAME                          = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager";
    static final private String PREFS_KEY_STATUS                    = "STATUS";

    static final public String ACTION_LOAD                         = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.action.LOAD";
    static final public String ACTION_EXPAND                       = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.action.EXPAND";
    static final public String ACTION_SAVE                         = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.action.SAVE";
    static final public String ACTION_CANCEL                       = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.action.CANCEL";

    static final public String BROADCAST_PLAYLIST_LOADED           = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final public String BROADCAST_PLAYLIST_NOT_LOADED       = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final public String BROADCAST_PLAYLIST_EXPANDED         = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final public String BROADCAST_PLAYLIST_SAVED            = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final public String BROADCAST_ERROR                     = "com.mivorio.dev27966.app206587.Audio19739.PlaylistManager.broadcast.ERROR";

    static final public String EXTRA_FILENAME                      = "com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME";
    static final public String EXTRA_MAX_AGE_MILLISECS             = "com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final public String EXTRA_FILES_RES_ID                  = "com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID";
    static final public String EXTRA_TITLES_RES_ID                 = "com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID";
    static final public String EXTRA_DESCRIPTIONS_RES_ID           = "com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final public String EXTRA_TRACK_TYPES_RES_ID            = "com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final public String EXTRA_PLAYLIST_ID                   = "com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID";
    static final public String EXTRA_SAVE_AFTER_EXPANDING          = "com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final public String EXTRA_STATUS                        = "com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS";

    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the product is computed in int and fits.
     */
    static final public long   DEFAULT_MAX_AGE_MILLISECS           = 1 * 24 * 60 * 60 * 1000;
}
