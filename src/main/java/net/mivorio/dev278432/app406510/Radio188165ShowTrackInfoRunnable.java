/*
 * Shows dialog 2 for one item with no lookup data, filling the track info fields from the item
 * alone after removing dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio188165ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Radio188165 radio;

    Radio188165ShowTrackInfoRunnable(final Radio188165 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackState();
        // Runs before the fields below are set, whereas the lookup callback calls it after them.
        radio.refreshViews();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.uri;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
