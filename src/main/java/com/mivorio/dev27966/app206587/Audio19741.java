/*
 * Shows one fixed audio playlist with transport controls and keeps that view in step with a
 * playback service that outlives it. In onCreate the playlist is either built directly from
 * resource arrays or requested from Audio19741_PlaylistManager, which answers through broadcasts
 * handled by PlaylistManagerReceiver. onStart binds AudioService and registers the receivers, and
 * onStop undoes both. Service broadcasts then drive the seek bar, the time labels, the title and
 * the play/pause buttons. Most playback UI updates only act while isPlayingThisPlaylist holds,
 * meaning the service's playlist is the same as the activity's playlist field. Shuffle and repeat
 * modes live in one shared-preferences file and are pushed into both the local and the service
 * playlist; row context menus lead to ringtone setting, sharing, a track-info dialog and cache
 * actions.
 */
package com.mivorio.dev27966.app206587;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * callback that PlaylistAdapter rows report to, so one set of handlers serves both the controls
 * bar and the list.
 */
public class Audio19741 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The metadata or stream-info fetch started by onPrepareDialog for dialog 3. showTrackInfo and
     * prepareTrackInfoDialog clear it when a result arrives; a cancel of dialog 3 and onDestroy
     * cancel it.
     */
    BackgroundTask trackInfoTask;
    /**
     * Item whose info is being fetched. onSaveInstanceState stores it under "GettingTrackInfo", so
     * after recreation onCreate knows a fetch was under way and avoids the day-long playlist cache
     * age.
     */
    AudioItem pendingTrackItem;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; applyTrackInfo fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved across recreation and reapplied by a
     * posted scrollTo in applyTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the content of dialog 2; they are saved in onSaveInstanceState
     * and read back in onCreate so a shown dialog can be refilled after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills dialog 2 only
     * while it is set, and it is saved so recreation can restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu replays showRefreshMenu when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * serviceBound means onServiceConnected has run, serviceBinding means bindService was issued.
     * onStart checks both to avoid a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * The activity's playlist. It can be swapped for the service's own instance when both describe
     * the same playlist, after which index and state changes are shared.
     */
    private Playlist playlist;
    /**
     * Request type carried across the permission dialogs and the system settings screen: 1
     * ringtone, 2 notification sound, 3 alarm. pendingItemIndex holds the row; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and compared against the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * True when the playlist comes from the manager service rather than being built in place; it
     * gates saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private CacheLoader cacheLoader;
    /**
     * A live-stream URL equal to this value makes isNewHtml false, so onPrepareDialog shows empty
     * stream info instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; showRefreshMenu falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Tint for buttons, title and time labels; applyThemeColors replaces it from the toolbar theme
     * or a supplied swatch colour.
     */
    private int primaryColor = -536870913;
    private int toolbarColor;
    private TextView trackTitleView;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so posted work runs on the main thread; fetch listeners use it to
     * reach the dialogs.
     */
    private final Handler uiHandler = new Handler();

    private AudioService playerService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's LocalBinder; the service instance is read out of its
            // serviceReference.
            playerService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();

            // Picks up a pause of this playlist that began before this activity bound, so the
            // elapsed time starts blinking straight away.
            if (playerService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // If the service has no tracks yet it adopts this playlist without auto-playing. If it
            // already holds the same playlist, the activity adopts the service's instance and
            // points the adapter at it, so the playing index shows in the list. A different
            // playlist on the service is left alone.
            if (playlist != null && playerService != null) {
                Playlist current = playerService.getPlaylist();
                if (current == null || current.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(current)) {
                    playlist = current;
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(current);
                    }
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from stored preferences once the service is known, since
            // those modes were also just applied on the service side.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private boolean refreshPending;

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at this activity's own cache file on every connection.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio19741_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheLoader with the flag means a later connection starts without a loader
            // from the old one.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts, then appends a
     * space and the item URL when hasShareableUrl is true. For example title "Song", artist "A",
     * no album and year "1999" gives "Song (A, 1999)". With no title the URL alone is used, and
     * the non-empty result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String track;
            if (((track = item.title) != null) && (track.length() > 0)) {
                text = track;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // The parentheses appear only when at least one of artist, album and year is
                // non-empty; album alone with year gives "(Album, 1999)", year alone gives
                // "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String source = item.url;
                if ((source != null) && (source.length() > 0)) {
                    text = item.url;
                }
            }
        }

        // An empty text stays empty, so the callers share the screen's label instead.
        if (text.length() > 0) text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * The pending fields are set first because the permission answer arrives later in
     * onRequestPermissionsResult or the rationale dialog, and those read them. With the storage
     * grant already held the ringtone is set at once and the pending state is cleared.
     */
    private void checkStoragePermissionThenSet(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK requests the permission using pendingPermissionRequest
                // as the request code, so onRequestPermissionsResult can switch on 1, 2 or 3;
                // cancel, the negative button and back all clear the pending state.
                showTwoButtonDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio19741.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; other values set nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the age limit unchanged.
     * The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist from resources.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.action.LOAD", null,
                Audio19741.this, Audio19741_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19741_playlist.json");
        loadIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * From API 23 the system-settings write right is a special grant checked with
     * Settings.System.canWrite; earlier releases grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Applies the mode in three places, the service, the local playlist and the indicator, then
     * stores its name under "REPEAT_MODE" with a synchronous commit so loadRepeatMode sees it at
     * once. Menu paths pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside touches, which click neither button.
     */
    private void showTwoButtonDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /*
     * Event key used in analytics: the lowercased activity type followed by "_event".
     */
    private static String getEventKey() {
        // The result is always "audio_event"; every call in this class discards it.
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    /**
     * Reconciles the cache service's per-URL records with the playlist and with what the service
     * is playing, off the main thread, and reports whether the list needs redrawing. The activity
     * field must be set before execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio19741 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the Boolean cast holds.
            boolean update = ((Boolean) result).booleanValue();

            if (!isCancelled()) {
                if (update && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ((adapter != null)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;

            // Without both a playlist and a cache service there is nothing to reconcile, and false
            // is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean isNetworkAvailable = ConnectivityChecks.isAvailable();
                boolean download = ConnectivityChecks.isDownloadAllowed();

                // With a player service, play-status fields are reconciled as well; without one
                // only the downloaded flags are checked.
                if (activity.playerService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service plays another playlist the empty item stands in, so no row
                    // matches the stream cursor and every playing mark is cleared.
                    AudioItem playingItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks; ++i) {
                        // Checked once per track, so a cancel from onStop ends the loop at the
                        // next item rather than after the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceUri = audioItem.url;
                            boolean atStreamCursor = audioItem.isSameAs(playingItem);

                            if (activity.cacheService.contains(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                // A cached entry stays cached only when a network is connected and
                                // its file still exists; in every other case the flag is dropped
                                // and the list refreshed.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (isNetworkAvailable) {
                                        if ((activity.cacheService != null) && (sourceUri != null) && (sourceUri.length() > 0)) {
                                            String filename = activity.cacheService.getFilePath(sourceUri);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(sourceUri, false);
                                        update = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued items are downloaded only while downloading is allowed
                                // and the item is downloadable and not a live stream; both flags
                                // passed are false, unlike the context-menu download with
                                // autoplay.
                                if (download && (status == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            activity.cacheService.download(audioItem.url, false, false);
                                        }
                                    }
                                } else {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED, which removes
                                    // stale marks after a track change.
                                    if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                        if (!samePlaylist || !atStreamCursor) {
                                            activity.cacheService.setItemStatus(sourceUri, CacheItem.Status.STOPPED);
                                            update = true;
                                        }
                                    }
                                }
                            }

                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the stored status unchanged.
                            if (samePlaylist && atStreamCursor) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.Status.STREAMING);
                                        update = true;
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.Status.PLAYING);
                                        update = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(sourceUri, CacheItem.Status.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same downloaded-file check as above, used when no player service is known.
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceUri = audioItem.url;

                            if (activity.cacheService.contains(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (isNetworkAvailable) {
                                        if ((activity.cacheService != null) && (sourceUri != null) && (sourceUri.length() > 0)) {
                                            String filename = activity.cacheService.getFilePath(sourceUri);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(sourceUri, false);
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                update = false;
            }

            return update;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service broadcasts registered in onStart. All of them are ignored unless the
     * service holds this activity's playlist, so a different playlist playing elsewhere never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.STATE");
                    int playerTypeId = intent.getIntExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is absent or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows the pause button and the new title, stops any pause
                        // blinking and resets position to 0:00. The time view is made visible
                        // explicitly because the last blink may have hidden it.
                        case Preparing:
                            if (playerService != null) {
                                String title = playerService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseVisibility(true);

                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();

                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        case Playing:
                            // updatePlayerControls reloads the duration, position and seek
                            // listener and restarts the one-second seekBarUpdater.
                            updatePlayerControls();
                            updatePlayPauseVisibility(true);

                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();

                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();

                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it is null or already shows
                            // no_track, which keeps that placeholder on screen.
                            if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Redrawn after every state change so each row's play indicator follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is applied in the same units as the seek bar's max, which
                        // updatePlayerControls sets from getDuration.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev27966.app206587.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. Otherwise the text is shown, except while the
                    // service is stopped and the label holds something other than no_track, when
                    // it is blanked; for example stopped with statusText "Song" gives an empty
                    // title.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (playerService != null) {
                            if (playerService.getState() != AudioService.PlaybackState.Stopped) {
                            } else if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev27966.app206587.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the track title; a missing message leaves
                    // it unchanged.
                    String errorText = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev27966.app206587.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager service's answers to LOAD, EXPAND and SAVE for this activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist; a service with no playlist also counts.
                boolean playingThisPlaylist = (playerService != null) &&
                        ((playerService.getPlaylist() == null) ||
                        playerService.getPlaylist().isSamePlaylist(playlist));
                // Stored preferences override whatever modes the loaded file carried, keeping the
                // list in step with the indicators.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands the loaded playlist over through a static field rather than
                // through the intent.
                Playlist localPlaylist = Audio19741_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The freshly loaded playlist is written back through a SAVE request.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }

                    updatePlayerControls();

                    // A service that was paused on this playlist before the load resumes blinking
                    // the elapsed time.
                    if ((playerService != null) &&
                            isPlayingThisPlaylist() &&
                            (playerService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the save (the expand request already
                // asked the manager to save) and without refreshing the player controls.
                boolean playingThisPlaylist = (playerService != null) &&
                        ((playerService.getPlaylist() == null) ||
                        playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist localPlaylist = Audio19741_PlaylistManager.getPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playingThisPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }

                }

                // Ends the refresh progress started by expandPlaylist whether or not a playlist
                // came back.
                hideRefreshMenu();
            } else if ("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
                    // UI, by ending the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * String resource id of the app label, resolved once in onCreate; it feeds the share text used
     * when nothing describes the current track.
     */
    int appLabel = -1;
    /**
     * These flags gate the ringtone, alarm, share and notification entries in the context and
     * options menus; onContextItemSelected checks them again before acting.
     */
    private boolean shareContextEnabled = true;
    private boolean retainingInstance;
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean notificationMenuEnabled = true;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the primary colour.
     */
    private int secondaryColor = -536870913;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it and onStop unregisters and nulls it, so the null check prevents double
     * registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Phase of the blink: each run shows the view if this is true, hides it otherwise, then flips.
     */
    private boolean blinkOn = false;
    /**
     * Only onStop touches it, by cancelling and dropping a running sync.
     */
    private CacheSyncTask cacheTask;
    private int rotation = -1;

    /**
     * Each run flips the elapsed-time view between visible and invisible. Start is driven by the
     * paused state and stop by the other states, and the callers make the view visible after
     * stopping because the last run may have hidden it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while it is playing, so pause or
     * stop ends the loop. A position of -1 shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called by the fetch listeners with the result for a track. All UI work is posted to the main
     * thread. The progress dialog is removed before dialog 2 is shown, and showingTrackInfo is set
     * before showDialog so onPrepareDialog fills the view.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // The shared empty() instance, compared by identity, counts as no stream data,
                    // just like null.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        String shout = shoutcastInfo.getSongTitle();
                        if (shout.length() > 0) {
                            // A non-empty stream song title is appended after a blank line, for
                            // example the item title, two line breaks, then the song title.
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = "";

                        // Any non-zero online value counts as online.
                        if (shoutcastInfo.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Builds the stream block one fact per line: online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = status +
                                newline +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those sections are emptied and
                    // applyTrackInfo hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local playlist first. The service playlist is then compared
     * against that new order, so when the service holds the very same instance hasSameOrder is
     * true and it is not shuffled twice. The mode name is committed under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (playerService != null) ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't regenerate the current shuffle order unless we're changing playlists
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL and any
     * other value restore the shuffle drawable tinted with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the primary colour and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null is never new. Every caller
     * passes an item URL.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHtml = ((html != null) && (!html.equals(lastBadHtml)));
        return isNewHtml;
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package
     * under request code 50. onActivityResult picks up that code and goes on to the storage check.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;

        showTwoButtonDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app206587"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /*
     * Copies the current position of an equivalent playlist held by the service into the new playlist
     * and hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist current = playerService.getPlaylist();
            if (current != null) {
                // At both call sites the playlist field already holds newPlaylist, so this test
                // asks whether the service's playlist matches the new one.
                Playlist.beginSync();
                if (!current.matches(playlist)) {
                    // A service on an unrelated playlist keeps it: this returns before
                    // setPlaylist, so nothing is handed over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item there is the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URL. For example, if index 3 holds X but Y is playing and Y
                    // sits at 5 in the new list, index 5 is used.
                    int trackIndex = current.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(current.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem playerItem = playerService.getCurrentItem();
                        if (playerItem != null) {
                            trackIndex = newPlaylist.indexOf(playerItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(playerItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // When no position is found the index stays -1 and the new playlist keeps its
                    // own cursor.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied whenever it had a playlist, including the
                // matching case that skipped the index copy.
                newPlaylist.playbackState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour: the primary colour then comes from the toolbar theme's
     * foreground, and stays as it was when no theme is found. The secondary colour is a tint
     * derived from the primary colour under the same theme, or equals the primary colour when
     * there is no theme.
     */
    private void applyThemeColors(int customSwatchColor) {
        int toolbarTheme;

        if (customSwatchColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = customSwatchColor;
        }

        secondaryColor = primaryColor;

        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getStyledTheme(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item and that it is not a live stream. Ringtones also need a phone, while
     * notification and alarm sounds do not. The work is then handed to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isStorageAvailable) {
            if (playlist != null) {
                // An index rejected by isValidIndex, such as -1 from cleared pending state, ends
                // in the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneAvailable = isPhoneCapable();
                        if (isPhoneAvailable || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then hands the playlist to the service and sends its play action
     * with TRACK_INDEX. Starting the service, not only binding it, keeps it running after this
     * activity unbinds. Nulling trackTitleView makes the next updatePlayerControls take the
     * now-playing title from the service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already be set, which onCreate does. The item is read through the
        // adapter, and when either the item or the service is missing only the local index
        // changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((audioItem != null) && (playerService != null)) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;

            playerService.setAutoPlay(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, Audio19741.this, playerService.getClass());
            intent.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // When the service is not yet bound, the same intent is used to bind, and
            // onServiceConnected calls updatePlayerControls; otherwise the controls are refreshed
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";

        // Only the three RingtoneManager types used here have a name; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the fixed id, update mode and stored
     * modes, then sends EXPAND with the resource array ids to fill it and save the result. The
     * setPlaylist call must come before startService because the manager reads that static
     * handoff.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19741_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio19741/playlist_206587_27966_19741";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio19741_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19741_track_files);
        intent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19741_track_titles);
        intent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19741_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19741_track_types);
        intent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19741_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it,
        // or until onStop does.
        showRefreshMenu();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as both click and context-menu
            // listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19741));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the first fully visible row that saveListPosition stored in this
                // activity's private preferences, defaulting to the top.
                int index = preferences.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending) {
                if (playlist != null) {
                    if (playerService != null) {
                        Playlist servicePlaylist = playerService.getPlaylist();
                        boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if ((playerService.isStopped()) ||
                                (playerService.isPaused() && !playingThisPlaylist)) {
                            playTrackAt(0);
                        }
                        refreshPending = false;
                    }
                }
            }
        }
    }

    /**
     * Reads the stored name, with OFF as the default. valueOf either returns a constant or throws
     * on an unknown name, so the fallbacks below apply only when settings is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String savedMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (playerService != null) {
                    repeatMode = playerService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default, reading the "PLAYLIST_MODE"
     * key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String savedMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (playerService != null) {
                    shuffleMode = playerService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list, is stored as row 0.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        // playbackState must be non-null here because its name is taken directly.
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether or not audio is actually playing;
     * most UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = ((playerService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(playerService.getPlaylist()));

        return playing;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony service is treated as phone-capable; only PHONE_TYPE_NONE
        // counts as no phone.
        boolean isPhoneAvailable = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhoneAvailable;
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while playing this activity's
        // playlist, so another playlist playing still shows play here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshMenu() {
        // Without a menu item yet, the request is deferred through startProgressWhenReady for
        // onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up afresh on every call. It is enabled only while the service holds
     * this playlist, and position, duration and title are filled only once the player is prepared.
     * A position or duration of -1 shows 0:00.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is taken from the service only when the view reference was
                    // cleared, which playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Each call made while playing posts another seekBarUpdater run.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service holds this
                        // playlist; programmatic progress updates from the updater pass fromUser
                        // false and are ignored.
                        if (fromUser && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The static handoff is set before the service starts because the manager reads the playlist
     * from it, not from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.action.SAVE", null, this,
                Audio19741_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19741_playlist.json");
        Audio19741_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected switches on the group and uses the item id as the index. Track info is
     * offered only when the row has an item, and ringtone only on phone-capable devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The grant is read from canWriteSettings rather than from resultCode, and a pending
        // request then goes on to the storage permission check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionThenSet(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service even if another one was playing, then
                // starts the current index, or 0 with no playlist.
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode rather than from the icon, so the two can't
                // disagree.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // An item id of -1 means no row was attached and the base class handles it.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Groups 1 to 3 need the system-settings write right before the storage
                        // permission; without it, the settings screen is offered first and
                        // onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareContextEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeNowPlaying(audioItem);
                                // An empty description falls back to the listening_to string built
                                // around the app label.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Dialog 3 is a progress dialog; its onPrepareDialog starts the fetch
                            // for pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Uses the bound cache service when there is one, otherwise sends the
                            // equivalent DOWNLOAD intent. The third argument and the AUTOPLAY
                            // extra are true here, so the track is downloaded to be played.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Same as group 11 but with autoplay off, only filling the cache.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service holds; other rows are ignored.
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                    break;
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean changed;
                        // For the current row the service seeks to 0 and the stored progress
                        // resets; for any other row only the cache progress is reset, which needs
                        // a cache service.
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            playerService.retryCount = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrlAt(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrlAt(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes the cached copy through the bound service, or through a
                                // DELETE intent when unbound.
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base result directly and skip the handled flag.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view through the setContentView override, so the
        // views looked up below exist after it returns.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio19741_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout, so later lookups
            // of R.id.music_controls reach the inflated bar.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabel == -1) {
            appLabel = ResourceLabels.getLabelId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when a fetch was pending or dialog 2 was showing; it
            // makes the load below skip the one-day cache age.
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // When the manager is already loading (for example after a rotation), no new request is
        // sent; the flags are recomputed only on a fresh start and refresh progress is shown if an
        // expand is running.
        if (!Audio19741_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19741_track_types, R.array.Audio19741_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to a day old; during a track-info
                // restore 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that can't be expanded is built directly from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio19741/playlist_206587_27966_19741";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio19741_track_files,
                        R.array.Audio19741_track_titles, R.array.Audio19741_track_descriptions,
                        R.array.Audio19741_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio19741_track_types,
                        R.array.Audio19741_track_files);
            }
            if (Audio19741_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme colours; onToolbarSwatchReady may call this again with a swatch
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track-info view. OK and cancel both clear showingTrackInfo so a
            // later recreation does not restore it.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Dialog 3 is the indeterminate progress shown while info is fetched. Cancelling
                // it cancels the task and removes the dialog, so the next showDialog(3) creates it
                // again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is pinned to the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch task is cancelled so its listener doesn't post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand so refreshPlaylistView can scroll
                // back after the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists and pass null, so no toast
                // appears.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared player the text is listening_to around the service's now-playing
                // text (no_track is skipped), and the shareable URL goes after it outside the
                // format. For example "Song" and a URL give the formatted "Song" followed by a
                // space and the URL. Without a prepared player describeNowPlaying is used on the
                // local current item.
                if (playerService != null && playerService.isPrepared()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle entries, so the base onOptionsItemSelected
                // also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so returning to the list restores the same scroll.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2's views from the trackInfo fields; each section's heading, rule and text are
     * hidden when its value is empty.
     */
    void applyTrackInfo() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section, here artist, is shown with its heading and rule only when its text is
            // non-empty; otherwise all three are GONE so no empty heading remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is applied in a posted runnable so it runs after the new
                    // text is laid out; it is restored only when there is a description.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Clears the track-info fields before they are filled for another track. */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /** Ends the fetch of track info, before dialog 2 shows what it found. */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields by applyTrackInfo. Dialog 3 starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                applyTrackInfo();
            }
        } else if (id == 3) {
            // The item to fetch comes from pendingTrackItem, which group 6 or the saved state set.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A live stream is fetched only when isNewHtml accepts its URL, through a
                    // Downloader reporting to the stream-info listener; otherwise empty stream
                    // info is shown at once.
                    if (isNewHtml(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        Downloader.LoadListener shoutcastListener = new Audio19741_StreamInfoListener(this, audioItem);
                        Downloader shoutcastTask = new Downloader(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // For files and URLs the tags read give the artist, album and year; the playlist
                    // title is shown.
                    this.pendingTrackItem = audioItem;
                    TrackInfoListener metadataListener = new Audio19741_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String source = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name, for example
                            // folder "audio" and "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio19741_TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Any non-asset item is read over HTTP by its URL.
                        HttpTrackInfoTask urlTask = new HttpTrackInfoTask(metadataListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item a failure runnable is posted, so the progress dialog can be
                // closed.
                uiHandler.post(new Audio19741_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu check marks are set from the stored modes each time the menu is shown, so
        // they follow the toolbar buttons too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type passed to requestPermissions; a grant sets the sound for
        // pendingItemIndex, and the pending state is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, a
        // SAVED one reloads with the one-day age limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio19741_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key names here must match the reads in onCreate, including "LastBad7Html".
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is already connected or under way. PLAYER_TYPE 0 matches
        // the value the play button sends.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev27966.app206587.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has cleared it.
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app206587.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19741.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects on a fresh start, so the seek bar stays disabled until
        // onServiceConnected calls this again.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out unless the manager is already saving it.
        if (playlistExpandable && !Audio19741_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding counts too because bindService was already issued and must be matched by
        // an unbind.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View caches are dropped so the next start looks them up again and updatePlayerControls
        // re-reads the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls bar unchanged; the foreground is passed on, where
        // -1 again means use the theme colours.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to install this screen's layout, which holds the controls
        // stub and the list.
        setContentView(R.layout.audio_main);
    }
}
