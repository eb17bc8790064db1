/*
 * Handles the result of a track info lookup for one audio item. It copies the item's title and
 * description and the looked-up artist, album and year into the outer Radio77427 fields, then
 * resets scrolling and prepares and shows a dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio77427TrackInfoLoadedCallback implements TrackInfoCallback {

    Radio77427 outer;
    AudioItem item;

    Radio77427TrackInfoLoadedCallback(Radio77427 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result blanks the three fields, so values from an earlier track never carry over.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackScrollReset();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
