/*
 * Applies a finished track info lookup for one item. It closes dialog 3 and calls syncPlaybackUi.
 * It drops the pending task and item references, fills the fields from the result or blanks them,
 * prepares the dialog, sets the flag and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio131028TrackInfoCallback implements TrackInfoCallback {
    final Radio131028 radio;
    final AudioItem item;

    Radio131028TrackInfoCallback(Radio131028 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfoIn) {
        this.radio.removeDialog(3);
        this.radio.syncPlaybackUi();
        // Both references are cleared. The item stays reachable through this callback's own field
        // for the steps below.
        this.radio.pendingTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping the previous track's
        // values.
        if (trackInfoIn != null) {
            this.radio.trackInfoArtist = trackInfoIn.artist;
            this.radio.trackInfoAlbum = trackInfoIn.album;
            this.radio.trackInfoYear = trackInfoIn.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.prepareTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        // This call comes after showingTrackInfo is set and before dialog 2 is shown.
        this.radio.clearTrackInfoDisplayAfterAdelay();
        this.radio.showDialog(2);
    }
}
