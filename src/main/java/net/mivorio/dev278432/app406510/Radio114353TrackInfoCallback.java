/*
 * Callback that turns a fetched TrackInfo for one item into the radio's track info fields, removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the result, or are blanked when it is null. The stream text is always blanked,
 * and the dialog is prepared after the fields are set.
 */
package net.mivorio.dev278432.app406510;

final class Radio114353TrackInfoCallback implements TrackInfoCallback {
    final Radio114353 radio;
    final AudioItem item;

    Radio114353TrackInfoCallback(Radio114353 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override 
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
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
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
