/*
 * Decides what fills a screen's content ad slot. The providers are tried in array order, and the
 * first whose isAvailable, initialize and addAdView all return true ends the search. When none
 * does, a placeholder view is added and the fallback manager loads its networks from the start.
 * The last screen and layout are held in static weak references, so refresh() can load them again
 * later without keeping a finished activity alive. All state is static, and the private
 * constructor stops the class from being instantiated.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Puts a content ad in a screen's ad layout: the app's {@link AdProvider}s are asked first, and when
 * none adds a view, {@link FallbackAdManager} puts its networks' layouts in place one after another.
 */
public final class AdManager {
    /**
     * Array order is priority order. Because && short-circuits, a provider's initialize and
     * addAdView are not called once an earlier check returns false.
     */
    private static final AdProvider[] providers = {
            new DisabledAdProviderA(), new DisabledAdProviderB(),
            new DisabledAdProviderC(), new DisabledAdProviderD()};
    private static final FallbackAdManager fallbackAdManager = new FallbackAdManager();

    /** The screen and layout of the last content ad, for {@link #refresh()}. */
    private static WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    private static WeakReference<LinearLayout> lastLayout = new WeakReference<LinearLayout>(null);

    private AdManager() {
    }

    /** Loads a content ad into the screen's layout; a null layout (no ad slot) does nothing. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout == null) {
            return;
        }
        lastActivity = new WeakReference<Activity>(activity);
        lastLayout = new WeakReference<LinearLayout>(contentAdLayout);
        // The rotation is read once per load and passed unchanged to each provider's addAdView.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        for (AdProvider provider : providers) {
            if (provider.isAvailable() && provider.initialize(activity, contentAdLayout)
                    && provider.addAdView(activity, contentAdLayout, rotation)) {
                return;
            }
        }
        // The fallback chain starts over with a placeholder that its first network replaces.
        View placeholder = new View(activity);
        contentAdLayout.addView(placeholder);
        fallbackAdManager.resetFallbackIndex();
        fallbackAdManager.loadNextFallbackNetwork(activity, placeholder);
    }

    /** Loads the last screen's content ad again, in place of the one it shows. */
    public static void refresh() {
        // The fallback restart hook runs on every refresh, even when no screen is left to reload.
        FallbackAdManager.onRestart();
        Activity activity = lastActivity.get();
        LinearLayout layout = lastLayout.get();
        // Nothing is reloaded when either weak reference has been cleared or the activity is
        // finishing. The layout is emptied first, so the new ad does not stack on top of the old
        // views.
        if (activity != null && layout != null && !activity.isFinishing()) {
            layout.removeAllViews();
            loadContentAd(activity, layout);
        }
    }

    /**
     * An interstitial has run its course: a pending reset of the networks' shares is done, so
     * AdMob takes its share of content ads again, and the cut-offs are rebuilt. A second call for
     * the same interstitial finds nothing pending.
     */
    public static void onInterstitialHandled() {
        FallbackAdManager.resetCutOffs();
        FallbackAdManager.initAdPercentages();
    }
}
