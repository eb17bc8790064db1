/*
 * Fills the Radio91519 track-info fields from the item's title and description, sets the remaining
 * fields to empty strings, cancels both pending runnables and shows dialog 2. Unlike
 * Radio91519TrackInfoCallback, it calls prepareTrackInfoDialog before the fields are set.
 */
package net.mivorio.dev278432.app406510;

final class Radio91519RefreshRunnable implements Runnable {

    final Radio91519 radio;
    final AudioItem item;

    Radio91519RefreshRunnable(final Radio91519 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelShowTrackInfoWaitRunnable();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.cancelRefreshTrackInfoRunnable();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
