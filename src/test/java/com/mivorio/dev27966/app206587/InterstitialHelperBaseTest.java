/*
 * Drives a test subclass of InterstitialHelperBase through showInterstitial and then onAdClosed or
 * onAdFailed, and records every step in a shared log so that each AdState's callback timing can be
 * read off as one string. The audio tests first start a playing AudioService. They then show an ad
 * that pauses audio through pauseAudioIfPlaying and pass on the service start intents the helper
 * sends, so the playback state after the ad can be checked. The log and the activity belong to
 * each test instance, and show clears the log before every run.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** When an interstitial runs its callback, and the audio it pauses and resumes through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and set up through Robolectric, so displayAd and pauseAudioIfPlaying receive an
     * activity that has gone through create, start and resume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Both the subclass and the callbacks append to this log, and the assertions compare the order
     * of its entries.
     */
    private final List<String> log = new ArrayList<>();

    /** An interstitial as an ad network's would be: it pauses the audio while its ad shows. */
    private class ShownInterstitial extends InterstitialHelperBase {
        /**
         * Returned unchanged from getAdState, so each instance fixes when the base class runs the
         * callback.
         */
        private final int adState;
        private final boolean shows;

        ShownInterstitial(int adState, boolean shows) {
            this.adState = adState;
            this.shows = shows;
        }

        @Override
        protected int getAdState() {
            return adState;
        }

        @Override
        protected void loadAd() {
        }

        @Override
        protected boolean isAdReady(Activity activity) {
            return shows;
        }

        @Override
        protected boolean displayAd(Activity activity) {
            // When shows is false, nothing is paused or logged and false is returned; the tests
            // expect the callback to run at once in that case.
            if (shows) {
                pauseAudioIfPlaying(activity);
                log.add("shown");
            }
            return shows;
        }

        @Override
        protected boolean isAvailable(Context context) {
            return true;
        }
    }

    /**
     * The log is joined with spaces, and the "|" marker separates what happened inside
     * showInterstitial from what happened on the later event, so "shown | callback" means the
     * callback waited for the close or the failure.
     */
    private String show(int adState, boolean shows, boolean closes) {
        log.clear();
        ShownInterstitial interstitial = new ShownInterstitial(adState, shows);
        interstitial.showInterstitial(activity, () -> log.add("callback"));
        log.add("|");
        if (closes) {
            // Closing twice checks that the callback runs only once; a second run would add
            // another "callback" to the string.
            interstitial.onAdClosed();
            interstitial.onAdClosed();
        } else {
            interstitial.onAdFailed();
        }
        return String.join(" ", log);
    }

    @Test
    public void theCallbackRunsOnceWhenTheAdStateSays() {
        // CALLBACK_BEFORE_SHOW gives "callback shown |" because the callback is logged inside
        // showInterstitial before displayAd adds "shown".
        assertEquals("callback shown |", show(AdState.CALLBACK_BEFORE_SHOW, true, true));
        assertEquals("shown callback |", show(AdState.CALLBACK_AFTER_SHOW, true, true));
        assertEquals("shown | callback", show(AdState.CALLBACK_ON_CLOSE, true, true));
        assertEquals("shown | callback", show(AdState.CALLBACK_ON_CLOSE_OR_FAILURE, true, true));
        // A failure after the ad showed runs the callback only for ON_CLOSE_OR_FAILURE.
        assertEquals("shown |", show(AdState.CALLBACK_ON_CLOSE, true, false));
        assertEquals("shown | callback", show(AdState.CALLBACK_ON_CLOSE_OR_FAILURE, true, false));
        // No ad: the callback runs at once, whatever the state.
        assertEquals("callback |", show(AdState.CALLBACK_ON_CLOSE, false, true));
        assertEquals("callback |", show(AdState.CALLBACK_BEFORE_SHOW, false, true));
    }

    /** Hands each start intent the app sent to the service, as the system would. */
    private void deliverStartedServices(AudioService service) {
        // Drains every queued start intent in order and stops when the shadow returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
        // Idling the main looper runs the work those commands posted, so getState reflects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioService playingService() throws IOException {
        // Registers the test tracks and binds a service to a playlist through AudioServiceTest's
        // helpers, then sends the play action directly as a start command.
        AudioServiceTest.registerTracks(app);
        AudioService service = AudioServiceTest.bind(AudioServiceTest.playlist(app, AudioServiceTest.BAD_URL));
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        return service;
    }

    @Test
    public void audioPlayingBeforeTheAdIsPausedWhileItShowsAndThenResumed() throws IOException {
        AudioService service = playingService();
        ShownInterstitial interstitial = new ShownInterstitial(AdState.CALLBACK_ON_CLOSE, true);
        interstitial.showInterstitial(activity, () -> log.add("callback"));
        // The pause request reaches the service only through this relay; without it the state
        // would still read Playing.
        deliverStartedServices(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        interstitial.onAdClosed();
        deliverStartedServices(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming keeps the same track, so the first track's title is still the one shown.
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(List.of("shown", "callback"), log);
    }

    @Test
    public void audioPausedBeforeTheAdStaysPaused() throws IOException {
        AudioService service = playingService();
        // The audio is paused before the ad, so pauseAudioIfPlaying finds nothing playing, and the
        // failure that follows must not start playback again.
        service.onStartCommand(new Intent(service.getPauseAction(), null, app, AudioService.class), 0, 2);
        ShownInterstitial interstitial = new ShownInterstitial(AdState.CALLBACK_ON_CLOSE_OR_FAILURE, true);
        interstitial.showInterstitial(activity, () -> log.add("callback"));
        deliverStartedServices(service);
        interstitial.onAdFailed();
        deliverStartedServices(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(List.of("shown", "callback"), log);
    }
}
