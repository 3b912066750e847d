/*
 * Runs playlist jobs one request at a time on a background worker: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a file, with each outcome reported as a broadcast. onHandleIntent dispatches by
 * action; loadPlaylist and savePlaylist wrap Playlist.PlaylistFile, and EXPAND drives a
 * Playlist.PlaylistExpander. A successful LOAD or EXPAND stores its result in a static field, and
 * later EXPAND and SAVE requests read that field, so they need an earlier success or a call to
 * setLoadedPlaylist. Every status change is also written to SharedPreferences, so the static query
 * methods can read it from any context. CANCEL is handled in onStartCommand on the main thread, so
 * it can flag a job that is already running.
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

public class Audio19746_PlaylistManager extends IntentService
{
    /**
     * onHandleIntent accepts these actions, except ACTION_CANCEL, which takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.action.CANCEL";

    /**
     * Intent extras. When absent, the integer resource-ID extras read as 0 and the max-age extra
     * reads as one day.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app206587.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Private preferences file and the key under which setStatus stores the PlaylistStatus
     * constant name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance in the process. Only successful LOAD and EXPAND
     * results replace it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. They give a cancel request a way to reach the
     * running job.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request. Checked after a load and both before and after an expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read it to
     * report why a job failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio19746_PlaylistManager()
    {
        super("Audio19746_PlaylistManager");
    }

    /**
     * Returns a playlist only if the load neither failed nor was cancelled and the file's
     * timestamp is within maxAgeMillisecs. Otherwise it returns null and records the reason as the
     * status, except on cancel, where the caller sets the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from when the request
                // started, not from when the read ended.
                final long currentMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status stays unchanged and null is returned; a failed load is
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                {
                    // Cancelled or interrupted
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000
                    // ms before the request gives an age above the limit, so it is STALE. A
                    // negative age, meaning a timestamp in the future, is also STALE. A
                    // maxAgeMillisecs of 0 or less turns the check off.
                    long age = currentMillisecs - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                    {
                        // Consider the loaded playlist as invalid due to being too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, separate from other I/O errors, so
                // NOT_LOADED receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only the success path returns early, after the SAVED broadcast. A null playlist, a null or
     * empty filename and an IOException all fall through to ERROR_SAVING and an error broadcast
     * that carries the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if ((playlistToSave == null) || (filename == null) || "".equals(filename))
        {
            // Error
        }
        else
        {
            // SAVING is recorded before writing because onDestroy reads it and leaves the loader
            // alone while a save is in progress.
            setStatus(PlaylistStatus.SAVING);
            // Reassigning loader means a CANCEL now sets this saving file object's state to
            // CANCELLED.
            loader = new Playlist.PlaylistFile(playlistToSave);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                    // Skips the error reporting below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * These queries read the persisted status, not the instance field, so they can be called
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audio19746_PlaylistManager.PREF_STATUS))
        {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            storedStatus = PlaylistStatus.valueOf(statusStr);
        }
        return storedStatus;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        Audio19746_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so getStoredStatus sees the new status before any broadcast
     * that follows it is sent.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers know which failure occurred. The filename and
     * the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Sees CANCEL as soon as it is sent, even while onHandleIntent is still busy with an earlier
     * intent. The intent is still passed to super, so it is queued, and onHandleIntent ignores it
     * when it arrives. stopSelf leads on to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not marked cancelled while the status is SAVING, so destroying the service
        // does not flag a save in progress. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default to 1 day
                Playlist playlist = null;

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back. This also replaces the
                    // LOADING status that loadPlaylist leaves behind on cancel.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // On every other outcome the previously loaded playlist stays in
                            // place.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, each set inside
                        // loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expands whatever the last LOAD or EXPAND left in loadedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null)
                {
                    Playlist playlist = null;

                    String currentPlaylistId = playlistToExpand.id;
                    // All four IDs must name string-array resources. getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default of 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. With a null filename and the flag
                    // set, savePlaylist runs, rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This branch leaves playlist null. The !cancelled test further down keeps a
                    // second error broadcast from being sent for the same request.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null)
                            {
                                // Expand the playlist
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folder and set-size settings are copied from the source
                                // playlist, so the expanded playlist keeps them.
                                expander.folderPath = playlistToExpand.folderPath;
                                expander.rescanFolder = playlistToExpand.rescanFolder;
                                expander.scanFolder = playlistToExpand.scanFolder;
                                expander.setSize = playlistToExpand.setSize;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over any playlist the build
                    // returned.
                    if ((expander != null) && expander.isCancelled())
                    {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving happens only after the EXPANDED broadcast, and its result
                            // arrives as a separate SAVED or ERROR broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // EXPAND with no loaded playlist fails at once, sending no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. If no playlist has been loaded or expanded, it
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do; handled in onStartCommand
            }
        }
    }
}
