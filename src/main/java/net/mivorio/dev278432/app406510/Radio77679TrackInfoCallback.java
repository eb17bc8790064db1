/*
 * Completes a track-info lookup on Radio77679. Dialog 3 is removed and clearTrackInfo runs, then
 * the item's title and description and the result's tags are written into the shared trackInfo
 * fields, and dialog 2 is shown.
 */
package net.mivorio.dev278432.app406510;

final class Radio77679TrackInfoCallback implements TrackInfoCallback {
	
    final Radio77679 radio;
	final AudioItem item;
	
    Radio77679TrackInfoCallback(Radio77679 radio, AudioItem audioItem) {

        this.radio = radio;
        this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // show the track info dialog
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo is allowed; in that case the three tag fields become empty strings.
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

        radio.updateTrackInfoFields();

        radio.showingTrackInfo = true;

        // Called after showingTrackInfo is set and just before showDialog.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
