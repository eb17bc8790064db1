/*
 * Each request runs on the IntentService worker, one at a time. Each request ends with exactly one
 * local broadcast: RINGTONE_SET when the copy, the media-store insert and the default change all
 * succeed, or ERROR when any step throws IOException or SecurityException. open picks the source
 * stream, and onHandleIntent closes it and the output stream.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track (AUDIO_ITEM) the default sound of RINGTONE_TYPE, a RingtoneManager type: copies its
 * audio (an asset under AUDIO_FOLDER, or the cached or remote file of its uri) to the shared
 * Ringtones, Notifications or Alarms folder, adds the copy to the media store, sets it with
 * RingtoneManager and replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER");
        // A missing RINGTONE_TYPE defaults to TYPE_RINGTONE, and any type other than notification
        // or alarm writes to the Ringtones folder.
        int type = intent.getIntExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is not checked; if the folder is missing, FileOutputStream
            // throws FileNotFoundException, an IOException, and ERROR is sent.
            dir.mkdirs();
            // The copy is named after the last path segment of the item's uri, so a uri ending in
            // songs/bell.mp3 gives bell.mp3. An existing file with that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            InputStream in = open(item, folder);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1. The nested finally blocks
                    // close the output and then the input, even when a read or write throws.
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The flag that matches type is true and the other two are false; IS_MUSIC is always
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert result is turned into an IOException, so it takes the ERROR path
            // instead of being set as the default.
            if (entry == null) throw new IOException("Not added to the media store: " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
        } catch (IOException | SecurityException e) {
            action = "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR";
        }
        // Receivers learn the outcome only from the action; the reply carries no extras.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Asset items are read from the app's assets, under folder when folder is non-empty: folder
     * "tones" and uri "a.mp3" give "tones/a.mp3". Other items use the cached file at
     * createCachedPath if it exists, and otherwise the input stream of a network connection to
     * item.uri.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        File cached = new File(AudioCacheMap.EMPTY.createCachedPath(item.uri));
        return cached.exists() ? new FileInputStream(cached)
                : NetworkDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }
}
