/*
 * Handles a TrackInfo lookup result for one AudioItem on Radio78293. It closes dialog 3, fills the
 * trackInfo fields from the item and the result, and applies them. It then sets showingTrackInfo,
 * prepares the dialog and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio78293TrackInfoCallback implements TrackInfoCallback {
    final Radio78293 radio;
    final AudioItem item;

    Radio78293TrackInfoCallback(Radio78293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown further down.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year are blanked so an earlier
        // track's values are not shown.
        if (trackinfo != null) {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared, because this path never has a value for it.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
