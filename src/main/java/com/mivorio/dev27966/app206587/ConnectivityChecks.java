/*
 * Holds one static Context for the whole process. Both checks ask the system's ConnectivityManager
 * through it about the active network; they read nothing else and keep no state between calls.
 */
package com.mivorio.dev27966.app206587;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks the cache and the screens make. They take no Context: the services that use
 * them hand in theirs with {@link #setContext} when they are created; until then both answer false.
 */
public final class ConnectivityChecks {
    private static Context context;

    private ConnectivityChecks() {
    }

    static void setContext(Context c) {
        // The application context is kept, so the static field does not hold on to the service
        // that set it.
        context = c.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return (context == null) ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager cm = manager();
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Queued downloads may start: a network is connected and it is not metered. */
    public static boolean isDownloadAllowed() {
        // manager() cannot be null here, because isAvailable() is true only when a context is set.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
