/*
 * Base for interstitial ad helpers: subclasses load and display the ad and report its mode through
 * getAdState. That mode decides when the caller's callback runs: before display, after display or
 * when display fails, or later when the subclass reports a close or a failure. The static part
 * pauses any audio playing in AudioService while an ad is up. It sends a pause request, records
 * the item returned in a broadcast, and asks the service to play that item again on close or
 * failure. The static state is shared by all helpers, so only one pause and resume cycle is
 * tracked at a time.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Callback for the latest showInterstitial call, cleared once it has run, so it runs at most
     * once.
     */
    private Runnable pendingCallback;

    boolean enabled = true;

    /**
     * Each mode runs the callback at a different point, and AdManager is told the interstitial was
     * handled each time the callback runs here. If displayAd returns false, the callback runs at
     * once, whatever the mode.
     */
    public final boolean showInterstitial(Activity activity, Runnable callback) {

        pendingCallback = callback;

        // Run the callback before the ad is displayed
        if (getAdState() == AdState.CALLBACK_BEFORE_SHOW) {
            runPendingCallback();
            AdManager.onInterstitialHandled();
        }

        // Subclasses report whether the ad was shown; with the close modes the callback waits for
        // onAdClosed or onAdFailed.
        boolean shown = displayAd(activity);

        // Run the callback if the ad couldn't be displayed or right after displaying it
        if (!shown || getAdState() == AdState.CALLBACK_AFTER_SHOW) {
            runPendingCallback();
            AdManager.onInterstitialHandled();
        }

        return shown;
    }

    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    protected abstract int getAdState();

    protected abstract void loadAd();

    protected abstract boolean isAdReady(Activity activity);

    /**
     * Initiates the display of the ad.
     *
     * @return whether or not the ad was shown
     */
    protected abstract boolean displayAd(Activity activity);

    /**
     * Optional hook with an empty default.
     */
    protected void onAdPrepared(Activity activity) {};

    /**
     * Runs the callback for either close mode, then always notifies AdManager and restarts audio
     * paused for the ad.
     */
    protected final void onAdClosed() {
        if (getAdState() == AdState.CALLBACK_ON_CLOSE || getAdState() == AdState.CALLBACK_ON_CLOSE_OR_FAILURE) {
            runPendingCallback();
        }

        AdManager.onInterstitialHandled();
        resumeAudioIfPaused();
    }

    /**
     * Only CALLBACK_ON_CLOSE_OR_FAILURE runs the callback on failure; the notification and audio
     * resume happen in every mode.
     */
    protected final void onAdFailed() {
        if (getAdState() == AdState.CALLBACK_ON_CLOSE_OR_FAILURE) {
            runPendingCallback();
        }

        AdManager.onInterstitialHandled();
        resumeAudioIfPaused();
    }

    protected abstract boolean isAvailable(Context context);

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && "com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.STATE");

                // Only AudioService can send here (see registerStateReceiver), and it always sends a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // The item is taken only from the first Paused broadcast after a pause
                    // request, because the flag is cleared here.
                    case Paused:
                        if (expectingPausedState) {
                            pausedAudioItem = intent.getParcelableExtra(
                                    "com.mivorio.dev27966.app206587.extra.CURRENT_ITEM");

                            expectingPausedState = false;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * At most one receiver instance at a time; null means none is registered.
     */
    private static AudioServiceReceiver stateReceiver = null;
    private static boolean audioServiceStarted = false;
    /**
     * Set by pauseAudioIfPlaying and cleared by the first Paused reply, by resumeAudioIfPaused, or
     * when the service is not found.
     */
    static boolean expectingPausedState = false;
    /**
     * Item to hand back on resume; it stays null if nothing was paused or no reply has arrived
     * yet.
     */
    static AudioItem pausedAudioItem = null;
    /**
     * Context that started the pause; resumeAudioIfPaused does nothing while this is null.
     */
    private static Context serviceContext = null;

    protected static void pauseAudioIfPlaying(Context context) {
        // Send Intent to have any Audio playing to be paused
        // If there is any playing audio, it will return the currently playing audio item

        serviceContext = context;

        // The receiver is registered before the service starts, so the Paused reply cannot arrive
        // unheard.
        registerStateReceiver(context);

        expectingPausedState = true;
        Intent intent = new Intent("com.mivorio.dev27966.app206587.audio.action.PAUSE_IF_PLAYING",
                null, context, AudioService.class);
        ComponentName name = context.startService(intent);
        // startService returns null when the service cannot be found; then all pause state is
        // undone below.
        audioServiceStarted = name != null;

        new StringBuilder("Audio service exists: ").append(audioServiceStarted);

        if (!audioServiceStarted) {
            serviceContext = null;
            expectingPausedState = false;
            unregisterStateReceiver(context);
        }
    }

    static void registerStateReceiver(Context context) {
        // At most one receiver is registered at a time; repeated calls reuse it. Only senders that
        // hold this app's signature permission (its own AudioService) can reach it.
        if (stateReceiver == null) {
            // Listen for the response from the service
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app206587.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();

            context.registerReceiver(stateReceiver, filter,
                    "com.mivorio.dev27966.app206587.permission.AUDIO_STATE", null);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            // Cleared even if unregistering threw, so the next register call creates a fresh
            // receiver.
            stateReceiver = null;
        }
    }

    protected static void resumeAudioIfPaused() {
        Context context = serviceContext;

        // Acts only after a pause request that reached the service.
        if (context != null && audioServiceStarted) {
            unregisterStateReceiver(context);

            if (pausedAudioItem != null) {
                Intent intent = new Intent(
                        "com.mivorio.dev27966.app206587.audio.action.PLAY_IF_PAUSED", null, context,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev27966.app206587.extra.AUDIO_ITEM", pausedAudioItem);

                context.startService(intent);

                pausedAudioItem = null;
            } else {
                // No item arrived, so any later Paused reply is no longer awaited.
                expectingPausedState = false;
            }
        }

        // Cleared in every case, so a second call does nothing until audio is paused again.
        serviceContext = null;
    }
}
