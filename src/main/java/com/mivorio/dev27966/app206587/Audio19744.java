/*
 * Shows one playlist in a RecyclerView with playback, shuffle and repeat controls, binding to
 * AudioService in onStart and unbinding in onStop. An expandable playlist is loaded, expanded and
 * saved by Audio19744_PlaylistManager under one file name. Its results come back as broadcasts to
 * PlaylistManagerReceiver, which swaps the playlist and hands it to the service through
 * syncServicePlaylist. AudioServiceReceiver mirrors the service state into the seek bar, times,
 * title and buttons, but only while the service holds this playlist. Track info is fetched when
 * dialog 3 is prepared and shown in dialog 2, and its fields survive recreation through the saved
 * state.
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
 * Shows one playlist with playback controls and binds to AudioService for playback. The playlist
 * is built from resources, or loaded and expanded through Audio19744_PlaylistManager.
 */
public class Audio19744 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

    public Audio19744() {

    }

    /**
     * Receives cache service broadcasts. Its handler does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. These are registered in onStart and unregistered in
     * onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action compared below must also be added to the filter built in onStart, or the
            // broadcast never arrives here. An action that matches none of the branches is
            // ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Worked out before the playlist field is replaced, as isSamePlaylist() compares
                // against the old playlist. A service with no playlist at all counts as the same.
                // Only then is the service pointed at the new playlist from the start.
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat and shuffle modes come from preferences before the swap, so the
                // loaded playlist takes the user's saved modes, not the ones it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Read after the modes. A null result skips the whole swap, but the refresh
                // progress is still hidden below.
                Playlist currentPlaylist = Audio19744_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redrawn, so the rows drawn next
                    // carry the current index and playback state that syncServicePlaylist copies
                    // from the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The indicators are redrawn from preferences, not from the new playlist. Both
                    // hold the same modes after the assignments above.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // samePlaylist was worked out against the old playlist. When it is true, the
                    // service receives the new playlist and a zero retry count here as well. This
                    // also covers the case where syncServicePlaylist returned early because the
                    // service's playlist did not match the new one.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh progress that
                // expandPlaylist started always stops on this broadcast.
                hideRefreshAction();
            } else if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Same ordering as the expanded case: compare against the old playlist before
                // replacing it.
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The LOADED branch repeats the EXPANDED steps, then saves, refreshes the seek bar
                // and restarts the paused blink. Unlike EXPANDED, it does not hide the refresh
                // progress.
                Playlist currentPlaylist = Audio19744_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back through the manager right away, so the
                    // saved file holds the current repeat and shuffle modes.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // updateSeekBar looks the bar up again, sets its range and position from the
                    // service, and posts the 1000 ms progress updater if the service is playing.
                    updateSeekBar();
                    // After a reload while paused, the time display starts blinking again, the
                    // same as when the service reports Paused.
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED result falls back to expanding the playlist from its resource
                // arrays. That also shows the refresh progress until PLAYLIST_EXPANDED or ERROR
                // arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. A missing extra is ignored, but a name that
                // is not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error stops the refresh progress. Other error statuses
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service's state, position, text and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist. The service can hold another screen's playlist, and its state must not
            // show up here.
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name. A missing or unknown name makes valueOf throw
                // and ends this broadcast's handling.
                String stateName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // Playing refreshes the seek bar from the service, which also posts the
                        // progress updater again. It then stops the paused blink and leaves the
                        // time visible, since the blink may have stopped on its hidden phase.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time blink. The progress
                        // updater reschedules itself only while the service reports playing, so it
                        // stops on its next run.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop sets the cached reference
                        // to null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop only when it shows real track text. The "no
                        // track" message stays.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text at once, switches to the
                    // pause button, and resets the bar and time to zero for the coming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows so the playing and paused markers follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null after onStop, until
                // updateSeekBar looks it up again. The value shares units with the bar's max,
                // which is the service's duration.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev27966.app206587.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the "no track" string. Non-empty text is
                // blanked while the service is stopped and the title already shows something other
                // than "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev27966.app206587.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged. A non-null one replaces it, even when
                // empty, and is kept in statusText.
                String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the two SetRingtoneService actions added to its filter in onStart. Like the
     * other receivers, it is registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_SET".equals(action))   {

            } else if ("com.mivorio.dev27966.app206587.SetRingtoneService.ERROR".equals(action))   {

            }

        }

    }

    /**
     * Builds the share text. For example, title "Song" with artist "Band" and album "Live" gives
     * "Song (Band, Live)", with a missing part and its comma left out. With no title, the URL is
     * used alone and no details are added. The URL is added after a space when the item shows it.
     * A non-empty result is wrapped in the listening_to string; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        final String empty = "";
        String nowPlayingText = empty;
        String parentInfo = empty;
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    nowPlayingText = item.url;
                } else {
                    nowPlayingText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // More examples: title "Song" with only year "1999" gives "Song (1999)", and album
                // "Live" with year "1999" gives "Song (Live, 1999)". The comma comes only between
                // two present parts.
                if (hasArtist || hasAlbum || hasYear) {
                    parentInfo = nowPlayingText + " (";

                    if (hasArtist) {
                        parentInfo += artist;
                        if (hasAlbum) {
                            parentInfo += ", " + album;
                        }
                        if (hasYear) {
                            parentInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        parentInfo += album;
                        if (hasYear) {
                            parentInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        parentInfo += year;
                    }

                    parentInfo += ")";
                    nowPlayingText = parentInfo;
                }

                // The shareable URL is added only on the titled path. On the untitled path the URL
                // is already the whole text.
                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.url;
                }
            }
        }
        // Callers test for the empty result and fall back to the app label through appLabel.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * A device with no TelephonyManager is assumed to have a radio. Only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasRadio = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasRadio;
    }

    /**
     * Decides whether a sound save can go straight to the storage permission step or must first
     * send the user to the system settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 the settings write permission is granted at install, so it is treated as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Asks in a confirm dialog for the settings write permission. OK opens the system screen for
     * this package, and onActivityResult later reads the pending type and track stored here to
     * resume the save.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        // The pending type and track live across the dialog, the settings screen and the
        // permission callback. -1 in either means nothing is pending, and every cancel path puts
        // both back to -1.
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        // User cancelled the dialog
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev27966.app206587"));
                        // Request code 50 is matched in onActivityResult, which retries the save
                        // once the settings screen returns.
                        startActivityForResult(writeSettings, 50);
                        break;
                    // Any button other than OK counts as a cancel and clears the pending save.
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = dlgBuilder.create();
        dialog.show();
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast. Null or empty text shows nothing.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio19744.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Second step of a sound save, which needs storage write. The pending fields are set first, so
     * the track is still known when the asynchronous permission result arrives. If a rationale is
     * due, a confirm dialog comes first. Otherwise the system request goes out directly with the
     * sound type as the request code.
     */
    private void saveRingtoneWithPermission(int requestedSoundType, int track) {
        pendingPermissionType = requestedSoundType;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(Audio19744.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)  {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio19744.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                // User cancelled the dialog
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the sound type (1 ringtone, 2 notification,
                                // 3 alarm). onRequestPermissionsResult maps it back to a
                                // RingtoneManager type, so these codes must stay in step with its
                                // cases.
                                ActivityCompat.requestPermissions(Audio19744.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, buttonListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio19744.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestedSoundType);
            }
        } else {
            // The permission is already held, so the save runs now and the pending request is
            // cleared. Types other than 1 to 3 are dropped.
            switch (requestedSoundType) {
                case 1:
                    saveAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Saves the scroll row and playback state through savePlaybackPosition, which commits
     * synchronously, every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
       savePlaybackPosition();
       retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set while the activity is being kept across a configuration change. onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // When the activity is restarted, the ad manager needs to be resumed
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A static playlist built from
        // resources is kept as it is.
        if (playlistExpandable) {
            // Resume showing the ad
            AdManager.refresh();

            // On return to the screen, an expanded playlist is expanded again, and a saved one is
            // reloaded if it is older than 86,400,000 ms (one day).
            PlaylistStatus status = Audio19744_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still connecting. onStop clears
        // both flags after unbinding.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            // The START action intent doubles as the bind intent. BIND_AUTO_CREATE creates the
            // service if needed, and playerConnection receives it once connected.
            Intent i = new Intent("com.mivorio.dev27966.app206587.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev27966.app206587.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered here and unregistered in onStop. The null checks keep a second
        // onStart from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206587.broadcast.ERROR");

            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
            // match. Intents without categories match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app206587.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // If the service has not connected yet, this only disables the bar. onServiceConnected
        // refreshes it again once audioService is set.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is already saving or expanding.
        if (playlistExpandable && !Audio19744_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The task checks isCancelled before each row, so cancel(true) ends the scan early and no
        // list redraw follows.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // bindRequested is included so that a bind which has not connected yet is still undone.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so that the next use looks them up again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action if the menu exists and clears startProgressWhenReady, so a
        // progress request made before the menu existed is dropped.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A fetch still running after destroy is cancelled, so it cannot call back into a dead
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped here. The binding itself was released in onStop.
        audioService = null;
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a track that is not a live
     * stream. A ringtone also needs a phone radio; notification and alarm sounds do not. Each
     * failed check shows its own toast.
     */
    private void saveAsSound(int pos, int soundType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // The live-stream check comes before the radio check, so a live stream always
                    // gets its own warning, whatever the sound type.
                    if (item.trackType.isLiveStream()) {
                        // Toast to warn that live streams can't be set as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || soundType != RingtoneManager.TYPE_RINGTONE) {

                        // The item travels as a parcelable extra, together with the playlist
                        // folder and the RingtoneManager type.
                        Intent intent = new Intent(Audio19744.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app206587.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);

                    } else {
                        // Toast to warn that ringtone can't be set on wifi-only devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Toast to warn that external storage is not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in the saveAsSound toasts.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Callers pass only the three RingtoneManager types. Anything else reaches here
                // and throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    // Handle permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types set by saveRingtone, saveNotification and
        // saveAlarm. The track comes from pendingPermissionTrack, which was stored before the
        // request went out.
        switch (requestCode) {
            case 1: {
                // A cancelled permission request delivers an empty grantResults array, so the
                // length is checked before the first entry is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);

                }
            } break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);

                }
            } break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);

                }
            } break;
            // Codes other than 1 to 3 are passed to the superclass unchanged.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, granted or denied, including request
        // codes this class did not issue.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries only if a save was pending. A type of 1 to 3 and a track index must both be set.
        if (requestCode == 50) {
            // The grant is read again from the system rather than taken from resultCode. Without
            // it, the pending save is dropped.
            if (canWriteSettings()) {
                // Re-entering saveRingtoneWithPermission then checks the storage permission, which
                // is the second of the two grants.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    saveRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Colours the control bar with the swatch colour, then passes the title colour on to
     * applyToolbarColors, where -1 is resolved from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no swatch colour, and the control bar keeps its background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A title colour of -1 means none was given, so the accent comes from the toolbar theme. The
     * tint is derived from the accent. The controls and times use the accent; the two indicators
     * use the tint.
     */
    private void applyToolbarColors(int titleTextColor) {
        // If the toolbar theme attribute does not resolve (id 0), accentColor keeps its previous
        // value, which starts as the field's initial colour.
        if (titleTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themeContext = ThemeUtils.getStyledTheme(this, toolbarThemeId);
                accentColor = ThemeUtils.getForegroundColor(themeContext);
            }
        } else {
            accentColor = titleTextColor;
        }

        tintColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getStyledTheme(this, toolbarThemeId);
            tintColor = ThemeUtils.getTintColor(toolbarContext, accentColor);
        }

        // These ids exist only after onCreate has inflated the music controls. Before that each
        // lookup returns null and is skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Uses the audio_main layout, which must contain the recycler view that onCreate uses without
     * a null check.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio19744_activity_title);

        // Put in the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 lets the inflated controls keep their own id.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if they are not cached yet. This activity handles every click
        // in onClick, which tells them apart by view id.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Used without a null check here and in several later methods, so the layout must provide
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once. appLabel is the fallback share text when no track text is available.
        if (appLabel == -1) {
            appLabel = ResourceLabels.getLabelId(this);
        }

        // Every key read here is written by onSaveInstanceState under the same name. Renaming one
        // side breaks restore.
        boolean retainedInstanceData = (savedInstanceState != null);
        // Becomes true when a fetch was running or the info dialog was open when the state was
        // saved.
        boolean trackInfoRequested = false;
        if (retainedInstanceData) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored so that hasNewHtml keeps skipping the value that failed before recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restored so that onPrepareDialog(3) finds the item when the managed progress dialog
            // is rebuilt.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRequested = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is missing. onSaveInstanceState writes it only while the
            // info dialog is showing with its view.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes the same value back into statusText and shows it in the title
            // view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh progress that was showing before recreation is shown again once
            // onCreateOptionsMenu finds the refresh item.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always cleared here, so a start of the first track never carries over from before
        // recreation.
        pendingRefresh = false;

        // Start loading the playlist unless the playlist manager is already loading or expanding it
        boolean loadingOrExpanding = Audio19744_PlaylistManager.isLoading(this);
        // The manager is idle, so this activity starts the load itself. When the manager is busy,
        // its broadcasts will deliver the result.
        if (! loadingOrExpanding) {
            // The result of Playlist.isExpandable on the type and file arrays chooses between a
            // manager load and a static build from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio19744_track_types, R.array.Audio19744_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. A saved playlist older than a day is not
                // reused.
                long fileAgeThreshold = 24 * 60 * 60 * 1000L; // maximum age of the saved playlist
                // With track info involved, the saved playlist is kept whatever its age.
                if (showingTrackInfo || trackInfoRequested) fileAgeThreshold = 0;
                startPlaylistLoad(fileAgeThreshold);
            } else {
                // Load the static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is given to the expanded playlist in expandPlaylist.
                expander.id = "Audio19744/playlist_206587_27966_19744";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio19744_track_files,
                        R.array.Audio19744_track_titles,
                        R.array.Audio19744_track_descriptions,
                        R.array.Audio19744_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // Creates the adapter on first use and scrolls to the row saved by
                // savePlaybackPosition.
                refreshPlaylistView();
            }
        } else {
            // With saved state, the restored flags are kept. Without it, they are worked out from
            // the track resources.
            if (! retainedInstanceData) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio19744_track_types, R.array.Audio19744_track_files);
            }
            // Keeps the refresh progress indicator showing while an expansion started earlier is
            // still running.
            if (Audio19744_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dp = wm.getDefaultDisplay();
        if (dp != null) {
            screenRotation = dp.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme until
        // onToolbarSwatchReady delivers a title colour.
        applyToolbarColors(-1);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is saved only while a fetch is running. onCreate then treats either
        // this or showingTrackInfo as a reason to keep the saved playlist whatever its age.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Null strings are stored as null, and onCreate reads them back as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the stored value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View trackScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackScrollView != null) {
                trackInfoScrollY = trackScrollView.getScrollY();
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
        // Restored in onCreate and written straight to the title view.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);


    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the corresponding menu option for shuffle mode
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        // The checked radio items follow the saved modes, which are read from preferences each
        // time the menu is prepared, not from the playlist.
        if (playlistModeMenuItem != null) {
            SubMenu subMenu = playlistModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem playMode = subMenu.findItem(((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (playMode != null) {
                    playMode.setChecked(true);
                }
            }
        }

        // Check the corresponding menu option for repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is both the starting choice and the default branch, so an unexpected mode
                // checks repeat off.
                int repeatModeItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = subMenu.findItem(repeatModeItem);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            // remove the action item from the menu
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. refreshMenuItem stays null
        // otherwise, so show and hide do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            // Handle item selection
            case R.id.refresh:
                // Refresh the playlist after saving the playback position
                savePlaybackPosition();
                // Replaces the manager's playlist with an empty one and starts the EXPAND service.
                // The result comes back later as a broadcast.
                expandPlaylist();

                logPlaylistRefresh();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only answers with a toast and moves nothing.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Prefers the prepared service track. Otherwise it uses the local current item. If
                // both give nothing, it shares the app label.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's no_track text is not shared, but the URL below can still be
                    // shared on its own.
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += playingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel));
                }

                /* Implicit intent for sharing so no options for sharing are restricted */
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            // The shuffle choices leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists. Without one, the
                // superclass gets the item as well.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop is sent as a start command carrying the service's own stop action. Nothing
                // happens before the service has connected.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Scroll position, playback state and current track go to this activity's own preferences.
     * Shuffle and repeat modes go to the named file MIVORIO_PREFERENCES instead.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible. It is stored as 0, so a restore scrolls to the
            // top.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor ed = sharedPref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The state is stored by enum name. The index can be -1 when no track is
                        // selected.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes into the background.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Writing a system sound needs two grants in turn: first the system settings write permission,
     * then storage write. The ints 1, 2 and 3 are the pending types that
     * onRequestPermissionsResult understands.
     */
    private void saveRingtone(int track) {
        if (canWriteSettings()) {
            saveRingtoneWithPermission(1, track);
        } else {
            requestWriteSettingsPermission(1, track);
        }
    }

    /**
     * Same two-step flow as saveRingtone, with pending type 2.
     */
    private void saveNotification(int track) {
        if (canWriteSettings()) {
            saveRingtoneWithPermission(2, track);
        } else {
            requestWriteSettingsPermission(2, track);
        }
    }

    /**
     * Same two-step flow as saveRingtone, with pending type 3.
     */
    private void saveAlarm(int track) {
        if (canWriteSettings()) {
            saveRingtoneWithPermission(3, track);
        } else {
            requestWriteSettingsPermission(3, track);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Context menu items carry the track position as the item id and the action as the group
        // id. The group ids must match those used in onCreateContextMenu, and in the adapter for
        // groups 11 to 19.
        final int position = item.getItemId();
        // An item id of -1 carries no position, so such an item goes straight to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Each enabled flag guards its action, but the item is consumed even when the flag
                // is off.
                case 1:
                    if (ringtoneMenuEnabled) {
                        saveRingtone(position);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        saveNotification(position);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        saveAlarm(position);
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareString = buildNowPlayingText(selectedItem);
                                // An empty share text, as for an item with neither title nor URL,
                                // falls back to the app label.
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, ResourceLabels.getLabel(this, appLabel));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.trackType.isLiveStream();

                            // The item is kept in pendingTrackItem, and dialog 3 is shown.
                            // onPrepareDialog(3) reads the item to choose and start the fetch.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Only downloadable tracks that are not live are cached. A bound cache service is
                // called directly; otherwise a download intent starts the service. AUTOPLAY is
                // true here and false for a plain cache.
                case 11: // cache and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() &&
                                ! trackItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Logged only when the track qualified and a download was requested.
                            logCacheAndPlay();
                        }
                    }
                    handled = true;
                    break;
                case 12: // cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() &&
                            ! trackItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // cancel download
                    if (playlist != null) {
                        // Cancel needs a bound cache service. Unlike download and delete, it has
                        // no intent fallback.
                        if (cacheService != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.url);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 do the same thing: select and play the track at this position.
                case 14: // play list item
                    playTrack(position);

                    logPlayListItem();
                    handled = true;
                    break;
                case 15: // play list item
                    playTrack(position);

                    logPlayListItem();
                    handled = true;
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the service only when it holds this
                        // playlist and the position can be played.
                        boolean streamPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (streamPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean streamPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (streamPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Resets the stored position to 0. If the service is on this track it also seeks
                // to 0, and the rows are redrawn only when something changed.
                case 18: // reset playback position
                    if (audioService != null && playlist != null) {
                        boolean streamPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean cacheUpdated = false;
                        if (streamPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            // A seek to 0 moves the live track, and the cache entry's stored
                            // progress is reset along with it.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrlAt(position), 0);
                            }
                            // Set even without a cache service, so the rows are redrawn after a
                            // live seek.
                            cacheUpdated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrlAt(position), 0);
                                cacheUpdated = true;
                            }
                        }
                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Deletes through the bound cache service if there is one, otherwise through a
                // delete intent to the service.
                case 19: // delete downloaded file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app206587.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (! handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Each entry uses its group id for the action and its item id for the position, and
     * onContextItemSelected reads both back. Every entry carries the same position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid position. A null item still gets the sound and share
        // entries under a generic header, but no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in saveAsSound.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * If the menu has not been built yet, the request is remembered. onCreateOptionsMenu applies
     * it once the refresh item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if the menu exists, and always drops a waiting progress
     * request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets up an adapter with this activity as its click and context-menu listener, or points the
     * existing adapter at the current playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio19744));
            } else {
                // The cast holds because this method is the only place in the class that sets an
                // adapter.
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                // Restores the scroll position saved by savePlaybackPosition. It defaults to the
                // top.
                int pos = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(pos);
            }

            // A pending refresh starts the first track only when the service is stopped, or is
            // paused on a different playlist. The flag is cleared after one try.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // Passes a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens before the service connects. onServiceConnected handles the hand-over in
        // that case.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Hands the new playlist to the service, carrying over which track the service is
                // on. If the service is playing a playlist that does not match the new one, this
                // returns early: the service keeps its own playlist and setPlaylist is never
                // called.
                Playlist.beginSync();
                // If the service already holds this activity's playlist object, no index lookup is
                // needed. In the receivers, the playlist field has already been set to newPlaylist
                // when this runs.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while the item at that index is the
                    // track the service reports as current. Otherwise the track is searched for in
                    // the new playlist, first by item and then by URL. If nothing is found, the
                    // index is -1 and the new playlist's selection is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, say the service's index is 4 but the item at 4 is not the
                    // service's current item. That item is then looked up in newPlaylist, and if
                    // it is found at 6, index 6 becomes the new current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when no index was carried over, so
                // the list rows show the live state.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service has no playlist, the new one is handed over as it is, with no index
            // or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // True if the given track has a downloaded file in the audio cache
    private boolean isCachedFilePresent(String url) {
        // False when there is no cache service or the URL is empty. Otherwise the cached file's
        // presence on disk decides.
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * The gate used by the receivers, buttons and seek bar. It is true only when the service is
     * connected and holds a playlist that isSamePlaylist reports as this one.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The seek bar range is the track duration, and the position updates every 1000 ms while
     * playing. A duration or position of -1 shows "0:00".
     */
    private void updateSeekBar() {
        // Looked up on every call, which also restores the reference that onStop cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service is playing this activity's playlist.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // The max is the service's duration, so progress, broadcast positions and
                    // seekTo all use the same units.
                    seekBar.setMax(duration);
                    // The title is filled from the service only after titleView was dropped, as it
                    // is in onStop and playTrack.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != - 1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Dragging seeks the service only while it plays this playlist.
                            // Otherwise only the time label follows the thumb.
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The buttons follow the service only on this branch. With no matching service,
                // the bar is disabled and the buttons stay as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Analytics names are looked up here but no event is sent
    private void logPlaylistRefresh() {
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Analytics names are looked up here but no event is sent
    private void logCacheAndPlay() {
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Analytics names are looked up here but no event is sent
    private void logPlayListItem() {
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            // Start playing the clicked-on list item
            playTrack(position);

            logPlayListItem();
        }
    }

    /**
     * The shuffle icon uses the tint colour when off and the accent colour when on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only recolours it.
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Reads the saved mode, SEQUENTIAL if none is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPref = getSharedPreferences(MIVORIO_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String shuffleModeName = sharedPref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        // This fallback runs only when no preferences object is returned, since getString
        // otherwise supplies a default and valueOf never returns null.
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
     * Updates the local and service playlists and saves the mode under PLAYLIST_MODE. The service
     * copy is shuffled again only when its content differs from the local playlist, or when there
     * is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the local playlist every time. Turning it off only
                // changes the mode field and keeps the current order.
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // When the service playlist already has the same order as the local one, it is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? (! audioServicePlaylist.hasSameOrder(playlist)) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPref = getSharedPreferences(MIVORIO_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor ed = sharedPref.edit();
            if (ed != null) {
                // commit writes synchronously, so a getShuffleMode call right after returns the
                // new mode.
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK changes the icon. ALL_TRACKS keeps the plain icon but uses the accent colour. OFF
     * uses the tint colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Reads the saved mode, OFF if none is stored. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPref = getSharedPreferences(MIVORIO_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String repeatModeName = sharedPref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * The mode is applied to the service and the local playlist, then saved under REPEAT_MODE so
     * the next screen or reload picks it up.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the repeat mode through its setter, while shuffle sets the service
            // playlist's field directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPref = getSharedPreferences(MIVORIO_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor ed = sharedPref.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called from the fetch tasks, so the UI work is posted to the main thread. Clearing the task
     * and pending item first stops onSaveInstanceState from saving a fetch that has already
     * finished.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown.
                    Audio19744.this.removeDialog(3);
                    String empty = "";
                    // The platform line separator puts the title, stream label and each stream
                    // statistic on separate lines.
                    String lineBreak = System.getProperty("line.separator");

                    // Stream data is used only when it is not the shared empty instance. Then the
                    // stream name is added under the title after a blank line, and the listener
                    // and bitrate lines are filled in.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // For example, item title "Radio" and song title "Tune" give "Radio", a
                        // blank line, then "Tune". An empty song title leaves just "Radio".
                        String streamLabel = info.getSongTitle();
                        if (streamLabel.length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + streamLabel;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online. The block then has five
                        // lines: status, current and unique listeners, peak, maximum and bitrate.
                        String shoutcastStatus = info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = shoutcastStatus +
                                lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                lineBreak +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = empty;
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = empty;
                    trackInfoAlbum = empty;
                    trackInfoYear = empty;

                    trackInfoDescription = item.description;
                    // Fresh info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which fills the views through
                    // applyTrackInfo because showingTrackInfo is true by now.
                    showDialog(2);
                    hasNewHtml(item.url);

                }
            });
        }
    }

    // Return true if the URL differs from the last one that failed
    private boolean hasNewHtml(String html) {
        // False for a null URL, and for the URL that last failed.
        return (html != null && ! html.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in trackInfoView for applyTrackInfo and for the scroll offset read in
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both the button and cancelling clear showingTrackInfo, so the dialog
                            // is not shown again after the activity is recreated.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dlgBuilder.create();
                break;
            case 3:
                // Indeterminate, because the fetch has no known length. The result paths close it
                // with removeDialog(3).
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch. If no task is set, the
                // dialog is dismissed but not removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio19744.this.removeDialog(3);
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
     * Fills dialog 2's views from the trackInfo fields; each section's heading, rule and text are
     * hidden when its value is empty.
     */
    void applyTrackInfo() {
        if (trackInfoView != null) {
            TextView titleTextView = null;
            titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title shows the track_has_no_title string instead of hiding the title
                // row.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    String noTitle = getString(R.string.track_has_no_title);
                    titleTextView.setText(noTitle);
                }
            }

            View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream and description all follow the same show-or-hide rule.
            // Every view is null-checked, so a layout that lacks one of them still works.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
            View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
            View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Scrolling is posted because the text has not been laid out yet when the
                    // dialog is prepared. trackInfoScrollY is the value saved before
                    // recreation, or 0 for fresh info.
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Restore the saved scrolling position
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled only while showingTrackInfo is set. After recreation it shows the
        // trackInfo fields restored in onCreate.
        if (id == 2) {
            if (showingTrackInfo) {
                applyTrackInfo();
            }
        } else if (id == 3) {
            // Chooses how to fetch track info. Live streams go to Downloader, unless the URL is
            // the last one that failed; then empty info is shown. Local assets are read for
            // metadata. Anything else goes over HTTP. pendingTrackItem stays set while the fetch
            // runs, so a recreated activity can start it again.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        pendingTrackItem = item;
                        Downloader.LoadListener callbacks = new Audio19744_StreamInfoListener(this, item);
                        // The Downloader result goes to Audio19744_StreamInfoListener, which gets
                        // this activity and the item.
                        Downloader task = new Downloader(callbacks);
                        trackInfoTask = task;
                        // Kept in trackInfoTask, so cancelling dialog 3 or onDestroy can cancel
                        // the download.
                        task.execute(new String[] { item.url } );
                    } else {
                         showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener callbacks = new Audio19744_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callbacks);
                        trackInfoTask = task;
                        String fileName = null;
                        try {
                            fileName = item.url;
                            // The asset path is the playlist folder joined to the file name, for
                            // example "music" and "a.mp3" give "music/a.mp3". An empty or null
                            // folder leaves the name as it is.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + '/' + fileName;
                            }
                            // openFd throws IOException for a missing asset. The catch below then
                            // shows the title-and-description fallback instead of the failure
                            // toast.
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted, so it runs after onPrepareDialog has returned.
                                handler.post(new Audio19744_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item nothing is fetched. Dialog 3 is removed, and the failure
                // toast is shown instead.
                handler.post(new Audio19744_TrackInfoFailure(this));
            }
        }
    }


    /**
     * Caches the view on first use. setCurrentTime and setTrackTitle cache their views the same
     * way.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored first, so the title survives recreation even when the view cannot be found.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }



    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's playlist.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        boolean playlistIsPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands this activity's playlist to the service every time, replacing
                // whatever the service held.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Plays from the playlist's current index, or 0 when there is no playlist.
                    startService(new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass()).putExtra(
                            "com.mivorio.dev27966.app206587.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0).putExtra(
                            "com.mivorio.dev27966.app206587.extra.PLAYER_TYPE",
                            0));

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent whatever playlist the service holds.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this playlist, prev and next move only the local
                // selection and redraw the rows.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist field, and its toast names the
                // new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Tapping cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * The manager's current playlist is replaced with a new empty one built from the saved modes
     * before the service starts. The expanded result arrives as PLAYLIST_EXPANDED, or as ERROR
     * with status ERROR_EXPANDING, and both hide the refresh progress.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio19744_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio19744/playlist_206587_27966_19744";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio19744_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19744_track_files);
        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19744_track_titles);
        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19744_track_descriptions);
        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19744_track_types);
        // Load, save and expand all use this one file name, so they work on the same saved
        // playlist.
        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19744_playlist.json");
        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        // Shown at once, or remembered until the menu exists.
        showRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver falls back to
     * expandPlaylist on the latter.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.action.LOAD", null, this,
                Audio19744_PlaylistManager.class);
        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19744_playlist.json");
        // A max age of 0 loads the saved playlist whatever its age. onCreate passes 0 when track info is involved.
        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void savePlaylist() {

        Intent i = new Intent("com.mivorio.dev27966.app206587.Audio19744.PlaylistManager.action.SAVE", null, this,
                Audio19744_PlaylistManager.class);
        i.putExtra("com.mivorio.dev27966.app206587.PlaylistManager.extra.FILENAME", "Audio19744_playlist.json");

        // The manager saves whatever playlist it currently holds, so this activity's playlist is
        // set there first.
        Audio19744_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * The local index moves even when the service is not connected. The item is taken from the
     * adapter, so nothing is sent to the service unless the position is in the list.
     */
    private void playTrack(int pos) {

        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev27966.app206587.extra.TRACK_INDEX", pos);
            startService(i);

            // The title view is dropped so that it is looked up again on the next update.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind it.
            // onServiceConnected then refreshes the seek bar.
            if (!playerBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * Names the preferences file for the shuffle and repeat modes. REPEAT_MODE and PLAYLIST_MODE
     * are its keys, and they hold enum names.
     */
    private static final String MIVORIO_PREFERENCES = "com.mivorio.dev27966.app206587.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Accent and tint start with the same colour until applyToolbarColors resolves them from the
     * theme or the swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private Toast toast = null;

    protected LinearLayoutManager layoutManager;

    /**
     * bindRequested is set when a bind is sent, and playerBound when it connects. onStop clears
     * both.
     */
    private boolean bindRequested = false;
    private boolean playerBound = false;

    /**
     * Switches for the context menu and share entries. Each flag is checked both when the menu is
     * built and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * When set, refreshPlaylistView or onServiceConnected starts track 0 once and clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * Replaced when the manager broadcasts a playlist, and when onServiceConnected adopts the
     * service's matching playlist.
     */
    private Playlist playlist;
    int appLabel = -1;

    /**
     * -1 means no save is pending. Otherwise they hold the sound type (1 to 3) and the track
     * position across the permission dialogs and callbacks.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private boolean retainingInstance;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Blink phase: each tick shows the time when true and hides it when false, then flips.
     */
    private boolean blinkOn = false;
    // Toggles the current time display on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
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
     * Created along with the activity, which Android does on the main thread, so posted runnables
     * run there too.
     */
    private final Handler handler = new Handler();

    /**
     * The inflated content of dialog 2. The trackInfo strings below hold what it shows, and they
     * are saved and restored across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem; // track whose info is being fetched

    /**
     * Compared by hasNewHtml to decide whether a stream fetch starts. It is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    private CacheStatusTask cacheStatusTask;
    /**
     * The running fetch for dialog 3. It is kept so that cancelling the dialog or onDestroy can
     * cancel it, and showTrackInfo and prepareTrackInfoDialog clear it.
     */
    BackgroundTask trackInfoTask;
    private int screenRotation = -1;

    /**
     * The last text given to setTrackTitle. It is compared with no_track when deciding whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so the updates stop once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs off the main thread and brings cache entries into line with the playlist and player. It
     * returns true when anything changed, so onPostExecute redraws the list unless the task was
     * cancelled. onStop cancels it.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio19744 activity;

        @Override
        protected Boolean doInBackground(Void... notUsed) {
            boolean cachedTracksChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network and download permission are sampled once per run, not once per row.
                final boolean isNetworkAvailable = ConnectivityChecks.isAvailable();
                final boolean allowPreload = ConnectivityChecks.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track, so no row matches it.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop stops the
                    // scan between rows.
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(current);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry stays marked downloaded only while a network is
                                // connected and its cached file exists on disk.
                                if (cacheItem.downloaded && !(isNetworkAvailable && activity.isCachedFilePresent(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    cachedTracksChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;

                                // Queued downloads start only while downloads are allowed, and
                                // only for downloadable tracks that are not live.
                                if (allowPreload && status == CacheItem.Status.QUEUED) {
                                    // process queued downloads
                                    if (item.isDownloadable() && ! item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                         (! samePlaylist || ! isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    cachedTracksChanged = true;
                                }
                            }
                            // The current item's status is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the status unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                            cachedTracksChanged = true;
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                            cachedTracksChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    cachedTracksChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded flags are checked. Statuses are
                    // left untouched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url) &&
                                    activity.cacheService.getItem(url).downloaded &&
                                    !(isNetworkAvailable && activity.isCachedFilePresent(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                cachedTracksChanged = true;
                            }
                        }
                    }
                }
            }

            return cachedTracksChanged;
        }
        @Override
        protected void onCancelled() {

        }
        @Override
        protected void onPostExecute(Boolean updateList) {
            if (! isCancelled() && updateList && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // Adopts a playlist that matches this one, so the activity and service share one
            // instance and its current index. An empty service is handed this playlist instead. A
            // service on some other playlist is left alone.
            LocalBinder binder = (LocalBinder) localBinder;
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;

            // Now that audioService is set, the bar is enabled if the service holds this playlist.
            updateSeekBar();
            // A service paused on this playlist makes the time blink from the moment the
            // connection is made.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying()) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this playlist with
                // autoplay off, so nothing starts playing.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Hand this playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A refresh that was waiting on the service starts the first track once the
                // service is connected.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are drawn from the saved modes, with the colours set by
            // applyToolbarColors.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    @Override
    protected boolean isParentReachable() {

        return parentReachability.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Connecting sets cacheService, which the context menu actions, isCachedFilePresent and
     * CacheStatusTask use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            LocalBinder binder = (LocalBinder) localBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Each audio screen keeps its cache entries in its own file.
            cacheService.switchCache("Audio19744_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    private AudioService audioService;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;

    protected RecyclerView playlistView;

    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Decides whether the options menu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Restored from saved state when the manager is busy at onCreate, and otherwise worked out
     * from the track arrays.
     */
    private boolean playlistExpandable;

    /**
     * Set when a progress request arrives before the menu exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Each receiver is non-null only between onStart and onStop, and the null checks in both
     * methods rely on that.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19744_activity_title);
    }


}
