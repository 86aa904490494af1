/*
 * Handles each intent on the IntentService worker thread: reads the song, its asset folder and the
 * sound type (ringtone by default) from extras, copies the song into the public folder for that
 * type, inserts it into the media store and sets the returned URI as the system default for that
 * type. The broadcast starts as ERROR and becomes RINGTONE_SET only when the insert gave a URI and
 * setting it did not throw; it is sent through LocalBroadcastManager in every case.
 */
package com.belvidex.songs.lasthits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a song the default ringtone, notification sound or alarm: copies it to shared storage,
 * registers it with the media store, sets it, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.belvidex.songs.lasthits.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.belvidex.songs.lasthits.SetRingtoneService.AUDIO_FOLDER");
        int ringtoneType = intent.getIntExtra("com.belvidex.songs.lasthits.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent("com.belvidex.songs.lasthits.SetRingtoneService.ERROR");
        try {
            File file = copyToSharedStorage(item, folder, ringtoneType);
            Uri ringtoneUri = register(file, item, ringtoneType);
            if (ringtoneUri != null) {
                // Writing the system default needs the write-settings permission; without it a
                // SecurityException is thrown, caught below as a RuntimeException, so ERROR is
                // sent.
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
                broadcast.setAction("com.belvidex.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Receivers must list CATEGORY_DEFAULT in their filters, because IntentFilter.match
        // requires each category of the intent to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    //Copies the song (an asset of the playlist's folder, or a URL) to the shared folder of its sound type
    private File copyToSharedStorage(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directoryType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // mkdirs returns false when the folder already exists, so its result is not checked; a
        // folder that is still missing makes the FileOutputStream below throw an IOException.
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        directory.mkdirs();
        // The file is named by the URI's last path segment, so "songs/hit.mp3" gives hit.mp3, and
        // two songs with the same last segment overwrite each other.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // A null or empty folder means the uri is already the asset path; otherwise folder "pop"
        // and uri "hit.mp3" give "pop/hit.mp3".
        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isRemote() ? new URL(item.uri).openStream() : getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    //Adds the copied song to the media store as a sound of that type
    private Uri register(File file, AudioItem item, int ringtoneType) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // Exactly one of these three flags is true for the three known types; any other type
        // leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
