/*
 * Writes a track-info lookup result for one AudioItem into Radio77779's trackInfo fields and opens
 * dialog 2. clearTrackInfoDialog runs before the fields are written, and refreshTrackInfoFields
 * and prepareTrackInfoDialog run after.
 */
package net.mivorio.dev278432.app406510;

final class Radio77779TrackInfoCallback implements TrackInfoCallback {
    final Radio77779 radio;
    final AudioItem item;

    Radio77779TrackInfoCallback(Radio77779 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
