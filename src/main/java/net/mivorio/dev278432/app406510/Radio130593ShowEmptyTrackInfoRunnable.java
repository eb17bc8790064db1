package net.mivorio.dev278432.app406510;

/**
 * Shows the same dialog as a null trackInfo in Radio130593TrackInfoLoadedCallback, but resetTrackInfoStatus
 * runs before the fields are filled.
 */
final class Radio130593ShowEmptyTrackInfoRunnable implements Runnable {
    final Radio130593 radio;
    final AudioItem item;

    Radio130593ShowEmptyTrackInfoRunnable(Radio130593 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.resetTrackInfoStatus();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
