/*
 * Reads colours and resource ids from a context's theme and derives the colours of toolbar
 * controls from them. resolveColor and resolveResourceId query the current theme. getStyledTheme
 * wraps a context with a style, which lets resolveStyleColor read that style's primary text
 * colour. getTintColor, getActiveColor and getInactiveColor do plain arithmetic on ARGB ints.
 */
package com.mivorio.dev27966.app206587;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and styles read from the theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme names. */
    public static int resolveColor(Context context, int attr) {
        // The TypedArray is recycled right after the read, as the platform requires; a missing
        // attribute, or one that is not a colour, yields black.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The resource (a style, say) an attribute of the theme names; 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to the final resource; an
        // attribute the theme lacks returns false, which gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with a style laid over its theme. */
    public static Context getStyledTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The foreground colour dimmed by the theme's disabled alpha. */
    public static int getTintColor(Context themed, int foregroundColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and scales only the alpha: 0xFF202020 with disabledAlpha 0.5 gives
        // round(255 × 0.5) = 128, so 0x80202020. A theme without the attribute uses 0.5.
        return (foregroundColor & 0x00FFFFFF) | (Math.round(Color.alpha(foregroundColor) * alpha) << 24);
    }

    /** The primary text colour of a style laid over the theme. */
    public static int resolveStyleColor(Context context, int themeRes) {
        return getForegroundColor(getStyledTheme(context, themeRes));
    }

    /** A colour made fully opaque, for controls that are on. */
    public static int getActiveColor(int color) {
        // Only the alpha byte changes: 0x80112233 becomes 0xFF112233.
        return color | 0xFF000000;
    }

    /** Half way between the toolbar's black or white and the active colour, for controls that are off. */
    public static int getInactiveColor(int bwColor, int activeColor) {
        // Each channel is averaged with integer division, and the alpha of both inputs is ignored:
        // white (255,255,255) and (0,100,200) give opaque (127,177,227).
        return Color.argb(0xFF, (Color.red(bwColor) + Color.red(activeColor)) / 2,
                (Color.green(bwColor) + Color.green(activeColor)) / 2,
                (Color.blue(bwColor) + Color.blue(activeColor)) / 2);
    }
}
