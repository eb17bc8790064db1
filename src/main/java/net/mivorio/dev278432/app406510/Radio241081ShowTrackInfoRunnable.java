/*
 * Shows dialog 2 for an item with no fetched metadata. The title and description come from the
 * item, and the other track fields are emptied.
 */
package net.mivorio.dev278432.app406510;

final class Radio241081ShowTrackInfoRunnable implements Runnable {
    final Radio241081 radio;
    final AudioItem item;

    Radio241081ShowTrackInfoRunnable(Radio241081 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        // Called before the fields are filled, whereas Radio241081TrackInfoCallback calls
        // saveListScroll after them.
        this.radio.saveListScroll();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateNowPlaying();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
