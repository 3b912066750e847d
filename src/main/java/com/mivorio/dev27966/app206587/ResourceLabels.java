/*
 * Looks up the app's manifest label. labelRes is 0 when the label is a literal string rather than
 * a resource, and getLabel turns that 0, or any id below 1, into "" instead of calling getString.
 */
package com.mivorio.dev27966.app206587;

import android.content.Context;

/** The app's label, used where a text names the app. */
public final class ResourceLabels {
    private ResourceLabels() {
    }

    /** The string resource id of the app's label. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label with that id; "" when the id names none. */
    public static String getLabel(Context context, int id) {
        return id > 0 ? context.getString(id) : "";
    }
}
