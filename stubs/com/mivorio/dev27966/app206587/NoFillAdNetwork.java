/*
 * Stand-in base for the ad networks that FallbackAdManager names: there is no ad SDK, so no network
 * ever has an ad. Each shows the plain placeholder layout and, on load, tells its fallbackListener,
 * so the fallback chain moves on to the next network and ends.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.view.View;

abstract class NoFillAdNetwork extends AdNetwork {
    @Override
    public int getLayoutId() {
        return R.layout.ad_placeholder;
    }

    @Override
    public void loadAd(Activity activity, View view) {
        if (fallbackListener != null) {
            fallbackListener.loadNextFallbackNetwork(activity, view);
        }
    }
}
