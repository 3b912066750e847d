package com.mivorio.dev27966.app206587;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/** Starts an animation on a view, unless the view is gone or no longer referenced. */
final class AnimationStarter implements Runnable {
    private final Animation animation;

    /**
     * Weak reference, so a queued starter does not keep the view alive.
     */
    private final WeakReference<View> viewRef;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        // Skips silently if the view was collected, the animation is null, or the view is GONE.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
