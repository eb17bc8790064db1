package net.mivorio.dev278432.app406510;

final class Radio188165TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Radio188165 radio;

    /**
     * A null trackInfo leaves artist, year and album empty, so only the title and URL are filled.
     * showingTrackInfo is set before the views refresh and dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackState();
        radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.uri;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.refreshViews();
        radio.showDialog(2);
    }

    Radio188165TrackInfoCallback(final Radio188165 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
