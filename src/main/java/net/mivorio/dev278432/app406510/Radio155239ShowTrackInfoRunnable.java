/*
 * Removes dialog 3 from Radio155239 and shows dialog 2 for an item without looked-up details.
 * Artist, album, year and shoutcast are set to empty strings, while title and description come
 * from the item.
 */
package net.mivorio.dev278432.app406510;

final class Radio155239ShowTrackInfoRunnable implements Runnable {
    final Radio155239 radio;
    final AudioItem item;

    Radio155239ShowTrackInfoRunnable(Radio155239 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // The dialog is prepared right after clearTrackInfo, before the item's fields are written.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
