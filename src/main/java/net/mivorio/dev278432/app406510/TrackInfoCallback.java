package net.mivorio.dev278432.app406510;

/**
 * Receives the tags an AssetInfoTask or RemoteInfoTask read; null when the file could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
