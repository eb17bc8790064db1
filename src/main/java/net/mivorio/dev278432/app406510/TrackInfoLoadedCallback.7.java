package net.mivorio.dev278432.app406510;

/**
 * Fills the track-info fields for one item and replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio77689 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio77689 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(3);
        Radio77689.resetTrackInfoState(this.radio);
        this.radio.trackTitle = this.item.title;
        // When there is no result, artist, album and year are set to empty strings so the dialog
        // never shows another track's values.
        if(result != null) {
            this.radio.trackArtist = result.artist;
            this.radio.trackAlbum = result.album;
            this.radio.trackYear = result.year;
        }
        else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }

        // The Shoutcast field is always cleared for items shown through this callback.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio77689.refreshTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        Radio77689.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
