package net.mivorio.dev278432.app406510;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    Radio77427 outer;
    AudioItem item;

    TrackInfoLoadedCallback(Radio77427 radio77427, AudioItem item) {
        this.outer = radio77427;
        this.item = item;
    }

    /**
     * Runs after the lookup finishes, whether or not it returned info.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio77427.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio77427.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio77427.access$5500(outer);
        // The fields are set before showDialog so the dialog shows this item's values.
        outer.showDialog(2);
    }
}
