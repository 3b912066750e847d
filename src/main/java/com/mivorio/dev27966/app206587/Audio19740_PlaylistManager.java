/*
 * Runs on an IntentService worker thread and handles four actions: LOAD, EXPAND, SAVE and CANCEL,
 * all for one shared playlist. Every step records a PlaylistStatus in a volatile field and also in
 * private SharedPreferences, so other components can poll it through the static readStatus helpers
 * without a service instance. Results go out as broadcasts. The current playlist sits in a static
 * field: LOAD sets it, EXPAND reads it and replaces it and can then chain a save, and SAVE writes
 * it to a file. CANCEL takes effect in onStartCommand, before the intent is queued. It sets a
 * flag, cancels the active file or expander and stops the service.
 */
package com.mivorio.dev27966.app206587;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19740_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance within the process. A successful LOAD or
     * EXPAND sets it, and so does setCurrentPlaylist. EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Mirrors the value last persisted by setStatus. onDestroy checks it so that a save in
     * progress is not marked cancelled. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL arriving in onStartCommand. The worker thread checks it after a load
     * and both before and after an expansion.
     */
    private volatile boolean cancelled;
	
    public Audio19740_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio19740_PlaylistManager");
    }
	
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, failed, or cancelled. A maxAgeMillis of zero
     * or less turns off the age check. A timestamp in the future (negative age) counts as stale.
     * For example, with a one-day limit of 86400000, a file written 25 hours ago has an age of
     * 90000000 and is STALE. If load() ends cancelled without an exception, the status is left as
     * the caller set it; if it failed without one, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark this
        // load cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load() so that the time spent opening is not added to the age.
                final long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long playlistAge = currentTime - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is converted to a Playlist only when it is not stale. This
                        // happens when the age check is disabled or the age falls in the range 0
                        // to maxAgeMillis.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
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
     * Reads the persisted status, so it works from any context, even when the service is not
     * running. It returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf needs an exact enum constant name. setStatus only ever writes
                // status.name(), so the stored value converts back.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. A successful write sets SAVED and sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field that a load or earlier save used. onDestroy then sees this save's
            // file, but skips cancelling it while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Finished saving playlist to file
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the preferences. The preferences file name and the "STATUS"
     * key must match readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously before returning, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field at send time, so every caller sets the error status
     * before calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Reports an error together with the current status
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper does one preferences read and compares the result against the listed states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is left to finish. Only a pending or running load is marked cancelled, by setting
        // the file state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // The expander is cancelled through its own cancel() method, whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the extras are validated, so pollers see activity at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME");
                // Defaults to one day, DateUtils.DAY_IN_MILLIS = 86400000. A value of 0 or less
                // disables the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result, so a playlist that loaded fully is dropped
                    // if the flag was set meanwhile. playlistExpander may still hold the expander
                    // from an earlier EXPAND on this instance, and its cancelled state counts too.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Loaded playlist
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers that call getCurrentPlaylist
                            // see the new playlist. The status stays FRESH, as set by
                            // loadPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Unable to load playlist
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.action.EXPAND".equals(action)) {
                // Expanding playlist
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during the expansion does not
                // change the source partway through.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each of the four ids must name a string-array resource. 0 is the default
                    // when an extra is absent.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off here. A null filename keeps the extra's
                    // value, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field so that CANCEL and onDestroy can reach it
                            // during expand().
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Author, location, description and image are copied from the
                                // source. Id and title go through the constructor.
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.location = playlistToExpand.location;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.image = playlistToExpand.image;
                                // The four arrays are read from resources and passed to expand().
                                // build() then produces the playlist that replaces the current
                                // one.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Uses the id captured before expansion, so the error carries the source
                    // playlist's id.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before the broadcast. The static field is replaced, so a
                        // later SAVE writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Finished expanding the playlist
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Save the expanded playlist?
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, so EXPANDED does not remain the final persisted state.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is loaded, so the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment, which may be a loaded or
                // an expanded playlist.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so it maps to an empty
        // action that matches nothing.
        final String action = (intent == null) ? "" : intent.getAction();
        // This runs on the main thread while the worker may be busy, which is why the shared
        // fields are volatile.
        if ("com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy repeating the cancellation
            // checks.
            stopSelf();
        }

        // The CANCEL intent is still handed to IntentService and queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
