package net.mivorio.dev278432.app406510;

import java.io.Serializable;

/**
 * One entry of the audio cache: the cached file of a track, whether it is kept, and its state.
 */
public class CacheItem implements Serializable {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The name of the cached file in the cache directory. */
    public String fileName = "";
    /** True while the cached file is kept. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The saved position, in milliseconds. */
    public int progress;

    /** The item of a track the cache does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
