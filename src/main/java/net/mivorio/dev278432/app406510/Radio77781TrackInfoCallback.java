/*
 * Fills Radio77781's trackInfo fields from a track-info lookup for one AudioItem, then opens
 * dialog 2 after updateTrackInfoFields and prepareTrackInfoDialog. clearTrackInfo runs first,
 * right after dialog 3 is removed.
 */
package net.mivorio.dev278432.app406510;

final class Radio77781TrackInfoCallback implements TrackInfoCallback {
	final Radio77781 radio;
	final AudioItem item;

	Radio77781TrackInfoCallback(Radio77781 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// With a null result artist, album and year are emptied, while the title and description
		// always come from the item.
		if(trackInfo != null) {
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
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
