package com.belvidex.songs.lasthits;

import android.os.AsyncTask;

// SKELETON: signatures only, to be written for real (issue: cache)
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
        return false;
    }
}
