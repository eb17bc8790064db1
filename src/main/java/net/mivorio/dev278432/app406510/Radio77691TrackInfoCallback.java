/*
 * Handles a track-info lookup result for one AudioItem on Radio77691. Dialog 3 is removed and
 * cancelTrackInfoLoad runs, then the fields are filled and refreshTrackInfoViews runs, and dialog
 * 2 is shown after prepareTrackInfoDialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio77691TrackInfoCallback implements TrackInfoCallback {

    final Radio77691 radio;
    final AudioItem item;

    Radio77691TrackInfoCallback(Radio77691 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.cancelTrackInfoLoad();
        radio.trackInfoTitle = item.title;
        // With no result the tag fields are set to empty strings rather than kept from an earlier
        // track.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
