/*
 * Posted as a Runnable, it closes dialog 3 and opens dialog 2 on the given Radio131028, showing
 * only the captured item's title and description with every other info field blanked.
 */
package net.mivorio.dev278432.app406510;

final class Radio131028ShowTrackInfoRunnable implements Runnable {
    final Radio131028 radio;
    final AudioItem item;

    Radio131028ShowTrackInfoRunnable(Radio131028 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track info, with only title and description filled.
        this.radio.removeDialog(3);
        this.radio.syncPlaybackUi();
        this.radio.clearTrackInfoDisplayAfterAdelay();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // All six fields are assigned before prepareTrackInfoDialog runs, and dialog 2 is shown
        // last.
        this.radio.prepareTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
