/*
 * Fills the activity's track-info fields when track info arrives for an item, then redraws the
 * views, refreshes the controls and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio87726TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    final Radio87726 radio;

    Radio87726TrackInfoLoadedCallback(Radio87726 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.dismissDialogs();
        // The title and description always come from the item; only artist, album and year come
        // from the callback's result.
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum  = "";
            this.radio.trackInfoYear   = "";
        }
        // The shoutcast field is always cleared on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.refreshControls();

        // Show the information in a dialog
        this.radio.showDialog(2);
    }
}
