/*
 * Runs in the foreground and serializes the AudioCacheMap that AudioCacheService holds under
 * FILENAME into that private file. It then broadcasts SAVED, or ERROR on an IOException. write is
 * also used by AudioCacheUpdater.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that file in the app's
 * files and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
        String action = "net.mivorio.dev278432.app406510.AudioCacheSaver.broadcast.SAVED";
        try {
            write(this, fileName, AudioCacheService.getCache(fileName));
        } catch (IOException e) {
            action = "net.mivorio.dev278432.app406510.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only FILENAME is copied back, not every request extra.
        reply.putExtra("net.mivorio.dev278432.app406510.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Only the items map is written, so the map's listeners are never saved. MODE_PRIVATE replaces
     * any earlier file of that name.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE));
        try {
            out.writeObject(map.items);
        } finally {
            // Closing in finally flushes the stream and frees the file even when writeObject
            // throws.
            out.close();
        }
    }
}
