/*
 * Stand-in for the analytics SDK (its obfuscated entry class). Nothing is sent anywhere: a session
 * is started in memory, and the events logged in it are kept in a list that a reader can inspect.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {
    private static boolean started;
    private static final Map<String, String> sessionParams = new HashMap<String, String>();
    private static final List<String> events = new ArrayList<String>();

    private a() {
    }

    /** Starts the session and tells the listener. */
    public static synchronized void a(Context context, b listener) {
        started = true;
        if (listener != null) {
            listener.a();
        }
    }

    /** True while a session runs. */
    public static synchronized boolean a() {
        return started;
    }

    /** Ends the session. */
    public static synchronized void b() {
        started = false;
        sessionParams.clear();
    }

    /** Sets a parameter of the session. */
    public static synchronized void a(String key, String value) {
        sessionParams.put(key, value);
    }

    /** Logs an event with its parameters, as "name {params}". */
    public static synchronized void a(String event, Map<String, String> params) {
        events.add(event + " " + new java.util.TreeMap<String, String>(params));
    }

    /** The events logged so far, oldest first. */
    public static synchronized List<String> c() {
        return Collections.unmodifiableList(new ArrayList<String>(events));
    }
}
