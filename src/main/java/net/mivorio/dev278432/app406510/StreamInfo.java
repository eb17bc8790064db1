package net.mivorio.dev278432.app406510;

/**
 * The status a Shoutcast server gives for its stream on its /7.html page. status is non-zero while
 * the stream is online.
 */
public class StreamInfo {
    private static final StreamInfo UNKNOWN = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status known"; compare by reference. */
    public static StreamInfo unknown() {
        return UNKNOWN;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
