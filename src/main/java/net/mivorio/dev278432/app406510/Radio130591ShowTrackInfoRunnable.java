/*
 * Runnable that closes dialog 3 and clears the pending track. It then fills the track fields on
 * radio from the item's title and description and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio130591ShowTrackInfoRunnable implements Runnable {
    final Radio130591 radio;
    final AudioItem item;

    Radio130591ShowTrackInfoRunnable(Radio130591 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearPendingTrack();
        // refreshTrackView runs here before the fields are set, the reverse of
        // Radio130591TrackInfoDialogCallback.
        radio.refreshTrackView();
        radio.trackTitle = item.title;
        // Only the title and description come from the item. Artist, album, year and shoutcast are
        // reset to empty strings, so values from an earlier track are not left in place.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
