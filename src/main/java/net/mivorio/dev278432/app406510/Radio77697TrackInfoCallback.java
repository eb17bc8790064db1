/*
 * Fills Radio77697's trackInfo fields from a lookup result for one AudioItem, then opens dialog 2
 * after updateTrackInfoFields and prepareTrackInfoDialog have run.
 */
package net.mivorio.dev278432.app406510;

final class Radio77697TrackInfoCallback implements TrackInfoCallback {
	final Radio77697 radio;
	final AudioItem item;

	Radio77697TrackInfoCallback(Radio77697 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null result gives empty strings for artist, album and year.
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
		// Here the description field takes the item's uri.
		this.radio.trackInfoDescription = this.item.uri;
		this.radio.updateTrackInfoFields();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
