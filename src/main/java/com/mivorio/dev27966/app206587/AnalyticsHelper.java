package com.mivorio.dev27966.app206587;

import com.flurry.android.a;

import java.util.HashMap;

/** A class that provides helper methods to interact with the analytics provider. */
public final class AnalyticsHelper {
    /** Package name reported with every event. */
    private static final String PACKAGE_NAME_STRING = "com.mivorio.dev27966.app206587";

    /** @return True if the analytics provider is initialized, false if not. */
    public static boolean isEnabled() {
        return a.a();
    }

    /** Ends the logging session. */
    public static void endSession() {
        // Each method here is guarded by a.a(), so none of them acts when it returns false.
        if (a.a()) {
            a.b();
        }
    }

    /**
     * Method for logging a page view of an activity.
     * @param activityType Activity type currently logged.
     */
    public static void logPageView(final String activityType) {
        if (a.a()) {
            // A fresh map per call, so parameters never carry over between events.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("package_name", PACKAGE_NAME_STRING);
            // Null or empty types are left out, so the event then carries only package_name.
            if (activityType != null && !activityType.equals("")) {
                map.put("activity_type", activityType);
            }
            a.a("page_view", map);
        }
    }

    /** Logs a banner ad event. */
    public static void logBannerAd() {
        if (a.a()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("package_name", PACKAGE_NAME_STRING);
            a.a("banner_ad", map);
        }
    }
}
