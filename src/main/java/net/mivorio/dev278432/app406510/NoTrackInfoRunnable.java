/*
 * Builds the track-info display for an item with no fetched details: it closes dialog 3, clears
 * the prior state, takes the title and description from the item, blanks artist, album, year and
 * shoutcast, then refreshes the views and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

/**
 * Fills dialog 2 from the item alone. Unlike Radio91513TrackInfoLoadedCallback,
 * prepareTrackInfoDialog runs before the fields are set.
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
        radio.resetTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
