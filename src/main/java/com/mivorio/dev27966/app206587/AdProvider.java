package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad source that {@link AdManager} asks first for a screen's content ad, before the fallback
 * networks.
 */
public abstract class AdProvider {
    /** True when the provider can serve ads at all. */
    protected abstract boolean isAvailable();

    /** Prepares the provider for the activity and its ad layout; true when it is ready. */
    protected abstract boolean initialize(Activity activity, View view);

    /** The height the provider's ad takes, in pixels. */
    protected abstract int getAdHeight();

    /** Adds the provider's ad view to viewGroup; true when a view was added. */
    public abstract boolean addAdView(Activity activity, ViewGroup viewGroup, int rotation);
}
