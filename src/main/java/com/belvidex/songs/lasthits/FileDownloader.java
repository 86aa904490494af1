package com.belvidex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only, to be written for real (issue: cache)
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
