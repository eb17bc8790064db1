/*
 * Runnable that fills the radio's track info fields from an AudioItem alone: title and description
 * come from the item, while artist, album, year and shoutcast are set to empty strings. It then
 * marks track info as showing and calls showDialog(2), after first removing dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio86602ShowTrackInfoRunnable implements Runnable {
    final Radio86602 radio;
    final AudioItem item;

    Radio86602ShowTrackInfoRunnable(Radio86602 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();
        radio.refreshTrackInfoView();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.loadTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
