/*
 * Opens dialog 2 for an AudioItem with no tag lookup. cancelTrackInfoLoad and
 * prepareTrackInfoDialog run first, then the item's title and description are copied and the other
 * four fields are emptied.
 */
package net.mivorio.dev278432.app406510;

final class Radio77691ShowTrackInfoRunnable implements Runnable {

    final Radio77691 radio;
    final AudioItem item;

    Radio77691ShowTrackInfoRunnable(Radio77691 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoLoad();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only once every field has been written.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
