/*
 * AsyncTask that deletes the given paths on a worker thread and reports one combined result to an
 * optional callback on the main thread.
 */
package com.midanor.ce;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its Callback on the main thread whether every
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Receives the result of the deletion. */
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback just discards the result.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
