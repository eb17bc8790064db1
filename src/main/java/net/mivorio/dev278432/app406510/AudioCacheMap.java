package net.mivorio.dev278432.app406510;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the track's URI. AudioCacheLoader and AudioCacheSaver
 * read and write it; the cached files themselves lie in one directory on external storage.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    final Map<String, CacheItem> items;
    public DeleteListener deleteListener;
    public CacheSession.StatusListener statusListener;

    public AudioCacheMap(int initialCapacity, DeleteListener deleteListener) {
        items = Collections.synchronizedMap(new HashMap<String, CacheItem>(initialCapacity));
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /** The path of a tracked URI's file, or of a file name in the cache directory. */
    public String getCachedPath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    /** The same path for a URI every time (SetRingtoneService finds cached files by it). */
    public String createCachedPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public String getTempPath(String key) {
        return createCachedPath(key) + ".tmp";
    }

    public void setCachedPath(String key, String path) {
        track(key).fileName = new File(path).getName();
    }

    public void setCached(String key, boolean cached) {
        track(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState newState) {
        setProgress(key, progress);
        setStatus(key, newState);
    }

    public void setStatus(String key, CacheItem.CacheState newState) {
        CacheItem item = track(key);
        if (item.state != newState) {
            item.state = newState;
            if (statusListener != null) statusListener.onStatusChanged(key, newState);
        }
    }

    /** Takes over the other map's entries; they win over entries of the same URI. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem track(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            return item;
        }
    }
}
