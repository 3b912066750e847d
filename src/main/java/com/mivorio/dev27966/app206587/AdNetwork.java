/*
 * Base for one network that the fallback chain can load. A subclass supplies the layout that takes
 * the placeholder's place and loads an ad into that view. It may override the three lifecycle
 * hooks, which do nothing here. Both fields are package-level, and isPrimary starts true.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.view.View;

/**
 * One ad network that {@link FallbackAdManager} can put in a screen's content ad slot. A network
 * that gets no ad tells its {@link #fallbackListener} to load the next one; one that shows an ad
 * tells it to reset the fallback index.
 */
public abstract class AdNetwork {
    /** Told when this network has no ad (next network) or shows one (reset); null for none. */
    FallbackListener fallbackListener;
    /** False when the network was chosen as a fallback. */
    boolean isPrimary = true;

    /** The layout that takes the placeholder's place before {@link #loadAd} runs. */
    public abstract int getLayoutId();

    /** Loads an ad into view, the network's layout now in the screen. */
    public abstract void loadAd(Activity activity, View view);

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
