/*
 * Drives AudioService through ShadowMediaPlayer, which registerTracks tells which data sources
 * exist, how long they last and which fail. bind creates and binds the service as a screen does
 * and hands it a three-track playlist built by playlist. Tests then send start intents with send
 * or play and move the main looper's clock so that preparation, playback and track completion
 * happen. Results are read from the broadcasts the shadow application recorded: STATE_CHANGED for
 * states, TRACK_CHANGED for the tracks put in the player and ERROR for failures. registerTracks
 * runs in setUp, before any track is played.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** AudioService driven as the screens drive it: bound, given a playlist, sent start intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev27966.app206587.";
    /**
     * Registered to fail, so a playlist holding it exercises error reporting and skipping.
     */
    static final String BAD_URL = "http://127.0.0.1/missing.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised for each start intent sent by send.
     */
    private int startId;

    /**
     * Registers the tracks with the MediaPlayer shadow: the two one-second assets (known by their
     * offset in the APK) and a web track whose address cannot be opened.
     */
    static void registerTracks(Application app) throws IOException {
        // Asset file descriptors are keyed by their start offset alone, so each asset's data
        // source is told apart by where it starts.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] {"tone_a.ogg", "tone_e.ogg"}) {
            AssetFileDescriptor fd = app.getAssets().openFd("Audio19740/" + name);
            // Each asset lasts 1000 ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            // Only the offset and length were needed, so the descriptor is closed once registered.
            fd.close();
        }
        // Setting this source throws IOException, which the service has to report.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("unreachable"));
    }

    /** Audio19740's two asset tracks under its playlist id, and a web track in place of its feed. */
    static Playlist playlist(Application app, String thirdUrl) {
        // Builds three items from parallel arrays: sources, titles, a third array left all null
        // and source types; the third item takes the given URL as a file-type entry.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The id begins with the asset folder the tones are opened from in registerTracks.
        expander.id = "Audio19740/playlist_206587_27966_19740";
        return expander.expand(new String[] {"tone_a.ogg", "tone_e.ogg", thirdUrl},
                new String[] {"Tone A", "Tone E", "Web"}, new String[3],
                new String[] {"asset", "asset", "file"}).build();
    }

    /** Binds as a screen does in onStart and hands the service the playlist. */
    static AudioService bind(Playlist playlist) {
        // The same START action and PLAYER_TYPE a screen puts in its bind intent.
        Intent bind = new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        // The controller is created and bound, after which onBind returns the LocalBinder whose
        // serviceReference holds the service.
        LocalBinder<?> binder = (LocalBinder<?>) Robolectric.buildService(AudioService.class, bind).create().bind().get().onBind(bind);
        AudioService service = (AudioService) binder.serviceReference.get();
        service.setPlaylist(playlist);
        // Starts with no retries counted, which the failure test relies on.
        service.retryCount = 0;
        // Turns autoplay off so playback starts only when a test sends a play intent.
        service.setAutoPlay(false);
        return service;
    }

    @Before
    public void setUp() throws IOException {
        registerTracks(app);
        // The web track gets the same one-second length as the assets.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/web.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        playlist = playlist(app, "http://127.0.0.1/web.ogg");
        service = bind(playlist);
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex.intValue());
        }
        service.onStartCommand(intent, 0, ++startId);
        // Idling runs what the service posted to the main looper, such as preparation and the
        // broadcasts it triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        // play(-1) asks for the current track.
        send(service.getPlayAction(), trackIndex);
    }

    /** Plays on to the end of the track in the player. */
    private void finishTrack() {
        // 1100 ms is past each track's 1000 ms length, so the track completes once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private String lastState() {
        List<Intent> states = broadcasts("STATE_CHANGED");
        // Throws if no state has been broadcast yet.
        return states.get(states.size() - 1).getStringExtra(P + "extra.STATE");
    }

    /** The titles of the tracks put in the player, in order. */
    private List<String> tracksPlayed() {
        List<String> titles = new ArrayList<>();
        for (Intent intent : broadcasts("TRACK_CHANGED")) {
            // Each TRACK_CHANGED carries the AudioItem put in the player; resuming a paused track
            // sends none.
            titles.add(((AudioItem) intent.getParcelableExtra(P + "extra.CURRENT_ITEM")).title);
        }
        return titles;
    }

    @Test
    public void startOnAnAssetTrackBroadcastsPlayingAndTheTrack() {
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        // Index 1 is Tone E.
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> states = broadcasts("STATE_CHANGED");
        // Preparing is broadcast before Playing.
        assertEquals("Preparing", states.get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", states.get(1).getStringExtra(P + "extra.STATE"));
        assertEquals("Tone E", ((AudioItem) states.get(1).getParcelableExtra(P + "extra.CURRENT_ITEM")).title);
        assertEquals(List.of("Tone E"), tracksPlayed());
        assertEquals("Tone E", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        play(0);
        // 400 ms of playback gives a position above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), null);
        assertEquals("Paused", lastState());
        int position = service.getCurrentPosition();
        // Time passing while paused must not move the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(position, service.getCurrentPosition());

        // -1 plays the current track: the paused one resumes where it was.
        play(-1);
        assertEquals("Playing", lastState());
        assertEquals(List.of("Tone A"), tracksPlayed());
        // No new TRACK_CHANGED was sent: the same item resumed.
        assertTrue(position > 0 && service.getCurrentPosition() >= position);

        service.seekTo(200);
        // seekTo broadcasts the new position.
        assertEquals(200, broadcasts("POSITION_CHANGED").get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        send(service.getStopAction(), null);
        assertEquals("Stopped", lastState());
        // After stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void tracksFollowTheRepeatMode() {
        // Repeat off: the playlist plays to its end and stops there.
        play(1);
        // Tone E ends and Web starts; then Web ends and nothing follows.
        finishTrack();
        finishTrack();
        assertEquals(List.of("Tone E", "Web"), tracksPlayed());
        assertEquals("Stopped", lastState());
        // The index stays on the last track instead of wrapping.
        assertEquals(2, playlist.getCurrentIndex());

        // All tracks: after the last comes the first.
        shadowOf(app).clearBroadcastIntents();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // Web ends and Tone A, at index 0, starts.
        finishTrack();
        assertEquals(List.of("Web", "Tone A"), tracksPlayed());
        assertTrue(service.isPlaying());

        // One track: the track plays again; next and previous still move on.
        shadowOf(app).clearBroadcastIntents();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, Tone A ends and plays again; next moves to Tone E, previous goes back to
        // Tone A, and previous from index 0 wraps to Web.
        finishTrack();
        send(service.getNextAction(), null);
        send(service.getPreviousAction(), null);
        send(service.getPreviousAction(), null);
        assertEquals(List.of("Tone A", "Tone E", "Tone A", "Web"), tracksPlayed());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reorders the playlist before playing, so the three finishes below walk the shuffled
        // order.
        playlist.shuffle();
        play(-1);
        finishTrack();
        finishTrack();
        // Three tracks and three completions: the third stops playback instead of starting a new
        // round.
        finishTrack();
        List<String> played = tracksPlayed();
        assertEquals(3, played.size());
        assertEquals(new HashSet<>(List.of("Tone A", "Tone E", "Web")), new HashSet<>(played));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aFailedTrackIsReportedAndSkippedUntilEveryTrackFailed() {
        // The third source now fails.
        playlist = playlist(app, BAD_URL);
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        assertEquals("Unable to play Web", broadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The failure is reported and the next track, wrapping to index 0, plays.
        assertEquals(List.of("Web", "Tone A"), tracksPlayed());
        assertTrue(service.isPlaying());
        // retryCount is back to 0 once a track plays.
        assertEquals(0, service.retryCount);

        // Repeating the one failing track: it is tried as many times as the playlist has tracks.
        shadowOf(app).clearBroadcastIntents();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps retrying index 2; after three errors, as many as the playlist has
        // tracks, it stops.
        play(2);
        assertEquals(3, broadcasts("ERROR").size());
        assertEquals("Stopped", lastState());

        // Repeat off: a failing last track ends the playlist.
        shadowOf(app).clearBroadcastIntents();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Reset because the previous run left retries counted.
        service.retryCount = 0;
        play(2);
        // One error and the playlist ends, since Web is the last track.
        assertEquals(1, broadcasts("ERROR").size());
        assertEquals("Stopped", lastState());
        assertFalse(service.isPrepared());
    }
}
