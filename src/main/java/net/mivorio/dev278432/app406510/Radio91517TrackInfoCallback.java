/*
 * Fills the Radio91517 track fields for one AudioItem from a finished lookup, then shows dialog 2.
 * Title and description always come from the item, the shoutcast field is always blanked, and
 * dialog 3 is removed before anything else.
 */
package net.mivorio.dev278432.app406510;

final class Radio91517TrackInfoCallback implements TrackInfoCallback {
    final Radio91517 radio;
    final AudioItem item;

    Radio91517TrackInfoCallback(Radio91517 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo md) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so no earlier track's values
        // remain.
        if (md != null) {
            this.radio.trackArtist = md.artist;
            this.radio.trackAlbum = md.album;
            this.radio.trackYear = md.year;
        }
        else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        // The flag is set before dialog 2 is shown.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
