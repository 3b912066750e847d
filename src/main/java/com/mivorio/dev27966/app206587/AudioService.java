/*
 * Everything runs on the main thread, driven by start intents and MediaPlayer callbacks.
 * onStartCommand turns each command into play, pause, resume, stop or a playlist move followed by
 * load. load builds a fresh player and calls prepareAsync, and the player answers through
 * onPrepared, onCompletion or onError. Those callbacks either start the track, advance the
 * playlist and load again, or stop. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it. The started service ends itself whenever a command or
 * callback leaves it Stopped.
 */
package com.mivorio.dev27966.app206587;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * Plays a playlist with a MediaPlayer: asset tracks from the playlist's folder in the assets,
 * other tracks from their path or URL. Screens bind to it (the binder is a {@link LocalBinder}),
 * hand it their playlist with {@link #setPlaylist} and command it with start intents whose actions
 * the getters name: START (play; extras TRACK_INDEX, -1 for the current track, and PLAYER_TYPE),
 * PAUSE, STOP, PREVIOUS, NEXT, and, around an interstitial, PAUSE_IF_PLAYING and PLAY_IF_PAUSED
 * (extra AUDIO_ITEM). It broadcasts STATE_CHANGED (STATE, a {@link PlaybackState} name;
 * PLAYER_TYPE; CURRENT_ITEM), TRACK_CHANGED (CURRENT_ITEM), POSITION_CHANGED (SEEK_POSITION, ms),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT) and ERROR (ERROR_MESSAGE).
 * Next and previous follow the playlist's own shuffle and repeat rules.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The player's states. The names are mixed case because screens call valueOf on them. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev27966.app206587.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";

    /**
     * Tracks that failed in a row. A failed track is reported with ERROR and the playlist moves on
     * as if it had ended, until every track of the playlist has failed in a row (or the playlist
     * ends). A track that gets ready resets it; screens reset it when they give a command.
     */
    public int retryCount;

    private Playlist playlist;
    /** The track in the player (or last in it), which the playlist's current index may have left. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** Whether the track being prepared starts once it is ready (else it waits, paused). */
    private boolean autoPlay;
    private int playerType;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static network checks answer false until some service hands them a context, so it is
        // set here on creation.
        ConnectivityChecks.setContext(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service only weakly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so that stop(), when called later from a player callback, passes the newest start
        // id to stopSelf.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // A START without PLAYER_TYPE keeps the type from before.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            autoPlay = true;
            // A missing TRACK_INDEX gives -1, which play() reads as the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)
                || (ACTION_PAUSE_IF_PLAYING.equals(action) && state == PlaybackState.Playing)) {
            // pause() also clears autoPlay, so a PAUSE that arrives while a track is Preparing
            // leaves it paused once it is ready.
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            autoPlay = true;
            // advance's result is ignored here, because load() stops when the playlist has no
            // current item.
            playlist.advance(Playlist.AdvanceType.MANUAL);
            load();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            autoPlay = true;
            playlist.previous();
            load();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action) && state == PlaybackState.Paused
                && AudioItem.areSame(currentItem, (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM))) {
            resume();
        }
        // After any command that leaves the player stopped, the started service asks to end; while
        // screens are bound it stays alive.
        if (state == PlaybackState.Stopped) {
            stopSelf(startId);
        }
        // A killed service is not recreated, so a null intent never has to stand for a lost
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player when the service goes away.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_START;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The playlist played, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Plays from this playlist from now on; the track in the player goes on until a command. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track in the player, or last in it; null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The current track's title (its URL when it has none), or the "no track" text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    /** Whether a track is ready in the player (playing or paused), so that it has a duration. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes from a web server. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isDownloadable();
    }

    /** The track's length in ms, -1 when unknown. */
    public int getDuration() {
        // The player is null or unprepared outside Playing and Paused, so it is asked only when
        // prepared.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the track in ms, -1 when there is none. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // POSITION_CHANGED goes out only when a seek was actually made.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the repeat mode of the playlist played, if any. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index (-1: the current track, or the first in play order when none
     * is current). When that track is already in the player, a paused one resumes and a playing
     * one goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An explicit index always becomes current, even when that track is already playing.
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            // With nothing current, a MANUAL advance picks the first track in play order.
            playlist.advance(Playlist.AdvanceType.MANUAL);
        }
        // A new player is made when stopped or when the playlist's current track is not the one in
        // the player. Otherwise a Paused track resumes, and a Playing or Preparing one is left
        // alone; a Preparing track will start because START set autoPlay.
        if (state == PlaybackState.Stopped || !AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
            load();
        } else if (state == PlaybackState.Paused) {
            resume();
        }
    }

    /** Puts the playlist's current track in a new player and prepares it; no track stops. */
    private void load() {
        // The old player is released first, so at most one exists.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // currentItem is set before setState, so the STATE_CHANGED broadcast carries the new
        // track.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_CURRENT_ITEM, item));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // The listeners are set before prepareAsync, so no callback is missed.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is the track's url, under the playlist folder when one is set.
                // For example, folder "rock" and url "a.mp3" open "rock/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed in finally, even when setDataSource throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparation finishes later, in onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            // A source that cannot be opened is handled like a playback error, by moving on under
            // the retry rule.
            fail();
        }
    }

    private void pause() {
        autoPlay = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        autoPlay = true;
        // resume() expects a prepared player; it is reached only from onPrepared or from a Paused
        // state.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        autoPlay = false;
        releasePlayer();
        // Stopped is broadcast after the player is released, so receivers never see Stopped with a
        // live player.
        setState(PlaybackState.Stopped);
        stopSelf(lastStartId);
    }

    /** Reports the current track's failure and moves on by the retry rule (see retryCount). */
    private void fail() {
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
        // For example, with a playlist of 3 and all tracks failing, the third failure makes
        // retryCount 3. That is not below 3, so playback stops. An AUTOMATIC advance that finds no
        // next track also stops.
        retryCount++;
        if (playlist != null && retryCount < playlist.size() && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            load();
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that gets ready ends the run of failures.
        retryCount = 0;
        if (autoPlay) {
            resume();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat rules decide through advance whether a next track exists; if none
        // does, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            load();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance a second time.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Set to null so that later code sees that there is no player.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // State is copied into the playlist so screens that read the playlist see the same
            // state.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all appear in a receiver's filter, so receivers of these
        // broadcasts must list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
