/*
 * Stand-in for the ad networks' interstitials that InterstitialHelperBase is written for: there is
 * no ad SDK, so no interstitial ever has an ad. Nothing is loaded or displayed, and showInterstitial
 * runs its callback at once.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.content.Context;

class NoAdInterstitial extends InterstitialHelperBase {
    @Override
    protected int getAdState() {
        return AdState.CALLBACK_ON_CLOSE;
    }

    @Override
    protected void loadAd() {
    }

    @Override
    protected boolean isAdReady(Activity activity) {
        return false;
    }

    @Override
    protected boolean displayAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAvailable(Context context) {
        return false;
    }
}
