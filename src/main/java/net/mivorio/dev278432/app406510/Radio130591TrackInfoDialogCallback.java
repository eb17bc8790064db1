/*
 * Callback that closes dialog 3 and clears the pending track when track info arrives. It copies
 * the title and description from the item and artist, album and year from the info, then updates
 * and refreshes the views and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio130591TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio130591 radio;
    final AudioItem item;

    Radio130591TrackInfoDialogCallback(Radio130591 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearPendingTrack();
        radio.trackTitle = item.title;
        // A null info sets artist, album and year to empty strings, not null.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackView();
        radio.showDialog(2);
    }
}
