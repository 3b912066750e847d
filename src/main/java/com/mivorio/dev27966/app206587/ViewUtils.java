/*
 * Static view helpers: replaceWithLayout swaps a view for a freshly inflated layout at the same
 * position in its parent, ScreenUtils judges whether the display is short, and AdSizeType holds
 * three integer size constants.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
    /**
     * Returns the new view, or null when currentLayout is null, no inflater is available, or the
     * view has no parent; the old view is removed only after all three checks pass.
     */
    public static View replaceWithLayout(View currentLayout, int newLayoutId) {
        if (currentLayout != null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) currentLayout.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                ViewGroup parent = (ViewGroup) currentLayout.getParent();

                if (parent != null) {
                    final boolean ATTACH_TO_PARENT = false;
                    int index = parent.indexOfChild(currentLayout);
                    parent.removeView(currentLayout);

                    // Inflating against parent without attaching applies the parent's layout
                    // parameters yet returns the new view itself. Attaching here would append at
                    // the end and return the parent instead, and addView at the saved index keeps
                    // the sibling order.
                    currentLayout = layoutInflater.inflate(newLayoutId, parent, ATTACH_TO_PARENT);
                    parent.addView(currentLayout, index);

                    return currentLayout;
                }
            }
        }

        return null;
    }

    public final static class ScreenUtils {
        /**
         * An Activity reports its window's default display metrics, and other contexts use their
         * resources' metrics. A height of 500 pixels or less counts as small, so a 480-pixel-tall
         * display is small, and a null context gives false.
         */
        public static boolean isSmallScreen(Context context) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            if (context != null) {
                if (context instanceof Activity) {
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                } else {
                    Resources resources = context.getResources();
                    displaymetrics = (resources != null) ? resources.getDisplayMetrics() : new DisplayMetrics();
                }
            }

            return context != null && displaymetrics != null && displaymetrics.heightPixels <= 500;
        }
    }

    public final static class AdSizeType {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;
        private static final int[] valuesArray = new int[]{FIRST, SECOND, THIRD};

        protected AdSizeType() {}

        /**
         * Returns a copy, so callers can't change the shared array.
         */
        public static int[] getValues() {
            return valuesArray.clone();
        }
    }
}
