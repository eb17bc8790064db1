/*
 * Fills the activity's track-info fields from a TrackInfo result plus the item's title and
 * description, then shows dialog 2. A null result blanks artist, album and year, and the Shoutcast
 * field is blanked in both cases. resetTrackInfoStatus runs after the fields are set and
 * refreshed, just before the dialog opens.
 */
package net.mivorio.dev278432.app406510;

final class Radio130593TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio130593 radio;
    final AudioItem item;

    Radio130593TrackInfoLoadedCallback(Radio130593 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoStatus();
        radio.showDialog(2);
    }
}
