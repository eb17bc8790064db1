/*
 * Runnable that fills the track-info fields from the AudioItem alone, taking its title and
 * description and blanking artist, album, year and shoutcast, then shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio159948TrackInfoFallbackRunnable implements Runnable {
    final Radio159948 radio;
    final AudioItem item;

    Radio159948TrackInfoFallbackRunnable(final Radio159948 radioParam, final AudioItem itemParam) {
        radio = radioParam;
        item = itemParam;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the old info cleared before any field is set.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        // The showing flag is set before showDialog runs.
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
