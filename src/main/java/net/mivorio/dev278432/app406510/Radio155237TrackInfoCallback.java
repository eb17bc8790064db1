/*
 * Takes a TrackInfo result for Radio155237, stores its artist, album and year with the held item's
 * title and description, then shows DIALOG_TRACK_INFO. The steps run in a fixed order:
 * DIALOG_TRACK_INFO_WAIT is removed, resetTrackInfo clears the state, the fields are assigned, the
 * scroll is reset, showingTrackInfo is set and saveListState is called.
 */
package net.mivorio.dev278432.app406510;

final class Radio155237TrackInfoCallback implements TrackInfoCallback {

    final Radio155237 radio;
    final AudioItem item;

    Radio155237TrackInfoCallback(Radio155237 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(Radio155237.DIALOG_TRACK_INFO_WAIT);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // When info is null, artist, album and year become empty strings instead of being read
        // from it.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
    	this.radio.showingTrackInfo = true;
    	// saveListState runs after showingTrackInfo is already true and just before the dialog
    	// opens.
    	this.radio.saveListState();
        this.radio.showDialog(Radio155237.DIALOG_TRACK_INFO);
    }
}
