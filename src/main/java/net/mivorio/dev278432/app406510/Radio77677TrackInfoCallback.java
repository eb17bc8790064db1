/*
 * Fills Radio77677's trackInfo fields when a track-info lookup for one AudioItem returns, then
 * opens dialog 2. Unlike the show runnable, prepareTrackInfoDialog runs here after the fields and
 * showingTrackInfo are set, just before showDialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio77677TrackInfoCallback implements TrackInfoCallback {
    final Radio77677 radio;
    final AudioItem item;

    Radio77677TrackInfoCallback(Radio77677 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // With a null result the tag fields become empty strings, so the dialog still opens with
        // the item's title and description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
