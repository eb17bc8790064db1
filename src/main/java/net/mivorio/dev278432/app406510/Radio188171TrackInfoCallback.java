/*
 * Applies a track info lookup result for a captured item, filling the radio's fields and then
 * opening dialog 2. Title and description always come from the item.
 */
package net.mivorio.dev278432.app406510;

final class Radio188171TrackInfoCallback implements TrackInfoCallback {

	final Radio188171 radio;

	final AudioItem item;

	Radio188171TrackInfoCallback(Radio188171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo itunesInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so an earlier track's values don't remain.
		if (itunesInfo != null) {
    		this.radio.trackInfoArtist = itunesInfo.artist;
    		this.radio.trackInfoAlbum = itunesInfo.album;
    		this.radio.trackInfoYear = itunesInfo.year;
		} else {
    		this.radio.trackInfoArtist = "";
    		this.radio.trackInfoAlbum = "";
    		this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoFields();
		this.radio.showingTrackInfo = true;
		// Preparation waits until all fields and the flag are set, just before showDialog.
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
