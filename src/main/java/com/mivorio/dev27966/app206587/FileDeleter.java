/*
 * Runs on an AsyncTask worker and hands one overall result to the callback in onPostExecute.
 */
package com.mivorio.dev27966.app206587;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its callback on the main thread whether all are gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file counts as gone if it was deleted or no longer exists. One failure makes the
            // result false, but the loop goes on with the other paths; no paths gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
