/*
 * Moves a TrackInfo result into the Radio91519 track-info fields and shows dialog 2. A null result
 * leaves artist, album and year empty, while the title and description always come from the item.
 * Dialog 3 and both pending runnables are cleared first, and prepareTrackInfoDialog runs only
 * after every field is set, before showDialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio91519TrackInfoCallback implements TrackInfoCallback {

    final Radio91519 radio;
    final AudioItem item;

    Radio91519TrackInfoCallback(final Radio91519 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.cancelShowTrackInfoWaitRunnable();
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
        radio.cancelRefreshTrackInfoRunnable();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
