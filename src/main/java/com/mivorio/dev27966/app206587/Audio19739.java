/*
 * Runs a player screen for one playlist built from resource arrays. On create it either builds the
 * list directly or asks a playlist manager service to load or expand it. It binds to AudioService
 * in onStart and unbinds in onStop. Playback commands go to the service as start intents, while
 * the service's broadcasts drive the seek bar, title, play and pause buttons and a blinking paused
 * time, but only while the service plays this same playlist. Shuffle and repeat modes live in
 * shared preferences and are copied onto both playlists. Ringtone actions pass a write-settings
 * step and then a storage-permission step, with the pending request kept in two fields.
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
 * Audio player screen for one fixed playlist. It binds to AudioService for playback, relays its
 * broadcasts to the controls, and lets a playlist manager service load, expand and save the list.
 */
public class Audio19739 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    
    /**
     * One checker shared by every instance of this screen, consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19739_activity_title);
    }

    /**
     * Resource id of the app label, used for share text when no track can be described. It is -1
     * until onCreate resolves it.
     */
    int appLabel = -1;
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop. cacheBound
     * follows the cache connection in the same way.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated layout of dialog 2, set when onCreateDialog builds it. It stays null until that
     * dialog is first created, and applyTrackInfo does nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. onSaveInstanceState reads it from the live
     * view, and applyTrackInfo scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below are saved and restored one by one in instance state. A null or
     * empty value hides the matching section of dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu tap until the
     * fetch ends or is cancelled, and it is saved so a recreated screen can fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    BackgroundTask trackInfoTask;
    /**
     * Declared volatile, so a write made on another thread is seen by the main thread's reads in
     * isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When it is true the
     * list goes through the manager service, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as a playlist and the service are both available.
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean refreshPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request for the refresh spinner made before the options menu existed. It is
     * saved across recreation so the new menu can start the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be on screen. Its OK and cancel handlers clear it. A
     * restored true makes onCreate load the list with a max age of 0.
     */
    boolean showingTrackInfo;
    
    // The playlist shown by this activity
    private Playlist playlist;

    private AudioServiceReceiver audioReceiver;
    
    private CacheLoader cacheLoader;

    /**
     * Control views cached by the lazy setters. onStop drops the seek bar and title references so
     * they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * -1 means no ringtone action is waiting for a permission result.
     */
    private int pendingRequestCode = -1;
    /**
     * The track position that goes with pendingRequestCode. Every path sets both together and
     * clears both together.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * Kept apart from request codes 1 to 3, which the storage permission request uses.
     */
    private final static int REQUEST_WRITE_SETTINGS_RESULT = 50;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private Toast toast = null;
    /**
     * Both colors start as the same ARGB value and are recomputed by applyColors once the theme or
     * toolbar swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the entry added in onCreateItemContextMenu and the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether share is pinned to the action bar or removed from the
     * menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick. It tells which visibility the next tick applies to the
     * current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run where views may be touched.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation read in onCreate. It stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Builds the share text "listening to …" for an item. The details go in parentheses in the
     * order artist, album, year, with missing parts skipped. For example, title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". Web links append the URI. Without a
     * title, the URI alone is used. A null item, or one with no title and no URI, gives an empty
     * string, for which the callers share the screen's label.
     */
    private String describeTrack(AudioItem item) {
        String str = "";
        if (item != null) {
            String trackTitle = item.title;
            String url = item.url;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                str = trackTitle;
                // Example: with no artist, album "B" and year "2001", the details read "(B,
                // 2001)". With only a year they read "(2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    str += " (";
                    if (hasArtist) {
                        str += artist;
                        if (hasAlbum) {
                            str += ", " + album;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasAlbum) {
                        str += album;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                }
                // The URI is added only when hasShareableUrl says so, with a single space between
                // it and the title part.
                if (item.hasShareableUrl()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += url;
                }
            } else if (url != null && url.length() > 0) {
                str = item.url;
            }
        }
        // The listening_to wrapper is applied only to non-empty text, so callers can still test
        // for an empty result.
        if (str.length() > 0) str = getString(R.string.listening_to, str);
        return str;
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) sound once external-storage
     * write permission is held. The request code and index are stored first because a permission
     * request or rationale dialog finishes asynchronously, and the follow-up in
     * onRequestPermissionsResult reads them back. requestCode doubles as the permission request
     * code, so it must stay 1 to 3 to be matched there.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // Permission has not been granted
            // When the system advises a rationale, an explanation is shown first. Declining or
            // cancelling it drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showPermissionDialog gives this one listener to both buttons, so the switch on
                // which tells OK from Cancel.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is requested here, and
                                // onRequestPermissionsResult matches the result against the same
                                // code.
                                ActivityCompat.requestPermissions(Audio19739.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale advised, the system request goes out at once, and its result
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(Audio19739.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set immediately and the pending fields
            // are cleared. A requestCode outside 1 to 3 does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a freshly loaded or expanded copy of this activity's playlist to the service without
     * losing the track the service is on. If the service is on an unrelated playlist that is not
     * the same playlist as newPlaylist, nothing is attached and the service keeps its own list. A
     * null service or null newPlaylist is a no-op.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) // There is a current playlist
            {
                Playlist.beginSync();
                // When the service's list already matches this.playlist, no index mapping is
                // needed and only the playback state is carried over below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // Find the track the service is on in the new copy of the playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the current item is looked up in the
                    // new copy, first as an item and then by URI. Example: the service was on
                    // index 3, and an item added earlier in the list moved that track, so indexOf
                    // finds it at 4 in the new copy.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            // No current item means there is no track to follow, and -1 then fails
                            // isValidIndex below.
                            trackIndex = -1;
                        }
                    }
                    // The index came from the service's list, so it can fall outside the new copy.
                    // It is applied only when valid, and otherwise the copy keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(trackIndex)) // We can go to that track in the new copy of the playlist
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The state is copied even when the track could not be found, so the copy keeps
                // the service's Playing, Paused or Stopped state.
                newPlaylist.playbackState = audioService.getState(); // Keep the state of the service
            }
            // Reached whenever the early return was not taken, including when the service had no
            // playlist at all. The retry counter is reset together with the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            // The Toast is created once with empty text, and each call only replaces its text and
            // shows it again.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 derives the active color from the toolbar theme. Shuffle and repeat use the inactive
     * variant, so their on state can be shown in the active color.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) { // Use the control color
            // When the toolbar theme attribute resolves to 0, activeColor keeps its previous
            // value, which starts as the field's default.
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int controlColor = ThemeUtils.resolveStyleColor(this, toolbarTheme);
                activeColor = ThemeUtils.getActiveColor(controlColor);
            }
        } else {
            activeColor = swatchColor;
        }
        // inactiveColor starts equal to activeColor, so both stay the same when no toolbar theme
        // is found.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int bwColor = ThemeUtils.resolveStyleColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(bwColor, activeColor);
        }
        
        // Each control is looked up and null-checked, because the controls come from a ViewStub
        // and may be missing. These locals shadow the cached fields of the same names.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
        final ImageView prevTrackButton = (ImageView) findViewById(R.id.prev);
        if (prevTrackButton != null) prevTrackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextTrackButton = (ImageView) findViewById(R.id.next);
        if (nextTrackButton != null) nextTrackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * Asks SetRingtoneService to install the track in the background. The extra keys must match
     * the ones that service reads. Live streams cannot be set, and a ringtone is refused on
     * devices without telephony, while notification and alarm sounds are still allowed there. An
     * invalid index shows the "could not get item" error.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        // Storage must be mounted before anything else is checked. Otherwise the toast names the
        // sound type through getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem pt = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) pt = playlist.getItem(trackIndex);
                if (pt != null) {
                    // Ask the service to set the ringtone in the background
                    if (pt.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type all travel as extras.
                        // The item goes as a Parcelable extra, the same way onSaveInstanceState
                        // stores it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_ITEM", pt);
                        intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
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
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // On connect, a service with no playlist or an empty one takes this activity's list. A
        // service on this same playlist becomes the source of truth, and the adapter is pointed at
        // the service's instance.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read through the binder's serviceReference. The cast to
            // LocalBinder holds for this app's own in-process service.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The seek bar is redrawn before the playlist is reconciled, so the controls show the
            // service's current state straight away.
            updateSeekBar();

            // Resumes the paused-time blink when reconnecting to a player paused on this playlist.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) { // We have a playlist to play
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Service is not playing anything or has an empty playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // The service is on the playlist of this activity
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(currentPlaylist);
                }
                // A refresh requested before the service connected plays the first track now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons follow the modes stored in preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Read or reload the cache file
            cacheService.loadCache("Audio19739_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Reconciles the cache service's per-item flags with the playlist and the player on a
     * background thread. doInBackground returns a Boolean that tells onPostExecute whether the
     * list needs redrawing. Cancellation is checked before each item, and onStop() cancels the
     * running task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a null check.
         */
        Audio19739 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean dataHasChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean isNetworkAvailable = ConnectivityChecks.isAvailable();
                final boolean allowPreload = ConnectivityChecks.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Computed once before the loop. A service that switches lists in the middle
                    // of a run is not noticed until the next run.
                    final boolean cachingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on some other playlist, an empty item stands in for
                    // "current", so no item here counts as playing.
                    final AudioItem currentPlayingAudioItem = cachingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int items = activity.playlist.size();
                    // isCancelled is part of the loop condition, so a cancel stops the run between
                    // items, never partway through one.
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean currentlyPlayingItem = false;
                            final String fromUri = item.url;
                            currentlyPlayingItem = item.isSameAs(currentPlayingAudioItem);
                            if (activity.cacheService.contains(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) { // Item is marked as persistent
                                    // The persistent flag survives only when the network is
                                    // available, the URI is non-empty and the cached file exists
                                    // on disk. In every other case, including offline, it is
                                    // cleared.
                                    if (!(isNetworkAvailable && (activity.cacheService != null)
                                        && (fromUri != null) && (fromUri.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(fromUri)).exists()))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        dataHasChanged = true;
                                    }
                                }
                                // allowPreload is tested first. When preloading is disallowed, a
                                // QUEUED item falls through to the else-if, which does not match
                                // QUEUED, so its status stays as it is.
                                CacheItem.Status state = cacheItem.status;
                                // Queued items are preloaded only when preloading is allowed. Live
                                // streams and non-downloadable items stay queued.
                                if ((allowPreload) && (state == CacheItem.Status.QUEUED)) {
                                    // Start preloading queued items
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING status left over from an earlier
                                    // session is reset to STOPPED for every item except the one
                                    // the service is actually on.
                                    if (!cachingCurrentPlaylist || !currentlyPlayingItem) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                        dataHasChanged = true;
                                    }
                                }
                            }
                            // The item the service is on gets its status from the live player
                            // state. Streaming and local playback are told apart, and a paused
                            // player marks it PAUSED.
                            if (cachingCurrentPlaylist && currentlyPlayingItem) {
                                // A stopped player changes nothing here. Because the reset above
                                // skipped this item, its old status stays.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                        dataHasChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                        dataHasChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                                    dataHasChanged = true;
                                }
                            }
                        }
                    }
                } else { // No audio service
                    // Without a service, only the persistent flag is checked, and statuses are
                    // left alone because no item can be known to be playing.
                    final int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.url;
                            if (activity.cacheService.contains(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) { // Item is marked as persistent
                                    if (!(isNetworkAvailable && (activity.cacheService != null)
                                            && (fromUri != null) && (fromUri.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(fromUri)).exists()))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        dataHasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, which onPostExecute casts back and unboxes.
            return dataHasChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never touches the adapter, because the activity may already be
            // stopped.
            if (!isCancelled()) {
                Boolean dataHasChanged = ((Boolean) result).booleanValue();
                if (dataHasChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        boolean take = itemPosition >= 0 ? true : false;
        if (take) {
            playTrack(itemPosition);
            final String eventName = getEventName();
            final String activityName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Group ids 1 to 4 and 6 select the action and the item id carries the position. Nothing is
     * added for an invalid position. Track info is offered only when the item exists, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install.
     * Settings.System.canWrite() exists only from M onward.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A null TelephonyManager counts as having telephony. Only a device reporting PHONE_TYPE_NONE
     * is treated as unable to ring.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending action and offers to open the system screen for modifying system
     * settings. The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS_RESULT, which
     * then continues with the storage permission step.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The intent's data names this app's package, so the system settings
                        // screen opens on this app's entry. The outcome always comes back through
                        // onActivityResult under REQUEST_WRITE_SETTINGS_RESULT.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app206587"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RESULT);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Restore order matters. The saved track-info state decides the max age passed to the playlist
     * load, and the saved title is shown before the service connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio19739_activity_title);
        // The stub's layout is set to music_controls before it is inflated. The control lookups
        // below depend on that inflation.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout instead of
            // replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }
        // The play and pause fields are filled here. updatePlayPauseVisibility fills them again if
        // they are still null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
        if (prevTrackButton != null) prevTrackButton.setOnClickListener(this);
        final ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null) nextTrackButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that changes to its items never change its own size, which spares it
        // from laying out the container again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label as not yet chosen, so a value already set on the field is kept.
        if (appLabel == -1) appLabel = ResourceLabels.getLabelId(this);

        boolean gettingInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress, or a visible info dialog, counts as getting info.
            gettingInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }
        // refreshPending is false after every create, whether or not state was restored.
        refreshPending = false;

        // When the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the list to the receiver registered in onStart.
        if (!Audio19739_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19739_track_types, R.array.Audio19739_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is passed as the max age. While
                // track info was showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, with no
                // manager service involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id string that expandPlaylist gives its seed playlist, so both
                // ways of building the list produce the same id.
                expander.id = "Audio19739/playlist_206587_27966_19739";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio19739_track_files,
                        R.array.Audio19739_track_titles, R.array.Audio19739_track_descriptions,
                        R.array.Audio19739_track_types);
                // The shuffle and repeat modes come from preferences, not from the resource
                // arrays.
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // No broadcast follows on this path, so refreshList creates the adapter right
                // away.
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed. After a restore, the saved
            // values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio19739_track_types,
                        R.array.Audio19739_track_files);
            }
            // An expansion still running in the manager resumes the spinner, or defers it until
            // the menu exists.
            if (Audio19739_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // When the layout has no contentAdLayout, null is passed, and loadContentAd then does
        // nothing.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady passes a real
        // text color.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Closing
     * dialog 2 either way clears showingTrackInfo so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id)
        {
        case 2: {
            // Kept in a field so that applyTrackInfo and onSaveInstanceState can reach the
            // dialog's views later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            break;
        }
        case 3:
        {
            // The progress dialog is indeterminate, because the fetch reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog interrupts the fetch and removes the dialog,
                    // so the next showDialog(3) builds it afresh.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Null is never new. Any other value counts as new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback. The UI work is posted to the handler created with the
     * activity, so it runs on the main thread. Artist, album and year are blanked, which hides
     * those sections in onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task fields are cleared at once on the calling thread, before the posted work runs,
        // so a cancel that arrives in between finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds
                    // a new progress dialog.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // A status other than 0 reads as online. Listener counts and bitrate go into
                    // the SHOUTCAST section, one per line.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        // The != test above compares references, so only the shared
                        // ShoutcastInfo.empty() instance counts as having no stream data.
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = (info.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline));
                        status += newline;
                        status += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, so onPrepareDialog(2) runs applyTrackInfo
                    // on the fields just filled.
                    showingTrackInfo = true;
                    showDialog(2);
                    boolean show = isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The menu item id carries the playlist position and the group id selects the action, matching
     * onCreateItemContextMenu(). A position of -1 and unknown groups go to the superclass, and
     * every known group reports the event as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int position = item.getItemId();
        final int groupId = item.getGroupId();
        // The position comes from the item id that onCreateItemContextMenu set.
        if (position != -1) {
            switch (groupId) {
            // Groups 1 to 3 check the write-settings permission first and then the storage
            // permission. Both steps reuse the group id as the request code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
            {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem pt = playlist.getItem(position);
                        if (pt != null) {
                            String song = describeTrack(pt);
                            if (song.length() == 0) {
                                song = getString(R.string.listening_to,
                                        ResourceLabels.getLabel(this, appLabel));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, song);
                        } else {
                            Toast.makeText(Audio19739.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio19739.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only stores the item and shows the progress dialog. onPrepareDialog(3) starts the
            // actual fetch.
            case 6:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        // showDialog(3) leads to onPrepareDialog(3), which reads
                        // pendingTrackInfoItem to start the fetch, so the field must be set first.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
                {
                    // Stream this
                    if (playlist != null) {
                        AudioItem pt = playlist.getItem(position);
                        if (pt != null) {
                            // Group 11 streams and group 12 downloads. Both skip live streams and
                            // non-downloadable items. Without a bound cache service, the request
                            // goes through a start intent whose AUTOPLAY extra tells the two
                            // apart.
                            if (pt.isDownloadable() && !pt.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    // The last argument is the only difference from group 12, and
                                    // it matches the AUTOPLAY extra used when the cache service is
                                    // not bound.
                                    cacheService.download(pt.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", pt.url);
                                    intent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                final String eventName = getEventName();
                                final String activityName = getActivityTitleForAnalytics();
                            }
                        }
                    }
                break;
                }

            case 12:
                {
                    // Download this
                    if (playlist != null) {
                        AudioItem pt = playlist.getItem(position);
                        if (pt != null) {
                            if (pt.isDownloadable() && !pt.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(pt.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", pt.url);
                                    intent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                break;
                }

            case 13:
                {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) cacheService.cancelDownload(audioItem.url);
                    }
                    break;
                }

            case 14:
                {
                    // Groups 14 and 15 both play the track at the position, exactly as a tap on
                    // the row does.
                    playTrack(position);
                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                    break;
                }
            case 15:
                {
                    playTrack(position);
                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                    break;
                }
            case 16:
                // Pause this
                if ((audioService != null) && (playlist != null)) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean processThis = false;
                    // Pause and stop act only when the position is the current track of the
                    // service's playlist, and that playlist is this one. Otherwise the request is
                    // ignored.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        if (playlist.isCurrentIndex(position)) {
                            processThis = true;
                        }
                    }
                    if (processThis) {
                        // The pause goes through a start intent with the service's own pause
                        // action, just as the pause button's does.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop this
                if ((audioService != null) && (playlist != null)) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean processThis = false;
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        if (playlist.isCurrentIndex(position)) {
                            processThis = true;
                        }
                    }
                    if (processThis) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            case 18:
            {
                if ((audioService != null) && playlist != null) {
                    boolean contextChanged = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean playing = false;
                    // Group 18 restarts a track. The current track is sought back to 0 and its
                    // stored progress reset. Any other track only has its cached progress reset,
                    // which needs the cache service.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        if (playlist.isCurrentIndex(position)) {
                            playing = true;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setItemProgress(playlist.getUrlAt(position), 0);
                            contextChanged = true;
                        }
                    }
                    if (!playing) {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrlAt(position), 0);
                            contextChanged = true;
                        }
                    }
                    // The list is redrawn only when something was reset, which needs either the
                    // current track or a bound cache service.
                    if (contextChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
                // Remove this item from the cache
                if (playlist != null) {
                    AudioItem pt = playlist.getItem(position);
                    if (pt != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(pt.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", pt.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return here without reaching processed = true, so the
                // superclass's answer stands.
                return super.onContextItemSelected(item);
            }
            // Every known group reaches this line, even when its enable flag or null checks meant
            // it did nothing.
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another audio screen's playback never drives these controls.
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so the service must always
                // send a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting, so the title is refreshed, the blink is stopped
                    // with the time made visible again, and the position shows 0:00.
                    case Preparing:
                        if (audioService != null) {
                            // The title is pulled from the service at once rather than waiting for
                            // a now-playing broadcast.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A paused player makes the current-time label blink until the next Preparing,
                    // Playing or Stopped state.
                    case Paused:    /* Switch to a play button */
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Stopped:   /* Switch back to a play button */
                        // The seek bar reference may be null after onStop, so it is looked up
                        // again before the reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // Every state change redraws the list so the row of the current track can reflect
                // the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0. The same value sets the bar and,
                    // formatted, the time label.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app206587.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.NOW_PLAYING_TEXT");
                // Null or empty now-playing text is shown as the "no track" placeholder.
                if ((newText == null) || (newText.length() == 0)) {
                    newText = getString(R.string.no_track);
                } else {
                    // Ignore the text while the service is stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
                        // Example: while stopped with statusText "X", any new text becomes "".
                        // When statusText already equals the "no track" string, the new text goes
                        // through.
                        String noTrack = getString(R.string.no_track);
                        if (!statusText.equals(noTrack)) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev27966.app206587.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (msg != null) setTrackTitle(msg);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RESULT:
                 if (canWriteSettings()) {
                    // The pending action resumes only if both fields are still set. Otherwise the
                    // grant has nothing left to act on.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // setRingtoneWithPermission stores the same fields again, then either asks
                        // for storage permission or sets the sound at once.
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                 } else {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                 }
                break;
        }
        // The superclass is called for every request code, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons report to positiveListener, which tells them apart by its which argument.
     * Closing the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        final int id = v.getId();

        // Play hands this activity's playlist to the service and starts at its current index, or
        // at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String eventName = getEventName();
                final String activityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, prev and next only move this playlist's
            // cursor and redraw the highlight. Nothing starts playing.
            if (isPlayingPlaylist()) {
                // isPlayingPlaylist is true only when audioService is non-null, so no separate
                // null check is needed here.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Switch shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Only SEQUENTIAL reaches this branch. Any other mode goes to the else branch and
                // turns shuffle off.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Switch repeat mode
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (mode) {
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

    /**
     * Applies the mode to this playlist and to the service's. The service list is reshuffled only
     * when its order differs from this playlist's. The mode is persisted with commit(), so the
     * write finishes before the method returns.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // This list is reshuffled on every switch to SHUFFLE, even if it was already shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The order test runs after this playlist was reshuffled. When the two are the same
            // instance, as onServiceConnected can make them, the list is compared with itself.
            // With no playlist, the service list is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist != null ? !serviceList.hasSameOrder(playlist) : true)) serviceList.shuffle();
        }
        updateShuffleIcon(mode);
        
        // The file name and key must match the ones getShuffleMode reads. commit writes before
        // returning.
        SharedPreferences systemSettings = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (systemSettings != null) {
            SharedPreferences.Editor editor = systemSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((str != null) && (str.length() > 0)) {
            showToast(str);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps whatever drawable is already set and only recolors it.
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        // The service gets the mode through its setter, while this playlist's field is set
        // directly.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences systemSettings = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (systemSettings != null) {
            SharedPreferences.Editor editor = systemSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((str != null) && (str.length() > 0)) {
            showToast(str);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The pause button shows only while playing this activity's playlist. Otherwise play is shown.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shared = menu.findItem(R.id.share);
            if (shared != null) {
                shared.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shared != null) {
                    shared.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shared.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. An animation requested before the
        // menu existed starts here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled with interruption, and the item is cleared so nothing is left to
        // restore.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Clearing the reference makes later callbacks' null checks skip every service call.
        audioService = null;
    }
    
    /**
     * Share prefers the service's now-playing text, skipping the "no track" placeholder, when the
     * service is prepared. Otherwise it describes this playlist's current item. As a last resort
     * it uses the app label that appLabel names.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        }
        case R.id.refresh:
        {
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // list arrives.
            saveListPosition();
            expandPlaylist();
            final String eventName = getEventName();
            final String activityName = getActivityTitleForAnalytics();
            processed = true;
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.share: {
            String song = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String track = audioService.getNowPlayingText();
                if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                    song = getString(R.string.listening_to, track);
                }
                // Example: now-playing text "Tune" with a shareable URL gives the listening_to
                // text for "Tune", a space, then the URL. With no usable text, only the URL is
                // used.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUrl()) {
                        if (song.length() > 0) song += " ";
                        song += currentItem.url;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Reached only when a current index is set. An index of -1 leaves song empty and
                // the label fallback below applies.
                AudioItem currentItem = playlist.getCurrentItem();
                song = describeTrack(currentItem);
            }
            if (song.length() == 0)
                song = getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, song);
            startActivity(intent);
            processed = true;
            break;
        }
        case R.id.shuffle_mode_off:
            // These two cases leave processed false, so the superclass also receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
            break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item) || processed;
        }
        return processed;
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, and the saved scroll
     * position is restored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19739));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The index comes from the private preferences written by saveListPosition, and 0
                // is used when none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // If a refresh is pending, start the first track of the new list
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service always starts track 0. A paused service does so only
                // when paused on another playlist, so a pause on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                // Cleared whether or not a track was started, so the request fires at most once.
                refreshPending = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * When no row is fully visible, the reported -1 is stored as 0 so that scrollToPosition gets a
     * valid index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pushes the track-info fields into dialog 2's views, hiding the heading, rule and text of any
     * section that is null or empty.
     */
    void applyTrackInfo() {
        if (trackInfoView != null) {
            TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackTitleView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    trackTitleView.setText(trackInfoTitle);
                } else {
                    // An empty title shows a placeholder instead of hiding the title.
                    trackTitleView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each section's heading, underline and text are shown or hidden together. Every view
            // is null-checked in case the layout lacks it.
            final View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
            final View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistTitleView != null) artistTitleView.setVisibility(View.VISIBLE);
                if (artistUnderlineView != null) artistUnderlineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitleView != null) artistTitleView.setVisibility(View.GONE);
                if (artistUnderlineView != null) artistUnderlineView.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }
            final View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
            final View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumTitleView != null) albumTitleView.setVisibility(View.VISIBLE);
                if (albumUnderlineView != null) albumUnderlineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumTitleView != null) albumTitleView.setVisibility(View.GONE);
                if (albumUnderlineView != null) albumUnderlineView.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }
            final View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
            final View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearTitleView != null) yearTitleView.setVisibility(View.VISIBLE);
                if (yearUnderlineView != null) yearUnderlineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearTitleView != null) yearTitleView.setVisibility(View.GONE);
                if (yearUnderlineView != null) yearUnderlineView.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }
            final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastUnderlineView != null) shoutcastUnderlineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastUnderlineView != null) shoutcastUnderlineView.setVisibility(View.GONE);
                if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }
            final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionUnderlineView != null) descriptionUnderlineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted because the new text has not been laid out yet,
                        // and an immediate scrollTo would have no height to scroll within.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionUnderlineView != null) descriptionUnderlineView.setVisibility(View.GONE);
                if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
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
        pendingTrackInfoItem = null;
    }

    /**
     * Dialog 2 fills each section from the stored fields and hides the heading, rule and text of
     * any section that is null or empty. Dialog 3 starts the fetch that ends in showTrackInfo().
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2)    {
            // Dialog 2 is refilled only while showingTrackInfo is true. A dialog shown otherwise
            // keeps its last contents.
            if (showingTrackInfo) applyTrackInfo();
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                final AudioItem itemToShow = pendingTrackInfoItem;
                // For a live stream whose URI differs from lastBadHtml, a Downloader runs before
                // showing. Otherwise the basic info is shown directly.
                if (itemToShow.trackType.isLiveStream()) {
                    boolean show = isNewHtml(itemToShow.url);
                    if (show) {
                        pendingTrackInfoItem = itemToShow;
                        Downloader loader = new Downloader(new Audio19739_StreamInfoListener(this, itemToShow));
                        trackInfoTask = loader;
                        loader.execute(itemToShow.url);
                    } else {
                        // A stream whose URI equals lastBadHtml skips the download. Passing the
                        // empty info makes showTrackInfo set the stream text to "", which hides
                        // that section.
                        showTrackInfo(itemToShow, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = itemToShow;
                    TrackInfoListener listener = new Audio19739_TrackInfoListener(this, itemToShow);
                    // Asset tracks are opened from the APK, prefixed with the playlist folder when
                    // one is set. Other tracks are read over HTTP.
                    if (itemToShow.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            // Example: folder "audio" and URI "a.mp3" give the asset path
                            // "audio/a.mp3". A null or empty folder leaves the URI as it is.
                            String assetFile = itemToShow.url;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                assetFile = playlist.folder + "/" + assetFile;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing or stored compressed. The
                            // catch then clears the fetch and posts a fallback for the item.
                            task.execute(getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio19739_TrackInfoFallback(this, itemToShow));
                            }
                        }
                    } else {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(itemToShow.url);
                    }
                }
            } else {
                // With nothing to fetch, as after a restore without an item, the progress dialog
                // is removed on a later message rather than inside its own prepare call, and a
                // toast tells that no info was got.
                if (handler != null) {
                    handler.post(new Audio19739_TrackInfoFailure(this));
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The checked radio entries follow preferences, so the menu reflects changes made
                // with the toolbar buttons.
                MenuItem subitem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = 0;
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the same ones setRingtoneWithPermission() used. An empty grantResults
        // array counts as denied. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // Example: a granted ringtone request (code 1) sets the stored track as ringtone.
                // A denial only clears the fields below.
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission is granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission is granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission is granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending action is cleared on every outcome, granted or not, so a stale index is
        // never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expanded playlist exists it is refreshed. A saved list is reloaded with a one-day
     * (86,400,000 ms) max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio19739_PlaylistManager.getStatus(this);
            // refresh of the ad slot happens only for expandable playlists, before the list itself
            // is refreshed or reloaded.
            if (status == PlaylistStatus.EXPANDED) { // Refresh the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved list
                loadPlaylist(24 * 60 * 60 * 1000L);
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
     * Called after onPause during a configuration change, so the flag is true only between that
     * call and the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones read in onCreate, including "LastBad7Html" exactly as spelled.
     * The scroll offset is read live from the dialog when it is visible.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            // The item is saved only while a fetch is pending. A missing key is restored as null,
            // which onCreate reads as not fetching.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceBinding prevents a second bind while the first is still connecting. Receivers are
     * registered only when their field is null, and each registration is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev27966.app206587.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.ERROR");
            // A broadcast's categories must all appear in the filter, so broadcasts sent with no
            // category or with DEFAULT both match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app206587.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio19739_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio19739_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio19739_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio19739_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio19739_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        // The seek bar is redrawn at once from whatever service reference is held, and again when
        // onServiceConnected runs.
        updateSeekBar();
    }

    /**
     * The playlist is saved only when the manager is not already saving or expanding. Cached title
     * and seek bar views are dropped so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio19739_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // An unbind is also issued for a bind that has not connected yet, so no connection is
            // left pending.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist goes to the manager through a static setter, not as an intent extra. Only the
     * file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio19739_PlaylistManager.ACTION_SAVE, null, this, Audio19739_PlaylistManager.class);
        intent.putExtra(Audio19739_PlaylistManager.EXTRA_FILENAME, "Audio19739_playlist.json");
        // The static playlist is set before the intent is sent, so the manager finds it when it
        // handles the save.
        Audio19739_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A color of -1 means no toolbar color, and the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1) {
            toolbarColor = color;
            // Because the stub kept NO_ID, the root of the music_controls layout must itself carry
            // this id and be a LinearLayout, or the cast fails or finds nothing.
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        // textColor becomes the active color, and -1 still means deriving it from the theme.
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    private void updateSeekBar() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service plays this playlist. Otherwise the bar is disabled
            // but keeps its last values.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the service's duration, so progress values and seek positions
                    // share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet.
                    // playTrack() and onStop() null the field so that a fresh title gets pulled
                    // here.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service shows as 0 on both the bar and the label.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress updater reschedules itself every 1000 ms only while the service
                    // reports playing, so it stops by itself after a pause or stop.
                    if (audioService.isPlaying()) {
                        // Kick off the progress update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                        // Do nothing
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                        // Do nothing
                    }
                    
                    // Only drags by the user are forwarded. Programmatic setProgress calls from
                    // the updater also land here with fromUser false. The service seeks only when
                    // it is on this playlist, but the time label follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress,
                            boolean fromUser) {
                        // If the position was changed by the user dragging the progress bar, notify the service
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Pause shows only if the service is playing, and updatePlayPauseVisibility also
                // requires this playlist.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. The paused state
     * starts it, and the Preparing, Playing and Stopped handlers stop it and force the label
     * visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Views are looked up lazily because the controls come from a ViewStub and onStop drops some
     * cached references.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }

    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Also records the text in statusText, which is saved with instance state and checked by the
     * Stopped and now-playing handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Registered in onStart for the manager's load, not-loaded, save, expand and error broadcasts.
     * The new list is read from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio19739_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before `playlist` is replaced below. It is true when the service had no
                // playlist or was on the old copy of this one, and only then is the new copy
                // forced onto the service.
                boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist loadedList = Audio19739_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded list carries its own modes. The ones stored in preferences are
                    // reapplied so the user's current shuffle and repeat choice wins.
                    playlist = loadedList;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffle;
                    // attachPlaylist runs first to carry the service's current track and playback
                    // state into the new copy.
                    attachPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The merged list is written back right away, so a later LOAD reads the
                    // version with the reapplied modes.
                    savePlaylist();

                    // Example: the service was on the old copy, so playing is true, and the new
                    // copy is set on it again. A service on another list is left as it was, both
                    // here and by attachPlaylist.
                    if (playing && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if (Audio19739_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When no saved list could be loaded, the list is built again by expansion.
                expandPlaylist();
            } else if (Audio19739_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same rule as for a loaded playlist: capture whether the service was on this
                // playlist before the field is swapped.
                boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist loadedList = Audio19739_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffle;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the refresh spinner never stays
                // on after an expansion broadcast.
                stopRefreshAnimation();
            } else if (Audio19739_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (Audio19739_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String statusStr = intent.getStringExtra(Audio19739_PlaylistManager.EXTRA_STATUS);
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus. A missing extra is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
     * Reposts itself to the seek bar every 1000 ms. Each run reads the seekBar field, so after
     * onStop nulls it the next run does nothing and the loop ends.
     */
    final private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            // Each tick reads the position from the service. A position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // The seek bar clamps -1 to 0, which matches the 0:00 label.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the loop without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A stored name not in RepeatMode makes valueOf throw. The fallbacks apply only when no
     * preferences object is returned. The shuffle mode below follows the same rule.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences systemSettings = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (systemSettings != null) {
            // The OFF name is the default when the key was never written.
            String str = systemSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(str);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences systemSettings = getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE);
        if (systemSettings != null) {
            String str = systemSettings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(str);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    
    /**
     * Accepts only the three RingtoneManager types used here. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }


    /**
     * Plays the given track from the list associated with this activity.
     * @param trackIndex index of the track in the playlist
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist before the item is looked up, even when no service
            // is bound.
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, which holds the same playlist. A null item or a missing
        // service sends nothing.
        AudioItem pt = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (pt != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view is what makes the next updateSeekBar() push the
            // service's now-playing text. updateSeekBar() sets the title only while titleView is
            // null.
            titleView = null;
            // When the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected then redraws the seek bar. When it is bound, the bar is redrawn
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The manager answers with one of the broadcasts handled by PlaylistManagerReceiver. A
     * not-loaded answer there leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(Audio19739_PlaylistManager.ACTION_LOAD, null, this, Audio19739_PlaylistManager.class);
        intent.putExtra(Audio19739_PlaylistManager.EXTRA_FILENAME, "Audio19739_playlist.json");
        intent.putExtra(Audio19739_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * The manager is seeded with an empty playlist carrying the id and current modes before the
     * resource arrays are expanded. It saves the result to the same JSON file afterwards.
     */
    private void expandPlaylist()
    {
        // The seed playlist is built and stored in the manager's static slot before the intent is
        // sent.
        Intent intent = new Intent(Audio19739_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio19739_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio19739/playlist_206587_27966_19739";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio19739_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(Audio19739_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio19739_track_files);
        intent.putExtra(Audio19739_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio19739_track_titles);
        intent.putExtra(Audio19739_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio19739_track_descriptions);
        intent.putExtra(Audio19739_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio19739_track_types);
        intent.putExtra(Audio19739_PlaylistManager.EXTRA_FILENAME, "Audio19739_playlist.json");
        intent.putExtra(Audio19739_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // The spinner is stopped by the expanded broadcast or by an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * When the menu item does not exist yet, the request is remembered, and onCreateOptionsMenu
     * starts the animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cleared too, so a menu created later will not start the spinner.
        startProgressWhenReady = false;
    }
    
    /**
     * True only when the service is bound and holds the same playlist as this activity.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
