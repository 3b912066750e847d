/*
 * Holds four int codes, 0 to 3, for when an interstitial's pending callback runs. The private
 * constructor stops the class from being instantiated, so it serves only as a namespace for the
 * constants.
 */
package com.mivorio.dev27966.app206587;

/**
 * When an interstitial's pending callback runs, as answered by
 * {@link InterstitialHelperBase#getAdState()}. Int constants, because that method returns an int.
 */
public final class AdState {
    /** The callback runs before the ad is displayed. */
    public static final int CALLBACK_BEFORE_SHOW = 0;
    /** The callback runs right after the ad is displayed. */
    public static final int CALLBACK_AFTER_SHOW = 1;
    /** The callback runs when the ad is closed. */
    public static final int CALLBACK_ON_CLOSE = 2;
    /** The callback runs when the ad is closed or fails. */
    public static final int CALLBACK_ON_CLOSE_OR_FAILURE = 3;

    private AdState() {
    }
}
