/*
 * The binder holds the service only weakly. A client calls serviceReference.get(), which returns
 * null once the service has been collected, so each use must check for null.
 */
package com.mivorio.dev27966.app206587;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a service bound from its own process: clients reach the service through it. */
public class LocalBinder<T> extends Binder {
    /** Weak, so a client that keeps the binder does not keep a destroyed service alive. */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
