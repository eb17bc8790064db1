package net.mivorio.dev278432.app406510;

/**
 * Fills dialog 2 from the item alone. Unlike TrackInfoLoadedCallback, prepareTrackInfoDialog runs
 * before the fields are set.
 */
final class NoTrackInfoRunnable implements Runnable {
    final Radio91513 radio;
    final AudioItem item;
    
    NoTrackInfoRunnable(Radio91513 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio91513.resetTrackInfoState(radio);
        Radio91513.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio91513.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
