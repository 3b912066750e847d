/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions;
 * loadPlaylist and savePlaylist wrap the file object, and broadcastError reports failures.
 * Progress is written by setStatus both to a field and to private SharedPreferences, so the static
 * getters can poll it without a service instance. The playlist produced by a successful load or
 * expand lives in a static field shared by all instances. CANCEL is caught in onStartCommand on
 * the main thread, where it sets a flag, marks the active file or expander cancelled and stops the
 * service.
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

public class Audio19745_PlaylistManager
    extends IntentService
{
    // ---------------
    // Package Methods
    // ---------------
    static Playlist getCurrentPlaylist() {
        // Null until a successful LOAD or EXPAND, or a call to setCurrentPlaylist, stores a
        // playlist.
        return currentPlaylist;
    }
    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when no service instance exists.
     */
    static PlaylistStatus getStatus(ContextWrapper rootContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name and the "STATUS" key must match the ones setStatus writes, or
        // every query falls back to UNKNOWN.
        SharedPreferences settings = rootContext.getSharedPreferences(
                "com.mivorio.dev27966.app206587.Audio19745.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper rootContext) {
        PlaylistStatus status = getStatus(rootContext);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper rootContext) {
        PlaylistStatus status = getStatus(rootContext);
        // EXPANDING makes both isLoading and isSaving true, so a caller waiting on either also
        // waits while an expand runs, which may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper rootContext) {
        PlaylistStatus status = getStatus(rootContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // ----------------
    // Private Methods
    // ----------------
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so onDestroy and onStartCommand can mark the load cancelled from the
        // main thread.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                long age;
                // A missing file throws FileNotFoundException and ends as NOT_FOUND; any other
                // IOException ends as ERROR_LOADING; both leave the result null.
                playlistFile.load(this, filename);
                // A cancelled load returns null without changing the status, so it stays LOADING; a
                // failed one is ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // fall through, just return null
                    if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // now is taken before the load, so the age is measured against the moment the
                    // load began.
                    age = now - playlistFile.timestamp;
                    // maxAgeMillis of zero or less turns the age check off. With the one-day
                    // default of 86,400,000, a file stamped two hours earlier has age 7,200,000
                    // and is FRESH; a timestamp in the future gives a negative age and is STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file yields no playlist, which onHandleIntent reports as
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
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

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as SAVE before any LOAD, or a null or empty filename skips
        // straight to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING must be set before the file field changes, because onDestroy leaves a file
            // alone while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                // The status is committed before the broadcast, so a receiver that calls getStatus
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadIntent = new Intent();
                broadIntent.setAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadIntent);

                // Returning here is what keeps a successful save from falling through to the error
                // status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the guard fails or save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * the call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev27966.app206587.Audio19745.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.ERROR");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadIntent);
    }

    // --------------------
    // Constructors/Startup
    // --------------------
    public Audio19745_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio19745_PlaylistManager");
    }

    // --------------
    // Public Methods
    // --------------
    @Override
    public void onCreate() {
        super.onCreate();

        // The service is being created
    }

    @Override
    public void onDestroy() {
        // cancel file activity if not saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        // The service is no longer used and is being destroyed
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME");
                // The default equals 86,400,000 ms, which fits in int arithmetic before widening
                // to long.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default to 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals counts as cancellation: the CANCEL flag, the file's
                    // state, or the expander's state.
                    if (! cancelled && (playlistFile == null || ! playlistFile.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadIntent = new Intent();
                                broadIntent.setAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can read it through
                                // getCurrentPlaylist; the status stays FRESH as loadPlaylist left
                                // it.
                                currentPlaylist = playlist;
                                broadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadIntent);
                            }
                        } else {
                            // STATUS holds whatever loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadIntent = new Intent();
                            broadIntent.setAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS", status.name());
                            broadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the playlist already in memory; with none, it ends at once
                // as ERROR_EXPANDING with no filename or id.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // A missing extra stays 0, which is not a valid resource id, so callers must
                    // supply all four arrays or getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the flag set savePlaylist
                    // still runs and rejects it as ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ! "".equals(filename) &&
                                    intent.getBooleanExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived earlier ends the job here without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in a field so CANCEL can reach it; the old playlist's id,
                                // title and metadata carry over to the new one.
                                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (playlistExpander != null) {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypeStrings[] = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.image = oldPlaylist.image;
                                    playlistExpander.genre = oldPlaylist.genre;
                                    // The four arrays are handed to expand together and build
                                    // returns the resulting playlist.
                                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    // Cancellation during expand is checked after it returns, and the old id is
                    // reported.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                Intent broadIntent = new Intent();
                                broadIntent.setAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, which carries the new playlist's
                                // id.
                                currentPlaylist = newPlaylist;
                                broadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                sendBroadcast(broadIntent);
                            }
                            // The save moves the status on from EXPANDED to SAVING and then SAVED
                            // or ERROR_SAVING, with its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared in-memory playlist; savePlaylist sets SAVING again or reports
                // ERROR_SAVING if nothing is loaded.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand() (too late for here).
            }
        }
    }

    /**
     * This runs on the main thread while onHandleIntent may be busy on the worker, which is why
     * the fields it touches are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the cancel request immediately, rather than in onHandleIntent,
        // which is queued and delayed.
        if (intent != null && "com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy once the running job returns.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // ------
    // Fields
    // ------
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last status written to preferences; broadcasts read it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by the worker thread and read on the main thread by onDestroy and onStartCommand.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by CANCEL and read by the LOAD and EXPAND paths.
     */
    private volatile boolean cancelled;
}
