/*
 * Handles a finished track info lookup. It fills the Radio210762 track fields from the item and
 * the TrackInfo result, refreshes them with updateTrackInfoFields, and then shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio210762TrackInfoCallback implements TrackInfoCallback {
    final Radio210762 radio;
    final AudioItem item;

    Radio210762TrackInfoCallback(Radio210762 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year become empty strings rather than being read
        // from it.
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
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        // Runs only after the flag is set, which is the reverse of the order in
        // Radio210762ShowTrackInfoRunnable.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
