/*
 * Applies a track info lookup result for a captured item. It removes dialog 3, clears the old
 * info, sets title and description from the item and artist, album and year from the result,
 * updates the fields and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio188170TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio188170 radio;

    Radio188170TrackInfoCallback(final Radio188170 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // For a null result the three looked-up fields become empty strings rather than keeping
        // stale values.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        // The dialog is prepared only after every field and showingTrackInfo are set.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
