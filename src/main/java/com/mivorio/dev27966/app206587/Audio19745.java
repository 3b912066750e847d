/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and drives a bound AudioService
 * with play, pause, stop, previous and next intents, then mirrors that service's broadcasts back
 * into the seek bar, time labels, title and play/pause buttons. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio19745_PlaylistManager, whose broadcasts
 * swap it in and pass it to the service. onStart binds the player and registers three receivers,
 * and onStop undoes both, so broadcast-driven updates arrive only between those calls. A per-row
 * context menu sets ringtones through a two-step permission flow, shares text, manages the cache
 * and opens a track info dialog filled by background tasks.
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
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click, row-click and row-context-menu listener. PlaylistAdapter reports
 * row taps and long presses by position, and the control buttons reach onClick, which tells them
 * apart by view id.
 */
public class Audio19745 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Constants
    private static final int PLAYLIST_RINGTONE_INDEX = 1;
    /**
     * These ids serve as context-menu group ids, which onContextItemSelected reads back with
     * getGroupId. Ringtone 1, notification 2 and alarm 3 are also the permission request codes
     * that onRequestPermissionsResult switches on, so they must stay distinct from other request
     * codes.
     */
    private static final int PLAYLIST_NOTIFICATION_INDEX = 2;
    private static final int PLAYLIST_ALARM_INDEX = 3;
    private static final int PLAYLIST_SHARE_INDEX = 4;
    private static final int PLAYLIST_TRACK_INFO_INDEX = 6;
    private static final int PLAYLIST_ADD_TO_CACHE_INDEX = 11;
    private static final int PLAYLIST_ADD_AND_PLAY_INDEX = 12;
    private static final int PLAYLIST_REMOVE_FROM_CACHE_INDEX = 13;
    private static final int PLAYLIST_PLAY_NOW_INDEX = 14;
    private static final int PLAYLIST_ADD_TO_QUEUE_INDEX = 15;
    private static final int PLAYLIST_PAUSE_PLAYBACK_INDEX = 16;
    private static final int PLAYLIST_STOP_PLAYBACK_INDEX = 17;
    private static final int PLAYLIST_RESTART_TRACK_INDEX = 18;
    private static final int PLAYLIST_DELETE_FROM_CACHE_INDEX = 19;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone request that was waiting for that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
     * holds the AudioItem whose info was being fetched, not a boolean, and its presence on restore
     * means a fetch must start again.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids for showDialog. 2 is the finished info sheet and 3 is the indeterminate
     * progress dialog shown while the info is fetched. onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through ResourceLabels. Both share paths pass it to
     * ResourceLabels.getLabel when no track text can be built.
     */
    private int appLabel = -1;
    /**
     * Track info fields are filled by showTrackInfo, saved and restored with the instance, and
     * pushed into the dialog views by applyTrackInfo. The scroll offset is read from the live view
     * only while the sheet is showing.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int toolbarColor;
    private static boolean firstRun = true;
    /**
     * Last text handed to setTrackTitle. It is saved with the instance so a recreated screen shows
     * the same title. The Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    // Instance state
    boolean showingTrackInfo;
    /**
     * Non-null only while a track info fetch is pending or running. onSaveInstanceState stores it
     * so a recreated screen restarts the fetch. showTrackInfo, prepareTrackInfoDialog, the
     * progress dialog's cancel listener and onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * URL that isNewBadHtml compares against. When a live item's URL equals it, onPrepareDialog
     * skips the download and opens the sheet with empty stream info. It is saved and restored with
     * the instance.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It decides
     * whether onCreate loads the list or builds it directly, and whether onRestart and onStop talk
     * to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * starts the animation once refreshMenuItem has been found. It is saved with the instance so
     * the deferred start survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Expandable playlists set it, so
     * only they offer a manual refresh.
     */
    private boolean needRefreshAction;
    /**
     * The ringtone type constant and the row position that are waiting for a permission answer. A
     * value of -1 in either means nothing is pending. Each path that finishes the flow resets
     * both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    // Temporary state
    private View trackInfoView;
    /**
     * One Toast is created lazily and reused by showToast, which sets new text on the same
     * instance each time.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons. applyToolbarColors replaces both in onCreate and again when the
     * toolbar swatch arrives, and the shuffle and repeat indicator updaters read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // State
    private Playlist playlist;
    /**
     * Replaced by the PodcastPreferences value in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * When set, track 0 starts once both the list and the service are available, from
     * onServiceConnected or updateTrackList, and the flag is then cleared. onCreate resets it to
     * false.
     */
    private boolean pendingPlayback;
    private boolean retainingInstance;

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop. This keeps each registration paired with one unregister.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches for the context-menu entries and the share action. onCreateItemContextMenu adds an
     * entry only when its switch is on, and onContextItemSelected checks the switch again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility that the blink runnable applies next to the current-time label. It is flipped on
     * every run.
     */
    private boolean blinkVisible = false;

    private CacheLoader cacheLoader;

    /**
     * Created as a field while the activity is constructed on the main thread. Runnables posted to
     * it, such as showTrackInfo's UI step and the info fallback and failure steps, therefore run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // Playlist components
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Controls etc.
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    /**
     * The running info fetch: a Downloader, MetadataTask or HttpTrackInfoTask started by
     * onPrepareDialog. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and prepareTrackInfoDialog drop the reference.
     */
    BackgroundTask trackInfoTask;
    /**
     * Cancelled and dropped in onStop, so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheTask;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused on this list restarts the blinking time label, because no
            // Paused broadcast will arrive to start it.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list takes this screen's list. retryCount 0 and autoplay off
                // mean that binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // retryCount 0 and autoplay off mean that binding alone never starts playback.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Queued playback waits until the service exists. It starts track 0 here and
                // clears the flag so updateTrackList does not start it a second time.
                if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }
            // The indicators are redrawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from the preferences file.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. onStop checks it, together with serviceStarting,
            // before unbinding.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it stores the service and points it at this
     * screen's own cache file with switchCache, so cache lookups from CacheSyncTask and the
     * context menu use this list's entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio19745_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // Classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name outside PlaybackState, and
                // NullPointerException when the STATE extra is missing.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Stopped:
                        // Stopped resets the seek bar and time to zero, shows the play button, and
                        // ends blinking with the label left visible. It also blanks the title,
                        // except when the title already reads no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // For example, a title of "Song" is cleared to empty on stop, while a
                        // title of no_track is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new now-playing text and the pause button before audio
                    // starts, with the position set to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing re-reads duration and position through updateSeekBar, which also
                    // restarts the one-second progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blink, so the frozen time label flashes until a Playing,
                    // Preparing or Stopped broadcast stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the current
                // track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which was
                    // set from getDuration. A missing extra moves the bar to 0.
                    final int position = intent.getIntExtra("com.mivorio.dev27966.app206587.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is blanked unless no_track is showing, which matches the Stopped branch
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev27966.app206587.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED swap in the manager's current
     * playlist. NOT_LOADED starts an expansion. ERROR with the ERROR_EXPANDING status only stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is true only when the service is bound and holds either no playlist or
                // the playlist this screen had before the swap. The new list then replaces only
                // this screen's own playback.
                boolean playNow = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playNow = true;
                    }
                }
                // Modes are read before the swap and copied onto the new list, so it follows the
                // stored choice rather than whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio19745_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters here. syncWithService carries the service's current track into
                    // the new list before updateTrackList draws it, and savePlaylistState hands
                    // that list to the manager for saving.
                    syncWithService(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistState();

                    // syncWithService returns early without handing the list over when the
                    // service's list is a different playlist. In the playNow case the list is set
                    // directly regardless, and retries are reset.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // A service already paused on the new list restarts the blink, just as in
                    // onServiceConnected.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources. The
                // manager answers later with EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playNow = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio19745_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same swap as LOADED but without a save request, because expandPlaylist
                    // already asked the manager to save after expanding.
                    syncWithService(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Ends the spinner that expandPlaylist started, whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, or valueOf throws.
                // Statuses other than ERROR_EXPANDING are ignored.
                String plmStatusName = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS");
                if (plmStatusName != null) {
                    PlaylistStatus plmStatus = PlaylistStatus.valueOf(plmStatusName);
                    switch (plmStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist entry with the cache service. It clears stale
     * downloaded flags, starts queued downloads when downloading is allowed, and resets playing or
     * streaming statuses of tracks that are not current. It also marks the current track from the
     * player's state. activity must be set before execute, because doInBackground reads through it
     * without a null check. The returned Boolean tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio19745 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean dataChanged;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both checks are read once per run, so a connectivity change during the loop is
                // not seen until the next run.
                boolean isOnline = ConnectivityChecks.isAvailable();
                boolean isWifiConnected = ConnectivityChecks.isDownloadAllowed();

                if (activity.audioService != null) {
                    // currentItem is AudioItem.empty() when another list is playing, so isSameAs
                    // matches no row and only the cache bookkeeping runs.
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playListCount = activity.playlist.size();
                    dataChanged = false;
                    for (int index = 0; index < playListCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is marked not downloaded when the device
                                    // is offline, when the URL is null or empty, or when the file
                                    // at the cache service's path no longer exists.
                                    boolean deleted = !isOnline || activity.audioCacheService == null || url == null || url.length() == 0 || !(new File(activity.audioCacheService.getFilePath(url)).exists());
                                    if (deleted) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // When downloading is allowed, queued entries for downloadable,
                                // non-live tracks are passed to download. Otherwise a PLAYING or
                                // STREAMING entry that is not the current track of this list drops
                                // to STOPPED.
                                if (isWifiConnected && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingList || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's entry then mirrors the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED when
                            // paused. A stopped service leaves the entry unchanged.
                            if (playingList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are checked, and no
                    // statuses change.
                    int playListCount = activity.playlist.size();
                    dataChanged = false;
                    for (int index = 0; index < playListCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean deleted = !isOnline || activity.audioCacheService == null || url == null || url.length() == 0 || !(new File(activity.audioCacheService.getFilePath(url)).exists());
                                    if (deleted) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                dataChanged = false;
            }

            // True when any cache entry changed, so onPostExecute redraws the rows only in that
            // case.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean dataChanged = (Boolean) result;
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each run alternates the current-time label between visible and invisible. BlinkController
     * decides when runs happen. The state handlers call start on Paused and stop on the other
     * states, and each stop is followed by forcing the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable(){
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself on the seek bar every 1000 ms while the
     * service reports playing, so the loop ends by itself after a pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Implementations
    private String buildListeningText(AudioItem item) {
        // Builds share text from the title plus any of artist, album and year in parentheses, then
        // appends the URL when it is shareable. A track without a title falls back to its URL. For
        // example, title "T", artist "A", no album and year "Y" give "T (A, Y)", which is wrapped
        // in listening_to. A null item, or one with neither title nor URL, gives an empty string
        // so callers can substitute the app label.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlayingText = title;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                nowPlayingText = "";

                String url = item.url;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * From API 23 writing system settings needs a runtime grant, which Settings.System.canWrite
     * reports. Below API 23 there is no runtime check and the method returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of the ringtone flow, entered once settings writing is allowed. It records the
     * type and row as pending, then checks storage permission. When the permission is missing, it
     * either shows a rationale dialog or requests it directly, and onRequestPermissionsResult
     * finishes the job. When the permission is granted, it sets the sound at once and clears the
     * pending values.
     */
    private void checkPermissionAndSetRingtone(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE: // retry
                            // The pending type is reused as the request code, so
                            // onRequestPermissionsResult can tell ringtone, notification and alarm
                            // apart.
                            ActivityCompat.requestPermissions(Audio19745.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Already granted, so this dispatches straight to setRingtone with the RingtoneManager
            // type that matches the menu group.
            switch (type) {
            case PLAYLIST_RINGTONE_INDEX:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PLAYLIST_NOTIFICATION_INDEX:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PLAYLIST_ALARM_INDEX:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the full list from the track resource arrays. A playlist
     * built from only this screen's id and stored modes is placed in the manager's static slot
     * first. The intent then carries the array ids, the JSON file name and a request to save once
     * expanded. The refresh animation runs until EXPANDED arrives or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent plmIntent = new Intent("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19745_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio19745/playlist_206587_27966_19745";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlistToSave = expander.build();

        Audio19745_PlaylistManager.setCurrentPlaylist(playlistToSave);

        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19745_track_files);
        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19745_track_titles);
        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19745_track_descriptions);
        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19745_track_types);
        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19745_playlist.json");
        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(plmIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON list, passing a maximum age in milliseconds.
     * onCreate and onRestart pass 1000*60*60*24 = 86,400,000, one day, and onCreate passes 0 when
     * track info is being restored. The manager answers with LOADED, or with NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        Intent plmIntent = new Intent("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.action.LOAD", null,
                this, Audio19745_PlaylistManager.class);

        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19745_playlist.json");
        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(plmIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it
    private void syncWithService(Playlist newPlaylist) {
        // When the service holds a list that does not match this screen's current list but is the
        // same playlist as newPlaylist, the service's current track is located in newPlaylist and
        // made current. The service's own current index is used if it still points at the
        // service's current item. Otherwise the item is looked up by identity, then by URL. For
        // example, if the service's index is -1 while its current item has URL u, and newPlaylist
        // holds u at 5 only by URL, newPlaylist's current index becomes 5. A service holding a
        // different playlist makes the method return without handing anything over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whether or not the index moved, so rows drawn from
                // newPlaylist show the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Makes the row current in the local list and, when the service exists, hands it the list and
     * sends its play action with the TRACK_INDEX extra. When audioService is null nothing is sent,
     * so a tap before the connection arrives only moves the local cursor.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter rather than the list. With no adapter yet, nothing is
        // played.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", index);
                startService(audioIntent);

                // Force getting the track title
                trackTitleView = null;

                // When not yet bound, the service is bound with the same intent and
                // onServiceConnected refreshes the seek bar. When already bound, the bar is
                // refreshed now, and because trackTitleView was just cleared, updateSeekBar
                // re-reads the now-playing text.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(
                        audioIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Final step of the ringtone flow. It needs mounted external storage, a playlist, a valid
     * index and a non-null item, and shows a toast for each missing piece. It then refuses live
     * streams, and plain ringtones on devices without a phone radio. Otherwise it starts
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        boolean externalStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused with a toast that names the sound type.
                    if (item.trackType.isLiveStream()) {
                        int toastDuration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            toastDuration);
                        toast.show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        int toastDuration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_ringtone_on_wifi),
                            toastDuration);
                        toast.show();
                    } else {
                        // The service receives the item, the playlist's folder and the type, and
                        // reports back with RINGTONE_SET or ERROR broadcasts that
                        // SetRingtoneReceiver is registered for.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    int toastDuration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        toastDuration);
                    toast.show();
                }
            } else {
                int toastDuration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist,
                    toastDuration);
                toast.show();
            }
        } else {
            int toastDuration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                toastDuration);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws,
     * and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Applies the mode to this screen's list and, separately, to the service's list, shuffling
     * each one when the mode is SHUFFLE. It then redraws the indicator, stores the mode and toasts
     * the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when hasSameOrder reports that it
                // does not have this screen's tracks in the same order. A shared list is not
                // reordered a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE in the named preferences file that getShuffleMode reads, so
        // the mode outlives this screen. commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with activeColor. SEQUENTIAL and any other value
     * reset the drawable and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service itself rather than on its playlist. It then
     * goes onto the local list, the indicator and the REPEAT_MODE preference read by
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive. ONE_TRACK switches to the repeat-one icon
     * tinted active. ALL_TRACKS shows the plain icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing adapter.
     * It then restores the saved scroll row and, if playback was queued, may start it.
     */
    private void updateTrackList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        Audio19745.this,
                        playlist,
                        R.layout.audio_list_row_audio19745));
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                }
            }
            // The scroll row comes from the activity-private preference listIndex, which
            // savePreferences writes in onPause and before a refresh. The default is row 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Queued playback starts track 0 only when the service is stopped, or paused on a
            // different playlist. When the service is paused on this list, it is left to resume.
            if (pendingPlayback && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlayback = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared mode file, defaulting to OFF. valueOf throws on a stored
     * name that is not a constant, so the fallback chain to the playlist, then the service, then
     * OFF runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. The fallback chain
     * runs only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The SAVE intent carries only the file name, so the list itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylistState() {
        Intent plmIntent = new Intent("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.action.SAVE", null,
                this, Audio19745_PlaylistManager.class);

        plmIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19745_playlist.json");
        Audio19745_PlaylistManager.setCurrentPlaylist(playlist);

        startService(plmIntent);
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index, in the activity-private preferences. Nothing is
     * saved before layoutManager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Caches the label view on first use. onStop and playTrack null the cache, so the next call
     * looks the view up again, and updateSeekBar uses a null cache as its cue to fetch fresh text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily and skips the update when the layout has no such view.
     */
    private void setCurrentTimeText(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Same lazy lookup for the total time label.
     */
    private void setTotalTimeText(final String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's,
     * according to isSamePlaylist. Receivers, seeking, the play/pause buttons and previous/next
     * all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Re-finds the seek bar on every call, since onStop drops it. The bar is enabled only while
     * this list is in the service. Once the track is prepared, it sets max, progress and both time
     * labels, and starts the one-second updater if playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Until the track is prepared the duration is unknown, so only the progress is
                // reset and max and the time labels keep their old values.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. User drags seek the service only when this
                // list is playing, and the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause stays visible: pause when the flag is true and this list is
     * the service's, play otherwise. For example, isPlaying true while another screen's list is in
     * the service still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml, the last stream URL a
     * Downloader reported as bad.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Takes a fetched result and posts the UI work to the main-thread handler. The task and item
     * are cleared first, so a save no longer records a fetch in progress. The posted step removes
     * the progress dialog, builds the title and stream statistics text, clears artist, album and
     * year, takes the description from the item, resets the scroll and shows dialog 2, whose
     * onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Both null and the shared empty instance mean there is no stream info, so
                    // that section stays empty and applyTrackInfo hides it.
                    if (shoutcastInfo == null ||
                        shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String songTitle = shoutcastInfo.getSongTitle();
                        trackInfoTitle = item.title;
                        String newline = System.getProperty("line.separator");
                        // For example, title "T" and song title "S" give "T", two line
                        // separators, then "S". An empty song title leaves the title alone.
                        if (songTitle.length() > 0) {
                        trackInfoTitle = trackInfoTitle + newline + newline + songTitle;
                        }
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        trackInfoShoutcast =
                            (shoutcastInfo.online != 0 ?
                                 getString(R.string.metadata_status_online) :
                                 getString(R.string.metadata_status_offline)) + newline +
                            getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + newline +
                            getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + newline +
                            getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + newline +
                            getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Ignores null or empty text, so callers can pass an optional message straight through.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * When no TelephonyManager is available, the device is treated as having a radio, so the
     * ringtone entry stays available.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Expands the refresh item's action view, which serves as the progress indicator. If the menu
     * has not been created yet, the request is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and also cancels any deferred start, so a menu created later does
     * not start spinning.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant. Back or a
     * touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Sets activeColor from the given colour, or from the toolbar theme's foreground when -1 is
     * passed and the theme attribute resolves. It then recolours play, pause, previous, next, the
     * title and both time labels. The shuffle and repeat indicators get inactiveColor here, and
     * the indicator updaters retint them by mode.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, theme));
            }
        } else {
            activeColor = color;
        }

        // inactiveColor defaults to activeColor and is replaced by the theme's tint derived from
        // it when the toolbar theme attribute resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getStyledTheme(this, theme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    // Lifecycle methods
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19745_activity_title);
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
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * First step of the ringtone flow when settings writing is not yet allowed. It records the
     * pending type and row and asks for confirmation. OK opens the system write-settings screen
     * for this package. Cancel, back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: // request permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly, and the
                        // result returns with REQUEST_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app206587"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is asked again instead. If
     * the grant is now present and a request is pending, the flow continues to the storage
     * permission step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Callbacks
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control taps by view id. Play, pause and stop become intents to the service. Previous
     * and next go to the service or move the local cursor. The shuffle and repeat indicators cycle
     * their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list before the play intent, so the TRACK_INDEX extra,
                    // which is the list's current index or 0 without a list, indexes into the
                    // right list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start the service and override the track to play
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // When this list is in the service, the service moves between tracks and
                // broadcasts the change. Otherwise only the local cursor moves and the rows are
                // redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int toastDuration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        toastDuration);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int toastDuration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        toastDuration);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Builds the screen. It inflates the music controls, wires the buttons and the list, restores
     * track info and refresh state from a saved bundle, and obtains a playlist by loading through
     * the manager, building from resources, or waiting on a manager already at work. Service
     * binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio19745_activity_title);

        // The music controls are inflated from a ViewStub, and if nothing is inflated the stub is
        // hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id it has in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedLayout = musicControls.inflate();
            if (inflatedLayout == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recycler must exist in the layout supplied by setContentView, because it is dereferenced
        // without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app label as not yet resolved.
        if (appLabel == -1) {
            appLabel = ResourceLabels.getLabelId(this);
        }

        boolean getTrackInfo = false;
        // Restores the dialog and refresh flags and the track info text. A restored status text is
        // shown at once, before any broadcast arrives.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved item means a fetch was in progress. Its presence later lowers the playlist
            // load age to 0.
            getTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }

        pendingPlayback = false;

        // When the manager is idle, an expandable list is loaded from file, and a fixed list is
        // built straight from the resource arrays with the stored modes and shown at once.
        if (!Audio19745_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio19745_track_types,
                    R.array.Audio19745_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 1000*60*60*24 = 86,400,000 ms, one day, unless the info sheet
                // was showing or a fetch was in progress, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? (long)1000 * 60 * 60 * 24 : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio19745/playlist_206587_27966_19745";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio19745_track_files,
                        R.array.Audio19745_track_titles,
                        R.array.Audio19745_track_descriptions,
                        R.array.Audio19745_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateTrackList();
            }
        } else {
            // The manager is already loading, so no new request is sent. The flags are recomputed
            // only on a fresh start, and the spinner resumes when an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio19745_track_types,
                        R.array.Audio19745_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio19745_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the theme foreground colour. onToolbarSwatchReady calls again later with the
        // swatch colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. removeDialog discards a built dialog, so the next showDialog
     * calls this method again. onPrepareDialog runs on every show and does the per-track work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for applyTrackInfo and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops
                            // filling the sheet and a save records it as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the running task, clears the
                            // fetch state and removes the dialog. When no task is set, the dialog
                            // just closes.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dispatches a context-menu choice for one row. The row position arrives as the item id and
     * the action as the group id. Unknown groups, and items whose id is NO_POSITION, fall through
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // The position is the item id passed to menu.add in onCreateItemContextMenu, not the menu
        // order.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case PLAYLIST_RINGTONE_INDEX:
                    if (ringtoneMenuEnabled) {
                        // Writing system settings must be allowed first. Otherwise the user is
                        // sent to the system screen and the flow resumes in onActivityResult.
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PLAYLIST_RINGTONE_INDEX, position);
                        } else {
                            requestWriteSettingsPermission(PLAYLIST_RINGTONE_INDEX, position);
                        }
                    }
                    break;
                case PLAYLIST_NOTIFICATION_INDEX:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PLAYLIST_NOTIFICATION_INDEX, position);
                        } else {
                            requestWriteSettingsPermission(PLAYLIST_NOTIFICATION_INDEX, position);
                        }
                    }
                    break;
                case PLAYLIST_ALARM_INDEX:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PLAYLIST_ALARM_INDEX, position);
                        } else {
                            requestWriteSettingsPermission(PLAYLIST_ALARM_INDEX, position);
                        }
                    }
                    break;
                case PLAYLIST_SHARE_INDEX:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String nowPlayingText = buildListeningText(item2);

                                // With no title or URL to share, the text names the app instead.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                int toastDuration = Toast.LENGTH_LONG;

                                Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    toastDuration);
                                toast.show();
                            }
                        } else {
                            int toastDuration = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    toastDuration);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case PLAYLIST_TRACK_INFO_INDEX:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.trackType.isLiveStream();
                            // The item is stored and the progress dialog shown. onPrepareDialog
                            // for that id starts the fetch.
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case PLAYLIST_ADD_TO_CACHE_INDEX:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                                // Uses the bound cache service when there is one. Otherwise it
                                // starts the cache service with a DOWNLOAD intent that carries the
                                // URL and an AUTOPLAY extra.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.url, false, true);
                                } else {
                                    Intent audioIntent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    audioIntent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", item2.url);
                                    audioIntent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", true);
                                    startService(audioIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case PLAYLIST_ADD_AND_PLAY_INDEX:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.url, false, false);
                                } else {
                                    Intent audioIntent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    audioIntent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", item2.url);
                                    audioIntent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", false);
                                    startService(audioIntent);
                                }
                            }
                        }
                    }
                    break;
                case PLAYLIST_PLAY_NOW_INDEX:
                    // Both PLAY_NOW and ADD_TO_QUEUE start the chosen row at once through
                    // playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAYLIST_ADD_TO_QUEUE_INDEX:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAYLIST_REMOVE_FROM_CACHE_INDEX:
                    // A download is cancelled only through a bound cache service. Without one
                    // nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                case PLAYLIST_PAUSE_PLAYBACK_INDEX:
                    if (audioService != null && playlist != null) {
                        boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the row that is current in the list the
                        // service is playing. Retries and autoplay are switched off first.
                        if (playingList && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case PLAYLIST_STOP_PLAYBACK_INDEX:
                    if (audioService != null && playlist != null) {
                        boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingList && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case PLAYLIST_RESTART_TRACK_INDEX:
                    if (audioService != null && playlist != null) {
                        boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean handled = false;
                        // The row current in the playing list is rewound with seekTo(0). For any
                        // row, the stored progress is reset to 0 when the cache service is bound.
                        // The rows are redrawn only when one of these happened.
                        if (playingList && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrlAt(position), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrlAt(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case PLAYLIST_DELETE_FROM_CACHE_INDEX:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service when there is one,
                                // otherwise through a DELETE intent carrying the URL.
                                audioCacheService.deleteItem(item2.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", item2.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    processed = false;
                    break;
            }
        } else {
            processed = false;
        }

        if (!processed) {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Keeps the share action pinned to the bar with its icon, or removes it when sharing is off.
     * It then keeps or removes the refresh action according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // For an expandable list, refreshMenuItem is kept for the spinner and a deferred start
        // runs now. Otherwise the item is removed and the reference cleared, so
        // startRefreshAnimation defers instead.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Titles the menu with the track and adds entries whose item id is the row position. Track
     * info is added only for a non-null item, and ringtone only on devices with a phone radio.
     * Nothing is added for an invalid index or a missing playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                        PLAYLIST_TRACK_INFO_INDEX,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasCellularRadio()) {
                        menu.add(
                            PLAYLIST_RINGTONE_INDEX,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(
                        PLAYLIST_NOTIFICATION_INDEX,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(
                        PLAYLIST_ALARM_INDEX,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(
                        PLAYLIST_SHARE_INDEX,
                        position,
                        0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Cancels any running info fetch and drops the fetch item and the service reference. Unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar menu: stop, a fixed no_current_track toast, share, refresh, and the
     * shuffle and repeat submenus. Ids it does not handle go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (menuItemId == R.id.goto_current_track) {
            int toastDuration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this,
                    R.string.no_current_track,
                    toastDuration);
            toast.show();
        } else if (menuItemId == R.id.share) {
            String nowPlayingText = "";

            // Share text comes first from the prepared service's now-playing text, unless it reads
            // no_track, plus the current item's URL when shareable. Without a prepared service it
            // comes from the playlist's current item. Failing both, it names the app.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item2.url;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildListeningText(currentItem);
                }
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
        } else if (menuItemId == R.id.refresh) {
            // The scroll row is saved first, so updateTrackList can return to it once the expanded
            // list arrives.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (menuItemId == R.id.shuffle_mode_off) {
            // The shuffle entries also fall through to the superclass, because processed is reset
            // to false.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
        } else if (menuItemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
        } else if (menuItemId == R.id.repeat_mode_off) {
            // Repeat entries need a playlist. Without one, the item goes to the superclass
            // instead.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processed = false;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
        } else {
            processed = false;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is shown. Unknown repeat values check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = submenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type constant passed by checkPermissionAndSetRingtone. A
     * grant sets the sound for pendingTrackIndex, and a denial does nothing. Both pending values
     * are reset afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PLAYLIST_RINGTONE_INDEX: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PLAYLIST_NOTIFICATION_INDEX: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PLAYLIST_ALARM_INDEX: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll row and the current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Pushes the track-info fields into dialog 2's views. Each section is shown only when its text
     * is non-empty. Otherwise its heading, rule and text are all hidden.
     */
    void applyTrackInfo() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows track_has_no_title rather than a blank line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out and
                        // the restored offset can be reached.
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

    /**
     * Ends the fetch of track info, before dialog 2 shows what it found, so onSaveInstanceState no
     * longer records a fetch in progress.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Dialog 2 is filled from the stored fields while showingTrackInfo is set. Dialog 3 starts the
     * fetch for trackInfoItem, choosing a downloader for live streams, asset metadata for local
     * items and an HTTP task for others. Each task gets a listener that holds this activity and
     * the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                applyTrackInfo();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch their stream page with Downloader unless the URL matches the
                // last bad one. In that case the sheet opens at once with empty stream info.
                final boolean isLive = item.trackType.isLiveStream();
                if (isLive) {
                    if (isNewBadHtml(item.url)) {
                        Downloader.LoadListener callbacks = new Audio19745_StreamInfoListener(this, item);

                        trackInfoItem = item;
                        Downloader task = new Downloader(callbacks);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    TrackInfoListener callbacks = new Audio19745_TrackInfoListener(this, item);

                    trackInfoItem = item;
                    // Asset items are read locally by MetadataTask through a file descriptor.
                    // Other items go to HttpTrackInfoTask with their URL.
                    boolean isLocal = item.isAsset();

                    if (isLocal) {
                        MetadataTask task = new MetadataTask(callbacks);
                        trackInfoTask = task;
                        try {
                            final AssetManager assets = getAssets();

                            String itemUrl = item.url;
                            // Local items are opened from the assets. A non-empty folder is
                            // prefixed, so folder "f" and URL "a.mp3" open "f/a.mp3". With no
                            // playlist yet (a restore before it is reloaded) the URL is opened as is.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                itemUrl = playlistFolder + "/" + itemUrl;
                            }
                            final AssetFileDescriptor assetFd = assets.openFd(itemUrl);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            // Opening the asset failed, so the fetch state is cleared and a
                            // fallback step is posted to run after this call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio19745_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted step, so the
                // removal runs after the current showDialog call has finished, and a toast tells
                // that no info was got.
                if (handler != null) {
                    handler.post(new Audio19745_TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. The next
        // onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When returning to an expandable list, the ad is refreshed and the manager's last status
     * picks the action. EXPANDED expands again, and SAVED reloads the file with a maximum age of
     * one day, 86,400,000 ms. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio19745_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist((long)1000 * 60 * 60 * 24);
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

    /**
     * Records the fetch item only while a fetch runs, the last bad URL, the dialog and refresh
     * flags, the track info text and the title. onCreate reads all of them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the sheet shows. Otherwise the
        // key is not written and the offset restores as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the player service unless a bind is already under way, and
     * registers the three receivers. It ends by refreshing the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Binds with a START action. serviceStarting stays true until onStop, and serviceBound
            // turns on in onServiceConnected.
            Intent audioIntent = new Intent("com.mivorio.dev27966.app206587.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
            bindService(
                    audioIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app206587.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshed after registering, so the controls match a service that is already bound.
        // Otherwise the bar stays disabled until onServiceConnected.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache task,
     * unbinds and unregisters, drops the cached views and stops the spinner. This undoes what
     * onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            final boolean isSaving = Audio19745_PlaylistManager.isSaving(this);

            if (!isSaving) {
                savePlaylistState();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so setTrackTitle and updateSeekBar look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout. onCreate's lookups of the recycler and the
        // music_controls stub depend on it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int bodyColor, final int titleColor) {
        // A body colour of -1 leaves the controls background unchanged. The title colour goes to
        // applyToolbarColors, where -1 means the theme foreground.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }
}
