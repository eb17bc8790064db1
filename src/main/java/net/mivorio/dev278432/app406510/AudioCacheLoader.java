/*
 * Reads a cache file from the app's private files into a fresh AudioCacheMap and registers it with
 * AudioCacheService. It then replies by local broadcast: LOADED, FILE_NOT_FOUND, or ERROR when
 * reading or deserializing fails.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads a cache file (FILENAME, in the app's files) into an AudioCacheMap, registers it with
 * AudioCacheService.putCache and replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
        String action = "net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.LOADED";
        // A missing file gives FILE_NOT_FOUND without opening anything or changing the registered
        // maps.
        if (!getFileStreamPath(fileName).exists()) {
            action = "net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // putCache runs only after a complete read, so a failed read registers no map.
                AudioCacheService.putCache(fileName, read(this, fileName));
            } catch (IOException | ClassNotFoundException e) {
                action = "net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries all of the request's extras, so receivers can tell which file and
        // request it answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        // The map starts with the default capacity and no delete listener; callers attach
        // listeners after loading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            // The file holds the serialized items map exactly as AudioCacheSaver.write stores it.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } finally {
            // Closing in finally frees the file even when readObject throws.
            in.close();
        }
        return map;
    }
}
