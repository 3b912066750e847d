/*
 * Runs a playlist screen for audio tracks: it lists the playlist in a RecyclerView and drives
 * playback through a bound AudioService. Caching goes through AudioCacheService, directly when its
 * reference is set or by starting it with intents. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Audio19746_PlaylistManager through intents and
 * broadcasts. onStart binds the player and registers receivers for player, ringtone and
 * playlist-manager broadcasts, and onStop undoes both, so service news reaches the screen only in
 * between. Shuffle and repeat modes live in a named SharedPreferences file and are copied into
 * each new playlist.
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
 * Serves as the click listener for the playback controls and as the item-click and context-menu
 * listener of PlaylistAdapter, so row taps and long presses come back here with the row index.
 */
public class Audio19746 extends MivorioActivity
                      implements
                                 View.OnClickListener,
                                 PlaylistAdapter.ItemClickListener,
                                 PlaylistAdapter.ContextMenuListener
{

    /**
     * Receives the two SetRingtoneService result actions; onStart registers one instance and
     * onStop unregisters it and clears the field, so it only receives while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( ACTION_SET_RINGTONE_SET.equals(action) )
            {
                // Nothing is shown when the ringtone was set
            }
            else if ( ACTION_SET_RINGTONE_ERROR.equals(action) )
            {
                // Nothing is shown on error either
            }
        }

    }

    /**
     * Maps a RingtoneManager type to the localized word used in setRingtoneAs toasts, e.g.
     * TYPE_ALARM gives the R.string.alarm_sound text. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants; the empty
     * starting label is never returned.
     */
    private String getRingtoneTypeName(int type)
    {
        String label = "";
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                label = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return label;
    }

    /**
     * Fills the long-press menu of one row. Every entry uses its action constant as the group id
     * and the row index as the item id, which is how onContextItemSelected learns both the action
     * and the row. A missing playlist or an invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ( playlist != null && playlist.isValidIndex(index) )
        {
            AudioItem item = playlist.getItem(index);
            if ( item != null )
            {
                // A known item titles the menu with its own title and offers track info; without
                // an item only a fixed header is set and track info is left out, since there would
                // be nothing to fetch.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, because setRingtoneAs refuses a ringtone
            // type on a device without it.
            if ( showRingtoneOption && hasTelephony() )
            {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if ( showNotificationOption )
            {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if ( showAlarmOption )
            {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if ( showShareOption )
            {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text. Example: title "Song", album "Best", year "2001" and a shareable url
     * give "Song (Best, 2001) " plus the url, wrapped in R.string.listening_to. With no title the
     * url alone is used, whether or not it is shareable. A null item gives an empty text, which
     * is not wrapped.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                text = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Album, artist and year are joined in that order with ", " inside one pair of
                // parentheses, skipping empty ones. Example: album empty, artist "Band", year
                // "1999" gives "Song (Band, 1999)"; only a year "2001" gives "Song (2001)".
                if ( showAlbum || showArtist || showYear )
                {
                    text += " (";

                    if ( showAlbum )
                    {
                        text += album;

                        if ( showArtist )
                        {
                            text += ", " + artist;
                        }

                        if ( showYear )
                        {
                            text += ", " + year;
                        }
                    }
                    else if ( showArtist )
                    {
                        text += artist;

                        if ( showYear )
                        {
                            text += ", " + year;
                        }

                    }
                    else if ( showYear )
                    {
                        text += year;
                    }

                    text += ")";
                }

                // The url goes after the title part only when the item reports it shareable, with
                // one space before it because text is never empty at this point.
                if ( item.hasShareableUrl() )
                {
                    if ( text.length() > 0 )
                    {
                        text += " ";
                    }

                    text += item.url;
                }
            }
            else
            {
                // An item with neither title nor url leaves text empty here, which callers treat
                // as nothing to share.
                String url = item.url;
                if ( url != null && url.length() > 0 )
                {
                    text = item.url;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * One checker shared by every instance of this activity, since the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;

    @Override
    protected boolean isParentReachable()
    {
        // Decides whether the parent screen can be reached by asking the shared checker about this
        // activity with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent screens are listed by class name in the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio19746_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName()
    {
        // Example: "Audio" lower-cased plus the suffix gives "audio_event".
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Gets the colors picked for the toolbar, with -1 standing for no color. A real background
     * color is remembered and painted on the music controls bar so it matches the toolbar, while
     * the text color, -1 or not, is passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if ( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if ( controlsLayout != null )
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Tints the controls bar: play, pause, previous, next and the title and time texts take
     * toolbarTextColor, while the shuffle and repeat indicators take toolbarTintColor.
     * updateShuffleIndicator and updateRepeatIndicator later switch an indicator to the text color
     * when its mode is on, so the tint color marks the off state.
     */
    private void applyToolbarTheme(int textColor)
    {
        // A text color of -1 means derive it from the theme referenced by the toolbar_theme
        // attribute; if that attribute resolves to 0 the previous value, at first 0xDFFFFFFF, is
        // kept.
        if ( textColor == -1 )
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( toolbarThemeId != 0 )
            {
                toolbarTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, toolbarThemeId));
            }
        }
        else
        {
            toolbarTextColor = textColor;
        }

        // The tint starts equal to the text color and is replaced by one derived from the toolbar
        // theme and that text color when the theme can be resolved.
        toolbarTintColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( toolbarThemeId != 0 )
        {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getStyledTheme(this, toolbarThemeId), toolbarTextColor);
        }

        // Each view is looked up and skipped when absent, since the controls come from a ViewStub
        // that may not have produced a view.
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if ( imageButton != null )
        {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if ( imageButton != null )
        {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if ( textView != null )
        {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if ( textView != null )
        {
            textView.setTextColor(toolbarTextColor);
        }
        imageButton = (ImageView)findViewById(R.id.prev);
        if ( imageButton != null )
        {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.next);
        if ( imageButton != null )
        {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( imageButton != null )
        {
            imageButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageButton != null )
        {
            imageButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if ( textView != null )
        {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Name of the SharedPreferences file holding the shuffle and repeat modes; the list position,
     * player state and track index keys are written instead to this activity's own getPreferences
     * file by saveListState.
     */
    public static final String PREFS_ID = "com.mivorio.dev27966.app206587.AudioActivity";
    public static final String PREF_LIST_STATE = "listIndex";
    public static final String PREF_PLAYER_STATE = "playerState";
    public static final String PREF_TRACK_INDEX = "currentTrack";
    public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Resource id of the app label, -1 until onCreate looks it up; its text is the fallback for
     * share messages.
     */
    int appLabel = -1;
    private Playlist playlist;
    /**
     * Ringtone request waiting for a permission or settings answer: the code is 1 ringtone, 2
     * notification or 3 alarm and the index is the row, both -1 when nothing waits. They are kept
     * only in memory, not in the saved instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private static final String PLAYLIST_RESOURCE_PREFIX = "Audio19746/playlist_";
    /**
     * Id given to each playlist this activity builds, both from resources in onCreate and as the
     * shell in expandPlaylist.
     */
    private static final String PLAYLIST_ID = PLAYLIST_RESOURCE_PREFIX + "206587_27966_19746";

    /**
     * Broadcasts from the playlist manager are matched by PlaylistManagerReceiver against the
     * BROADCAST_ names, and requests to it are sent with the ACTION_ names, all under this common
     * prefix.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast and created on first use, so each new mode message
     * replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Colors for the controls bar until applyToolbarTheme sets them; the text color marks an
     * active indicator and the tint color an inactive one.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarTintColor = 0xDFFFFFFF;

    /**
     * Group ids of row context-menu entries; the item id carries the row index, and an item id
     * equal to CONTEXT_MENU_NOTHING makes onContextItemSelected skip its own handling.
     */
    private static final int CONTEXT_MENU_NOTHING = -1;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Download and playback actions handled by onContextItemSelected with the same group-id
     * scheme.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_QUEUE_MP3_FOR_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_QUEUE_FOR_CACHE = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_CLEAR_CACHE_ENTRY = 19;

    /**
     * Ids of the managed dialogs: DIALOG_GETTING_TRACK_INFO shows progress while a fetch runs and
     * DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Switches for the row menu entries; onContextItemSelected checks them again, so a disabled
     * action does nothing even if its entry arrives.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean showShareMenu = true;

    /**
     * True when the resource track list must be expanded by the playlist manager; it selects
     * loading in onCreate, reloading in onRestart and saving in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update may start playback at track 0;
     * onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists, so
     * onCreateOptionsMenu starts it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh action item, null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text given to setTrackTitle, kept even if the title view is absent and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Visibility the next blink tick gives the current-time text; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Views are looked up lazily and cached; a field set to null is looked up again on next use,
     * which updateSeekBar relies on for titleView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Player service reference set by playerConnection. serviceBinding is true once bindService
     * was called and serviceBound once the connection arrived; onStop unbinds when either is set
     * and clears both.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Connection to AudioService; on connect it shares the playlist with the service, syncs the
     * controls and restores the indicators from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a LocalBinder holding a reference to the service object in the same
            // process, so later calls go straight to that object.
            LocalBinder localBinder = (LocalBinder)binder;
            audioService = (AudioService)localBinder.serviceReference.get();
            serviceBound = true;

            // The seek bar is brought in line with the service state before the playlist checks
            // below.
            updateSeekBar();
            AudioService.PlaybackState state = audioService.getState();

            // A paused track of this playlist makes the current time blink, as the Paused
            // broadcast does.
            if ( state == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist() )
            {
                if ( blinkTask != null )
                {
                    blinkTask.start();
                }
            }

            // If the service already holds a non-empty playlist with the same identity, this
            // screen adopts that object so both share one current index and state; if the service
            // holds none or an empty one, it is given this playlist. A different non-empty
            // playlist in the service is left untouched.
            if ( playlist != null && audioService != null )
            {
                if ( audioService != null )
                {
                    Playlist current = audioService.getPlaylist();
                    if ( current != null && current.size() != 0 )
                    {
                        if ( playlist.isSamePlaylist(current) )
                        {
                            playlist = current;
                            // Retries are reset and auto-play turned off whenever the shared
                            // playlist changes hands.
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.setPlaylist(current);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                }

                // A refresh requested earlier starts the first track now that the service is
                // reachable, and the request is dropped.
                if ( refreshPending )
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the modes stored in preferences, not from the service's
            // playlist.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            updateShuffleIndicator(playlistMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Connection to AudioCacheService; when connected it points the cache at this activity's own
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            LocalBinder localBinder = (LocalBinder)binder;
            audioCacheService = (AudioCacheService)localBinder.serviceReference.get();
            cacheBound = true;

            // The cache file is switched as soon as the reference is set, before other code can
            // reach the service through audioCacheService.
            audioCacheService.switchCache("Audio19746_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Both the bound flag and cacheInfoLoader are cleared; audioCacheService keeps its
            // reference.
            cacheInfoLoader = null;
        }
    };

    /**
     * Background pass over the playlist that brings cache entries in line with files on disk and
     * with playback. host must be set before execute, and doInBackground reads host fields from a
     * worker thread. It returns true when any entry changed, which makes onPostExecute redraw the
     * list.
     */
    final static class CacheStatusTask extends AsyncTask
    {

        Audio19746 host;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            Playlist playlist = host.playlist;
            AudioCacheService cacheService = host.audioCacheService;
            // Nothing is checked without a playlist or a cache service reference, and the result
            // stays false.
            if ( playlist != null && cacheService != null )
            {
                boolean connected = ConnectivityChecks.isAvailable();
                boolean queuingAllowed = ConnectivityChecks.isDownloadAllowed();

                // With the player service present, entry statuses also follow what is playing;
                // without it only the downloaded flags are checked.
                if ( host.audioService != null )
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(host.audioService.getPlaylist());

                    // When this playlist is not the service's, an empty item is compared instead,
                    // so no row matches as playing.
                    AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int numberToCheck = playlist.size();
                    for (int i = 0; i < numberToCheck; ++i )
                    {
                        // Cancellation is checked before each item so onStop can end the pass
                        // early.
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if ( item != null )
                        {
                            String itemKey = item.url;
                            boolean isPlaying = item.isSameAs(currentItem);

                            // Only urls the cache already knows get the file and status checks;
                            // every row still goes through the playing-status step below.
                            if ( cacheService.contains(itemKey) )
                            {
                                CacheItem cacheItem = cacheService.getItem(itemKey);
                                if ( cacheItem.downloaded )
                                {
                                    boolean fileExists = false;
                                    if ( connected )
                                    {
                                        if ( cacheService != null )
                                        {
                                            if ( itemKey != null && itemKey.length() > 0 )
                                            {
                                                // A downloaded entry whose file is no longer at the
                                                // cache path is marked not downloaded.
                                                String path = cacheService.getFilePath(itemKey);
                                                File file = new File(path);
                                                if ( file.exists() )
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if ( !fileExists )
                                    {
                                        cacheService.setDownloaded(itemKey, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // A queued entry starts downloading without auto-play when
                                // downloads are allowed and the item is downloadable and not a
                                // live stream.
                                if ( queuingAllowed && status == CacheItem.Status.QUEUED )
                                {
                                    if ( item.isDownloadable() )
                                    {
                                        if ( !item.trackType.isLiveStream() )
                                        {
                                            cacheService.download(item.url, false, false);
                                        }
                                    }
                                }
                                else if ( status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING )
                                {
                                    // A PLAYING or STREAMING status on an item that is not the
                                    // current one is reset to STOPPED. Example: after the service
                                    // moves from track 2 to track 3, track 2's PLAYING is replaced
                                    // here.
                                    if ( !isCurrentPlaylist || !isPlaying )
                                    {
                                        cacheService.setItemStatus(itemKey, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; this runs even for urls
                            // the cache did not contain.
                            if ( isCurrentPlaylist && isPlaying )
                            {
                                if ( host.audioService.isPlaying() )
                                {
                                    if ( host.audioService.isStreaming() )
                                    {
                                        cacheService.setItemStatus(itemKey, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(itemKey, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if ( host.audioService.isPaused() )
                                {
                                    cacheService.setItemStatus(itemKey, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same downloaded-file check as above, without any status changes.
                    int numberToCheck = playlist.size();
                    for (int i = 0; i < numberToCheck; ++i )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if ( item != null )
                        {
                            String itemKey = item.url;
                            if ( cacheService.contains(itemKey) && cacheService.getItem(itemKey).downloaded )
                            {
                                boolean fileExists = false;
                                if ( connected )
                                {
                                    if ( itemKey != null && itemKey.length() > 0 )
                                    {
                                        String path = cacheService.getFilePath(itemKey);
                                        File file = new File(path);
                                        if ( file.exists() )
                                        {
                                            fileExists = true;
                                        }
                                    }
                                }

                                if ( !fileExists )
                                {
                                    cacheService.setDownloaded(itemKey, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean and cast back in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the list is redrawn only if the pass changed something and
            // was not cancelled.
            Boolean changed = (Boolean)result;
            if ( !isCancelled() && changed && host.recyclerView != null )
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheStatusTask cacheStatusTask;

    /**
     * Blinker for the current-time text while paused: each run of the runnable flips visibility.
     * It is started on Paused and stopped, with the text forced visible, on Playing, Preparing and
     * Stopped.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if ( currentTimeView != null )
                            {
                                if ( blinkVisible )
                                {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                blinkVisible = !blinkVisible;
                            }
                        }
                    }
            );

    /**
     * Called with stream info for a live stream, from a listener or with ShoutcastInfo.empty(). It
     * clears the fetch state at once, then on the main thread removes the progress dialog, fills
     * the track-info fields and shows the result dialog.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Cleared before posting, so a cancel of the progress dialog in between finds no task to
        // cancel.
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if ( mainHandler != null )
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No info, or the shared empty instance, gives just the item title and an
                    // empty stream section, which applyTrackInfo hides.
                    if ( info == null || info == ShoutcastInfo.empty() )
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line and "Tune"; an empty song title leaves just "Radio".
                        if ( title.length() > 0 )
                        {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Stream section lines: online or offline (a non-zero online field means
                        // online), current and unique listeners, peak listeners, max listeners and
                        // bitrate, each on its own line.
                        trackInfoShoutcast =
                                (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + newLine
                            + (getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate, info.bitrate))
                        ;
                    }

                    // Stream items get no artist, album or year, so those sections are hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo makes onPrepareDialog copy the fields into the dialog
                    // views, and it is saved so a recreated activity shows the dialog again.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved across recreation
     * even when the title view is absent.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if ( titleView == null )
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if ( titleView != null )
        {
            titleView.setText(title);
        }
    }

    /**
     * Looks the total-time view up on first use and drops the text when the layout has no such
     * view.
     */
    private void setTotalTimeText(String text)
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current-time text that progress updates and seeks write.
     */
    private void setCurrentTimeText(String text)
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The row becomes this playlist's current index, the item is taken
     * from the adapter to confirm the row exists, and the whole playlist is handed to the service
     * before a play intent carrying the index is sent. Without a connected service only the
     * current index changes.
     */
    private void playTrackAt(int index)
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ( item != null )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing titleView makes the next updateSeekBar look the view up again and fill
                // the title from the service.
                titleView = null;

                // If the connection is not up yet, binding with the play intent lets
                // playerConnection sync the controls when it arrives; otherwise the seek bar is
                // updated now.
                if ( !serviceBound )
                {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * A tap on a row plays it; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if ( index >= 0 )
        {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar
     * is enabled only when the service holds this playlist; its maximum is the track duration, and
     * a position or duration of -1 shows 0:00. While playing, progressUpdater is scheduled one
     * second later to keep the bar moving.
     */
    private void updateSeekBar()
    {
        // Looked up every time, since onStop clears the cached seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            if ( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled(true);

                // Before the track is prepared, duration and position are not read and the bar
                // sits at 0.
                if ( audioService.isPrepared() )
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only after titleView was cleared, for
                    // example by playTrackAt or onStop.
                    if ( titleView == null )
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPos = audioService.getCurrentPosition();
                    if ( seekPos != -1 )
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if ( totalDuration != -1 )
                    {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    boolean actuallyPlaying = audioService.isPlaying();
                    if ( actuallyPlaying )
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only when it holds this playlist, but the
                // current-time text follows the thumb either way; changes made by code pass
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingCurrentPlaylist() )
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and current-time text to the service position once a second, scheduling
     * itself again only while the service still plays, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int trackPosition = audioService.getCurrentPosition();
                    if ( trackPosition != -1 )
                    {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    }
                    else
                    {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        int delay = 1000; /* milliseconds */
                        seekBar.postDelayed(this, delay);
                    }
                }
            }
        }
    };

    /**
     * True when the service holds the same playlist as this screen, whether or not anything is
     * playing; false without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = false;
        if ( audioService != null && playlist != null )
        {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Shows exactly one of play and pause: pause while playing a track of this screen's playlist,
     * play otherwise, including when the service plays another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles a row menu choice: the item id is the row index and the group id the action. Each
     * recognised action reports the event as consumed even when its option is off or a needed
     * service or playlist is absent; anything else goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed = false;

        int index = item.getItemId();
        if ( index != CONTEXT_MENU_NOTHING )
        {
            int id = item.getGroupId();
            switch ( id )
            {
                // Ringtone, notification and alarm differ only in the code 1, 2 or 3 passed on,
                // which later picks the RingtoneManager type. Without write-settings access the
                // user is first asked to allow it and the request waits.
                case CONTEXT_MENU_SET_RINGTONE:
                {
                    if ( showRingtoneOption )
                    {
                        if ( canWriteSettings() )
                        {
                            checkPermissionAndSetRingtone(1, index);
                        }
                        else
                        {
                            showWriteSettingsDialog(1, index);
                        }
                    }
                    consumed = true;
                    break;
                }
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                {
                    if ( showNotificationOption )
                    {
                        if ( canWriteSettings() )
                        {
                            checkPermissionAndSetRingtone(2, index);
                        }
                        else
                        {
                            showWriteSettingsDialog(2, index);
                        }
                    }
                    consumed = true;
                    break;
                }
                case CONTEXT_MENU_SET_ALARM_SOUND:
                {
                    if ( showAlarmOption )
                    {
                        if ( canWriteSettings() )
                        {
                            checkPermissionAndSetRingtone(3, index);
                        }
                        else
                        {
                            showWriteSettingsDialog(3, index);
                        }
                    }
                    consumed = true;
                    break;
                }
                case CONTEXT_MENU_SHARE:
                {
                    // Shares the row's now-playing text, or a listening-to text with the app label
                    // when the row gives nothing, as a plain-text ACTION_SEND intent.
                    if ( showShareOption )
                    {
                        Intent intent = null;
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if ( audioItem != null )
                            {
                                String message = getNowPlayingText(audioItem);
                                if ( message.length() == 0 )
                                {
                                    message = getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if ( intent != null )
                        {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                // Downloads the row with auto-play: through the cache service when its reference
                // is set, otherwise by starting the cache service with a DOWNLOAD intent carrying
                // the url and AUTOPLAY true. Live streams and non-downloadable items are skipped.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            if ( audioItem.isDownloadable() )
                            {
                                if ( !audioItem.trackType.isLiveStream() )
                                {
                                    if ( audioCacheService != null )
                                    {
                                        audioCacheService.download(audioItem.url, false, true);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", audioItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Same as download-and-play but with auto-play off, so the file is only fetched.
                case CONTEXT_MENU_QUEUE_MP3_FOR_DOWNLOAD:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            if ( audioItem.isDownloadable() )
                            {
                                if ( !audioItem.trackType.isLiveStream() )
                                {
                                    if ( audioCacheService != null )
                                    {
                                        audioCacheService.download(audioItem.url, false, false);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", audioItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Cancelling needs the cache service reference; without it nothing happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    consumed = true;
                    break;
                }
                // Both cache-play and queue-for-cache play the row through playTrackAt.
                case CONTEXT_MENU_CACHE_PLAY:
                {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                }
                case CONTEXT_MENU_QUEUE_FOR_CACHE:
                {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                }
                // Pause and stop only act when the service holds this playlist and the row is its
                // current track; any other row is ignored.
                case CONTEXT_MENU_PAUSE_PLAYBACK:
                {
                    if ( audioService != null && playlist != null )
                    {
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if ( isPlayingCurrent )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    consumed = true;
                    break;
                }
                case CONTEXT_MENU_STOP_PLAYBACK:
                {
                    if ( audioService != null && playlist != null )
                    {
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if ( isPlayingCurrent )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    consumed = true;
                    break;
                }
                case CONTEXT_MENU_CLEAR_CACHE_ENTRY:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Restarting the current track seeks to 0 and resets its cached progress; for
                // another row only the cached progress is reset, and only when the cache service
                // is set. The list is redrawn when either happened.
                case CONTEXT_MENU_RESTART_TRACK:
                {
                    if ( audioService != null && playlist != null )
                    {
                        boolean changed = false;
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if ( isPlayingCurrent )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if ( audioCacheService != null )
                            {
                                audioCacheService.setItemProgress(playlist.getUrlAt(index), 0);
                            }
                            changed = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setItemProgress(playlist.getUrlAt(index), 0);
                            changed = true;
                        }

                        if ( changed )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Stores the row as the pending item and shows the progress dialog;
                // onPrepareDialog then starts the fetch that suits the item.
                case CONTEXT_MENU_TRACK_INFO:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            audioItem.trackType.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    consumed = true;
                    break;
                }
            }
        }

        return consumed || super.onContextItemSelected(item);
    }

    /**
     * Cache loader reference, cleared when the cache service disconnects.
     */
    private CacheLoader cacheInfoLoader;

    // Last page that held no track data
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch listeners run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Checked and requested before a row is handed to SetRingtoneService.
     */
    private static final String AUDIO_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * True while the result dialog is open; cleared by its OK button or by cancel, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity can start
     * the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    BackgroundTask trackInfoTask;

    /**
     * Content view of the result dialog, inflated in onCreateDialog; applyTrackInfo writes into it
     * and onSaveInstanceState reads its scroll.
     */
    private View trackInfoView;
    /**
     * Text and scroll of the result dialog, set by showTrackInfo or the fetch listeners and saved
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The same click listener serves OK and Cancel, telling them apart by the button constant;
     * dismissing by back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies a shuffle mode to this screen's playlist, the service's playlist and preferences.
     * Switching to SHUFFLE shuffles this playlist, then shuffles the service's one only if its
     * order now differs, so a shared object is not shuffled twice. The mode name is committed at
     * once, and a non-empty message is toasted; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if ( current != null )
        {
            current.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                if ( playlist == null || !current.hasSameOrder(playlist) )
                {
                    current.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ( message != null )
        {
            if ( message.length() > 0 )
            {
                showToast(message);
            }
        }
    }

    /**
     * Turning shuffle on gives the indicator the text color and keeps its drawable; off and any
     * other mode reset the drawable and use the tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( imageView != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sends the repeat mode to the service and to this playlist, redraws the indicator, commits
     * the mode name to preferences and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ( message != null )
        {
            if ( message.length() > 0 )
            {
                showToast(message);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the text color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageView != null )
        {
            switch ( mode )
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Records the request, then runs it at once if the storage permission is held, mapping codes
     * 1, 2 and 3 to ringtone, notification and alarm and clearing the record. Otherwise it asks
     * for the permission with the code as request code, so onRequestPermissionsResult can map it
     * back, showing an explanation first when the platform suggests one.
     */
    private void checkPermissionAndSetRingtone(int type, int index)
    {
        pendingRequestCode = type;
        pendingItemIndex = index;
        if ( android.support.v4.content.ContextCompat.checkSelfPermission(this, AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED )
        {
            switch ( pendingRequestCode )
            {
                case 1:
                {
                    setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
        else
        {
            boolean requestPermission = true;
            // With a rationale the request is made only from the dialog's OK button, and any other
            // answer or a dismissal drops the pending record.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, AUDIO_PERMISSION) )
            {
                requestPermission = false;
                String text = getString(R.string.file_save_permission_request);
                showPermissionDialog(text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio19746.this, new String[]{AUDIO_PERMISSION}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }

            if ( requestPermission )
            {
                ActivityCompat.requestPermissions(this, new String[] {AUDIO_PERMISSION}, type);
            }
        }
    }

    /**
     * Codes 1 to 3 come from checkPermissionAndSetRingtone; a grant runs the stored row with the
     * matching type. An empty result, a denial or any other code does not; the pending record is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch ( requestCode )
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that the playlist and row exist, that the
     * item is not a live stream and that a ringtone is not asked for without telephony, toasting
     * the first failure. Only then is SetRingtoneService started with the item, the playlist
     * folder and the type; its answer comes back as a broadcast.
     */
    private void setRingtoneAs(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean noExternalStorage = false;
        if ( !Environment.MEDIA_MOUNTED.equals(state) )
        {
            noExternalStorage = true;
        }
        if ( noExternalStorage )
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if ( playlist != null )
        {
            AudioItem item = null;
            if ( playlist.isValidIndex(index) )
            {
                item = playlist.getItem(index);
            }

            if ( item != null )
            {
                if ( item.trackType.isLiveStream() )
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_FOLDER", (playlist.folder));
                    intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display rotation read at creation, -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Sets up the controls and list, restores saved state, then gets the playlist. If the playlist
     * manager is idle, an expandable playlist is requested from it and any other is built from
     * resource arrays right away; if the manager is busy, its later broadcast delivers the
     * playlist.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio19746_activity_title);

        // The controls are inflated from a stub here so their buttons exist before listeners are
        // attached below; a stub that yields no view is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if ( controlsStub != null )
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID means the inflated layout keeps its own root id instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if ( view == null )
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if ( imageButton != null )
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if ( imageButton != null )
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( imageButton != null )
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( imageButton != null )
        {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( appLabel == -1 )
        {
            appLabel = ResourceLabels.getLabelId(this);
        }

        // Restoring reads back the keys onSaveInstanceState writes, so the key names must stay the
        // same on both sides.
        boolean restoringTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track-info state counts as being restored when a fetch was pending or the result
            // dialog was open.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if ( !Audio19746_PlaylistManager.isLoadingOrExpanding(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19746_track_types, R.array.Audio19746_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // The saved playlist file may be up to a day old, 1000 * 3600 * 24 = 86,400,000
                // ms, but an age of 0 is passed while track info is being restored.
                long maxAge = showingTrackInfo || restoringTrackInfo ? 0 : 1000L * 3600 * 24;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander bldr = new Playlist.PlaylistExpander(this);
                bldr.id = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = bldr.fromResources(this, R.array.Audio19746_track_files, R.array.Audio19746_track_titles, R.array.Audio19746_track_descriptions, R.array.Audio19746_track_types);

                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                updateAdapter();
            }
        }
        else
        {
            // On a fresh start with the manager busy, the flags are worked out again; after
            // recreation the saved ones stay.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio19746_track_types, R.array.Audio19746_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh animation, deferred until the menu
            // exists if needed.
            if ( Audio19746_PlaylistManager.isExpanding(this) )
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }

        // Starts with theme-derived colors; onToolbarSwatchReady may replace them later.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent expandIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio19746_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        expandIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(expandIntent);
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop send their actions; previous and next go to
     * the service when it holds this playlist, and otherwise only move this playlist's cursor and
     * redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            int id = view.getId();
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent pausedIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pausedIntent);
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if ( id == R.id.prev )
            {
                // isPlayingCurrentPlaylist being true implies audioService is set, so the service
                // calls below need no extra check.
                boolean isPlaying = isPlayingCurrentPlaylist();
                if ( isPlaying )
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next )
            {
                boolean isPlaying = isPlayingCurrentPlaylist();
                if ( isPlaying )
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if ( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Actions broadcast by SetRingtoneService and listened for by SetRingtoneReceiver.
     */
    private static final String ACTION_SET_RINGTONE_SET = "com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.mivorio.dev27966.app206587.SetRingtoneService.ERROR";

    /**
     * Follows the player service's broadcasts, but only while the service holds this screen's
     * playlist, so another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ( isPlayingCurrentPlaylist() )
            {
                if ( "com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED".equals(intentAction) )
                {
                    String state = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is absent or not a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch ( playbackState )
                    {
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ( blinkTask != null && currentTimeView != null )
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Preparing shows the new title, the pause button and a reset position
                        // before the track starts.
                        case Preparing:
                        {
                            if ( audioService != null )
                            {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if ( blinkTask != null && currentTimeView != null )
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if ( blinkTask != null )
                            {
                                blinkTask.start();
                            }
                            break;
                        }
                        // Stopped resets the bar and time; the title is cleared unless it already
                        // shows the no-track text.
                        case Stopped:
                        {
                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if ( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ( blinkTask != null && currentTimeView != null )
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ( statusText != null )
                            {
                                if ( !statusText.equals(getString(R.string.no_track)) )
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                    }
                    // The list is redrawn after each state change so row markers follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED".equals(intentAction) )
                {
                    if ( seekBar != null )
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app206587.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ( "com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction) )
                {
                    String title = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A real text is blanked while the
                    // service is stopped, unless the title already reads no-track; e.g. stopped
                    // with title "Song" and new text "Song" gives an empty title.
                    if ( title == null || title.length() == 0 )
                    {
                        title = getString(R.string.no_track);
                    }
                    else
                    {
                        if ( audioService != null )
                        {
                            if ( audioService.getState() == AudioService.PlaybackState.Stopped )
                            {
                                if ( statusText != null )
                                {
                                    if ( !statusText.equals(getString(R.string.no_track)) )
                                    {
                                        title = "";
                                    }
                                }
                            }
                        }
                    }

                    setTrackTitle(title);
                }
                else if ( "com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED".equals(intentAction) )
                {
                }
                else if ( "com.mivorio.dev27966.app206587.broadcast.ERROR".equals(intentAction) )
                {
                    // Errors are shown in place of the title; a null message is ignored.
                    String message = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.ERROR_MESSAGE");
                    if ( message != null )
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both replace this playlist
     * with the manager's, copy in the stored modes, pass it to the service and adapter and redraw
     * the indicators; LOADED also saves it back, NOT_LOADED starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ( BROADCAST_PLAYLIST_LOADED.equals(intentAction) )
            {
                // Worked out before the field is replaced: the service counts as holding this
                // screen's list when it has none or holds the old one.
                boolean isServicePlaylist = false;
                if ( audioService != null )
                {
                    Playlist current = audioService.getPlaylist();
                    isServicePlaylist = current == null || current.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio19746_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again through the manager.
                    savePlaylist();

                    if ( audioService != null )
                    {
                        if ( isServicePlaylist )
                        {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }

                    // The controls are resynced, and a paused track of this playlist resumes
                    // blinking.
                    updateSeekBar();
                    if ( audioService != null )
                    {
                        if ( isPlayingCurrentPlaylist() )
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if ( state == AudioService.PlaybackState.Paused )
                            {
                                if ( blinkTask != null )
                                {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ( BROADCAST_PLAYLIST_NOT_LOADED.equals(intentAction) )
            {
                expandPlaylist();
            }
            else if ( BROADCAST_PLAYLIST_EXPANDED.equals(intentAction) )
            {
                boolean isServicePlaylist = false;
                if ( audioService != null )
                {
                    Playlist current = audioService.getPlaylist();
                    isServicePlaylist = current == null || current.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio19746_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(getRepeatMode());

                    if ( audioService != null )
                    {
                        if ( isServicePlaylist )
                        {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }
                }

                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ( BROADCAST_PLAYLIST_SAVED.equals(intentAction) )
            {
            }
            else if ( BROADCAST_ERROR.equals(intentAction) )
            {
                String statusString = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS");
                if ( statusString != null )
                {
                    // valueOf throws when the status extra is not a PlaylistStatus name; statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the position of the track it is on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service playlist the new one is handed over directly. Otherwise, inside a
        // Playlist sync section, a list that does not match gets the service's current track as
        // its current index, or the method returns if the service holds a different list. Example:
        // service index -1 and its item found only by url at row 2 makes row 2 current.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist current = audioService.getPlaylist();
            if ( current != null )
            {
                Playlist.beginSync();
                if ( !current.matches(playlist) )
                {
                    if ( !current.isSamePlaylist(newPlaylist) )
                    {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if ( newPlaylist.isValidIndex(index) )
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so rows show the right status.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Saves the track-info and flag state that onCreate reads back, under the same keys. The
     * dialog scroll is taken from the live view only while the result dialog is open; otherwise
     * the key is left out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ( pendingTrackInfoItem != null )
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if ( scrollView != null )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Each start reloads the player type, binds AudioService with a START intent unless binding is
     * under way, registers the three receivers that onStop removed, and syncs the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; playback itself starts
            // only through startService calls.
            Intent playIntent = new Intent("com.mivorio.dev27966.app206587.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioReceiver == null )
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev27966.app206587.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter ringtoneFilter = new IntentFilter(ACTION_SET_RINGTONE_SET);
            ringtoneFilter.addAction(ACTION_SET_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * After coming back from stopped, an expandable playlist is refreshed by the manager's stored
     * status: EXPANDED starts a new expansion and SAVED reloads the file with the one-day age
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Audio19746_PlaylistManager.getStoredStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(1000L * 3600 * 24);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, when a playlist
     * exists, its playback state name and current index, in this activity's own preferences;
     * updateAdapter scrolls back to the stored row.
     */
    private void saveListState()
    {
        // Remember the list position and the player state
        if ( layoutManager != null )
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == RecyclerView.NO_POSITION )
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt(PREF_LIST_STATE, firstVisible);
                    if ( playlist != null )
                    {
                        editor.putString(PREF_PLAYER_STATE, (playlist.playbackState.name()));
                        editor.putInt(PREF_TRACK_INDEX, (playlist.getCurrentIndex()));
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pushes the track-info fields into dialog 2's views. A section with no text has its
     * heading, rule and text hidden.
     */
    void applyTrackInfo()
    {
        if ( trackInfoView != null )
        {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if ( textView != null )
            {
                // An empty title falls back to a fixed no-title text rather than hiding the
                // section.
                if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                {
                    textView.setText(trackInfoTitle);
                }
                else
                {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
            {
                if ( artistHeading != null )
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if ( artistLine != null )
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if ( artistText != null )
                {
                    artistText.setText(trackInfoArtist);

                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if ( artistHeading != null )
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if ( artistLine != null )
                {
                    artistLine.setVisibility(View.GONE);
                }
                if ( artistText != null )
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
            {
                if ( albumHeading != null )
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if ( albumLine != null )
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if ( albumText != null )
                {
                    albumText.setText(trackInfoAlbum);

                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if ( albumHeading != null )
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if ( albumLine != null )
                {
                    albumLine.setVisibility(View.GONE);
                }
                if ( albumText != null )
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ( trackInfoYear != null && trackInfoYear.length() > 0 )
            {
                if ( yearHeading != null )
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if ( yearLine != null )
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if ( yearText != null )
                {
                    yearText.setText(trackInfoYear);

                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if ( yearHeading != null )
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if ( yearLine != null )
                {
                    yearLine.setVisibility(View.GONE);
                }
                if ( yearText != null )
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
            {
                if ( shoutcastHeading != null )
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if ( shoutcastLine != null )
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if ( shoutcastText != null )
                {
                    shoutcastText.setText(trackInfoShoutcast);

                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if ( shoutcastHeading != null )
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if ( shoutcastLine != null )
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if ( shoutcastText != null )
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
            {
                if ( descriptionHeading != null )
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if ( descriptionLine != null )
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if ( descriptionText != null )
                {
                    descriptionText.setText(trackInfoDescription);

                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll is applied in a posted runnable so it runs after the dialog
                    // lays out its new text; only the description branch restores it.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null )
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if ( descriptionHeading != null )
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if ( descriptionLine != null )
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if ( descriptionText != null )
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Clears the track-info fields before they are filled for another track. */
    void resetTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch of track info, before dialog 2 shows what it found, so that a later
     * onPrepareDialog or restore does not start the same fetch again.
     */
    void prepareTrackInfoDialog()
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
    }

    /**
     * Runs each time a managed dialog is about to show. The result dialog gets the stored fields;
     * the progress dialog starts the fetch for the pending item: a stream url through Downloader,
     * an asset through MetadataTask on its file descriptor, anything else through
     * HttpTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo )
            {
                applyTrackInfo();
            }
        }
        else if ( id == DIALOG_GETTING_TRACK_INFO )
        {
            AudioItem item = pendingTrackInfoItem;
            if ( item != null )
            {
                // A stream url equal to the last page without track data is not fetched again; the
                // dialog shows the title alone.
                if ( item.trackType.isLiveStream() )
                {
                    if ( isDifferentFromLastHtml(item.url) )
                    {
                        pendingTrackInfoItem = item;
                        Downloader.LoadListener listener = new Audio19746_StreamInfoListener(this, item);
                        Downloader loader = new Downloader(listener);
                        trackInfoTask = loader;
                        loader.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio19746_TrackInfoListener(this, item);
                    if ( item.isAsset() )
                    {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        try
                        {
                            // Asset names are relative to the playlist folder, e.g. folder "music"
                            // and url "a.mp3" open "music/a.mp3"; an empty or null folder uses the
                            // url as is.
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null && !"".equals(folder) )
                            {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            metadataTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is dropped and a
                            // fallback runnable for this item is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if ( mainHandler != null )
                            {
                                mainHandler.post(new Audio19746_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
                        trackInfoTask = httpTask;
                        httpTask.execute(item.url);
                    }
                }
            }
            else
            {
                // With nothing to fetch, the progress dialog is removed in a posted runnable that
                // runs after onPrepareDialog returns, and a toast tells that no info was got.
                if ( mainHandler != null )
                {
                    mainHandler.post(new Audio19746_TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Creates each managed dialog once; later showDialog calls reuse it until removeDialog
     * discards it. Closing the result dialog by OK or cancel clears showingTrackInfo so it is not
     * shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog builds it afresh and onPrepareDialog fetches again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Collapses the refresh action view and forgets any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view, or marks it to start from onCreateOptionsMenu when the menu
     * item does not exist yet.
     */
    private void startRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds the player, unregisters the receivers and drops cached views, mirroring
     * onStart so the next start binds and registers afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Audio19746_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylist();
        }

        if ( cacheStatusTask != null )
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding when only serviceBinding is set covers a bind whose connection has not arrived
        // yet.
        if ( serviceBound || serviceBinding )
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioReceiver != null )
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and the service reference so
     * they are not used after destruction.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    private void showToast(String text)
    {
        if ( text != null )
        {
            if ( text.length() > 0 )
            {
                if ( toast == null )
                {
                    toast = Toast.makeText(Audio19746.this, "", Toast.LENGTH_SHORT);
                }

                if ( toast != null )
                {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; valueOf throws if a stored
     * name is not a ShuffleMode. The playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if ( audioService != null )
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if ( audioService != null )
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null )
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if ( shuffleMenu != null )
            {
                int itemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffleItem = shuffleMenu.findItem(itemId);
                if ( selectedShuffleItem != null )
                {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null )
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if ( repeatMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selectedItem = repeatMenu.findItem(itemId);
                if ( selectedItem != null )
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Below Android 6.0 (API 23) write-settings access needs no grant and this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Request code for the system write-settings screen, kept apart from the ringtone codes 1 to 3
     * used for permissions.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Keeps the ringtone request and asks the user to allow write settings; OK opens the system
     * screen for this package, and the answer arrives in onActivityResult. Any other button or a
     * cancel drops the request.
     */
    private void showWriteSettingsDialog(int type, int index)
    {
        pendingRequestCode = type;
        pendingItemIndex = index;

        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(text, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app206587"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; e.g. with lastBadHtml null any
     * url gives true, and a null url gives false.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        boolean yes = false;
        if ( html != null )
        {
            if ( !html.equals(lastBadHtml) )
            {
                yes = true;
            }
        }

        return yes;
    }

    /**
     * Back from the write-settings screen, a still-pending ringtone request goes on to the storage
     * permission check if access is now granted, and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch ( requestCode )
        {
            case WRITE_SETTINGS_REQUEST_CODE:
            {
                // Retry the pending request once settings may be written
                if ( canWriteSettings() )
                {
                    if ( pendingRequestCode != -1 && pendingItemIndex != -1 )
                    {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as having telephony unless TelephonyManager exists and reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
        {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Handles the options menu. The shuffle entries set the mode silently and return unconsumed,
     * so super still sees them; repeat entries act only with a playlist; refresh saves the list
     * position and expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int id = item.getItemId();
        if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
        }
        else if ( id == R.id.shuffle_mode_on )
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
        }
        else if ( id == R.id.shuffle_mode_off )
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
        }
        else if ( id == R.id.repeat_mode_off )
        {
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            else
            {
                consumed = false;
            }
        }
        else if ( id == R.id.repeat_mode_single )
        {
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            else
            {
                consumed = false;
            }
        }
        else if ( id == R.id.repeat_mode_all )
        {
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            else
            {
                consumed = false;
            }
        }
        else if ( id == R.id.refresh )
        {
            saveListState();
            expandPlaylist();
            consumed = true;

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if ( id == R.id.share )
        {
            // Share prefers the service: with a prepared track it uses its now-playing text,
            // unless that is the no-track text, plus a shareable url. Without a prepared track the
            // current row of this playlist is used, and with nothing at all the app label fills a
            // listening-to text.
            String message = "";

            boolean isPrepared = false;
            if ( audioService != null )
            {
                isPrepared = audioService.isPrepared();
                if ( isPrepared )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null )
                    {
                        if ( currentItem.hasShareableUrl() )
                        {
                            if ( message.length() > 0 )
                            {
                                message += " ";
                            }
                            message += currentItem.url;
                        }
                    }
                }
            }

            if ( !isPrepared && playlist != null && playlist.getCurrentIndex() != -1 )
            {
                message = getNowPlayingText(playlist.getCurrentItem());
            }

            if ( message.length() == 0 )
            {
                message = getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);

            consumed = true;
        }
        else if ( id == R.id.goto_current_track )
        {
            // This entry only shows a no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Hands the current playlist to the manager's static slot before starting the SAVE request, so
     * the manager writes this object to the JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio19746_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        Audio19746_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private static final String JSON_FILENAME = "Audio19746_playlist.json";

    /**
     * Requests a rebuild from resources: an empty playlist with this screen's id, modes and owner
     * is placed in the manager's slot, and the manager gets the four resource array ids, the JSON
     * file name and a flag to save after expanding. The local playlist shadows the field, which
     * keeps its old value until the EXPANDED broadcast replaces it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio19746_PlaylistManager.class);

        Playlist.PlaylistExpander bldr = new Playlist.PlaylistExpander(this);
        bldr.id = PLAYLIST_ID;
        bldr.updateMode = Playlist.UpdateMode.AUTOMATIC;
        bldr.shuffleMode = getPlaylistMode();
        bldr.repeatMode = getRepeatMode();

        bldr.ownerClassName = getClass().getName();

        Playlist playlist = bldr.build();
        Audio19746_PlaylistManager.setLoadedPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19746_track_files);
        expandIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19746_track_titles);
        expandIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19746_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19746_track_types);
        expandIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        expandIntent.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * scrolls to the row saved by saveListState.
     */
    private void updateAdapter()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19746);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore last list position
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if ( sharedPreferences != null )
            {
                int lastListIndex = sharedPreferences.getInt(PREF_LIST_STATE, 0);
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition(lastListIndex);
                }
            }

            // With a refresh pending and the service set, playback restarts at track 0 if the
            // service is stopped, or paused on another playlist; a playing service is left alone.
            // The request is dropped either way.
            if ( refreshPending && playlist != null && audioService != null )
            {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean restartPlaylist = false;
                if ( audioService.isStopped() )
                {
                    restartPlaylist = true;
                }
                else if ( audioService.isPaused() )
                {
                    if ( !sameAsServicePlaylist )
                    {
                        restartPlaylist = true;
                    }
                }

                if ( restartPlaylist )
                {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Builds the options menu: share is pinned to the toolbar or removed, and the refresh item is
     * kept, with any deferred animation started, only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( showShareMenu )
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( startProgressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

}
