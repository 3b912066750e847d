/*
 * Gives both background fetches one cancellable type; AsyncTask's own cancel(boolean) fulfils it.
 */
package com.mivorio.dev27966.app206587;

/** A task that runs in the background and can be cancelled, such as a track-info fetch. */
public interface BackgroundTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
