/*
 * Runnable that fills Radio241262's track-info fields from an AudioItem alone, copying title and
 * description and blanking the rest, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio241262ShowTrackInfoRunnable implements Runnable {
    final Radio241262 radio;
    final AudioItem item;

    Radio241262ShowTrackInfoRunnable(Radio241262 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.handleTrackInfoIntent();
        // Called here before the fields are filled, while the callback variant calls it
        // afterwards.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The layout is refreshed only after every field is set, and the flag is set before the
        // dialog is shown.
        radio.updateTrackInfoLayout();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
