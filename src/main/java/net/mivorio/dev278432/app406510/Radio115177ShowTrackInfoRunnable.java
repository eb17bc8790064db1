/*
 * Runs on the handler to show dialog 2 for one item from its own title and description, after
 * dialog 3 is removed and earlier track info is cleared.
 */
package net.mivorio.dev278432.app406510;

final class Radio115177ShowTrackInfoRunnable implements Runnable {
    private final Radio115177 radio;

    private final AudioItem item;

    Radio115177ShowTrackInfoRunnable(Radio115177 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.dismissTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        // Set to empty strings rather than left alone, so no values from an earlier track are
        // shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
