package net.mivorio.dev278432.app406510;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Travels in intents and bundles as a Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track's uri points at. A station's track types array names it with the words
     * "live" (a live stream URL), "asset" (a file under the app's assets) and "remote" (an audio
     * file URL that can be downloaded).
     */
    public enum TrackType {
        LIVE, ASSET, REMOTE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder compared against when nothing of this playlist is playing. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a network address (a live stream or a remote file), worth showing or sharing. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** A remote audio file, which the audio cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
