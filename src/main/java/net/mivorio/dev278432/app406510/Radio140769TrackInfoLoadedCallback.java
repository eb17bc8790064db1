/*
 * Handles a finished track info load for one item: it closes dialog 3, copies the item's title and
 * description plus the result's artist, album and year into the activity, and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio140769TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio140769 radio;
    final AudioItem item;

    Radio140769TrackInfoLoadedCallback(Radio140769 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fields are filled and the views updated before showDialog, so the dialog opens with
        // this item's data.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year instead of keeping those of an earlier
        // track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio. trackInfoArtist = "";
            radio. trackInfoAlbum = "";
            radio. trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scrolling restarts at the top for the new item.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
