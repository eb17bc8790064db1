/*
 * Applies a track-info result for one audio item to the radio screen: it removes dialog 3, fills
 * the radio's trackInfo fields from the item and the result, rebuilds the track view and shows
 * dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio77690TrackInfoCallback implements TrackInfoCallback {
    final Radio77690 radio;
    final AudioItem item;

    Radio77690TrackInfoCallback(Radio77690 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.updateFavoriteIcon();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown with this one.
        if (null != trackInfo) {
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
        this.radio.resetTrackViewCounts();
        this.radio.showingTrackInfo = true;
        this.radio.setupTrackView();
        this.radio.showDialog(2);
    }
}
