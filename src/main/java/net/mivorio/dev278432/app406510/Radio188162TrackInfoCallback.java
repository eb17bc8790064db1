/*
 * Takes a track info lookup result for a captured item and shows it. It removes the
 * getting-track-info dialog and clears the pending state. It then copies title and description
 * from the item and artist, album and year from the result, refreshes the display and opens the
 * shoutcast dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio188162TrackInfoCallback  implements TrackInfoCallback {
    private final AudioItem item;
    private final Radio188162 radio;

    Radio188162TrackInfoCallback(final Radio188162 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(Radio188162.DIALOG_GETTING_TRACKINFO);
        this.radio.clearPendingState();
        this.radio.trackInfoTitle = this.item.title;
        // With a null result, the three looked-up fields become empty strings instead of keeping
        // an earlier track's values.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        // The refresh runs only after every field and showingTrackInfo are set, so it sees the new
        // values.
        this.radio.refreshDisplay();
        this.radio.showDialog(Radio188162.DIALOG_TRACKINFO_SHOUTCAST);
    }
}
