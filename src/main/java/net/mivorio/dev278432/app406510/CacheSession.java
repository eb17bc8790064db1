/*
 * Declares the requests a screen makes of the audio cache, each addressed by the track's uri
 * (fromUri) except getCacheDirectory and the two that take a cache file name. An entry's progress,
 * status and kept flag can be set separately or together, downloads are started, cancelled or
 * deleted, and paths and the CacheItem for a uri are read back.
 */
package net.mivorio.dev278432.app406510;

import android.app.PendingIntent;

/**
 * What a screen can ask of the audio cache (AudioCacheService).
 */
public interface CacheSession {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState newState);
    }

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheState newState);

    void setItemStatus(String fromUri, CacheItem.CacheState newState);

    void setItemFlag(String fromUri, boolean on);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadDefault(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    String getCacheDirectory();

    boolean isTracked(String fromUri);

    boolean isInCache(String fromUri);

    String getCachedPath(String fromUri);

    String getTempPath(String fromUri);

    void loadFileIfAvailable(String fileName);

    void switchCurrentFile(String cacheFileName);
}
