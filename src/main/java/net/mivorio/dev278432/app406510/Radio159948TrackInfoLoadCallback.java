/*
 * Callback for a track info lookup on one item: the result's artist, album and year join the
 * item's own title and description in the screen's fields before the info dialog opens.
 */
package net.mivorio.dev278432.app406510;

/**
 * Fills the radio screen's track info fields from the result, then removes dialog 3 and shows
 * dialog 2.
 */
final class Radio159948TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio159948 radio;
    final AudioItem item;

    Radio159948TrackInfoLoadCallback(final Radio159948 radioParam, final AudioItem itemParam) {
        radio = radioParam;
        item = itemParam;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with these fields blanked so nothing from an
            // earlier track remains.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // No stream text comes through this path, so the shoutcast field is always blanked.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.trackInfoShowing = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
