package com.belvidex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only, to be written for real (issue: ringtone)
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
