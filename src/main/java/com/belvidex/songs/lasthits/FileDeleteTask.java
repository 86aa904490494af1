/*
 * Deletes one file on a background thread and hands File.delete's result to the callback on the
 * main thread.
 */
package com.belvidex.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface CompletionCallback {
        void onComplete(boolean result);
    }

    private final CompletionCallback callback;

    public FileDeleteTask(CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. False means the file was not deleted, which includes the
        // case where it did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
