package com.mivorio.dev27966.app206587;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener that logs the app launch event.
 */
final class AppLaunchListener implements com.flurry.android.b {
    /** Sets the package name parameter and logs the app launch. */
    @Override
    public final void a() {
        // package_name is passed twice: once in this two-string call, and again in the event map
        // below.
        a.a("package_name", "com.mivorio.dev27966.app206587");
        Map<String, String> map = new HashMap<String, String>();
        map.put("package_name", "com.mivorio.dev27966.app206587");
        a.a("app_launch", map);
    }
}
