/*
 * Replaces dialog 3 with dialog 2 and fills Radio140769's track info fields from the AudioItem
 * alone. It uses only the item's title and description, and clears artist, album, year and
 * shoutcast. The fields are assigned after resetTrackInfo and prepareTrackInfoDialog run.
 */
package net.mivorio.dev278432.app406510;

final class Radio140769TrackInfoFallbackRunnable implements Runnable {

    final Radio140769 radio;
    final AudioItem item;

    Radio140769TrackInfoFallbackRunnable(Radio140769 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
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
