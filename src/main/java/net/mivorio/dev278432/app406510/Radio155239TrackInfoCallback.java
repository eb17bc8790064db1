package net.mivorio.dev278432.app406510;

/**
 * Callback that receives a TrackInfo object, stores its details for the
 * track info dialog, then shows it.
 */
final class Radio155239TrackInfoCallback implements TrackInfoCallback {
    final Radio155239 radio;
    final AudioItem item;

    Radio155239TrackInfoCallback(Radio155239 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog is removed and the lookup cleared before the fields are filled.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, these fields are reset to empty strings so that a previous
            // track's details are not shown again.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before showDialog(2).
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
