/*
 * Fills the radio's track-info fields from the audio item alone: the title and description are set
 * and the artist, album, year and shoutcast fields are blanked. It then converts track-info
 * exceptions, marks track info as showing, and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio77776ShowTrackInfoRunnable implements Runnable {
    final Radio77776 radio;
    final AudioItem item;

    Radio77776ShowTrackInfoRunnable(final Radio77776 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the loading track-info state dismissed before the dialog is
        // prepared and the new one shown.
        radio.removeDialog(3);
        radio.dismissLoadingTrackInfo();
        radio.preparingForDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.convertTrackInfoException();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
