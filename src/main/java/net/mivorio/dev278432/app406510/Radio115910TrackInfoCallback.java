/*
 * Builds the radio's track info from a lookup result after removing dialog 3. Title and
 * description come from the item; artist, album and year come from the result, or are empty
 * strings when it is null. The shoutcast text is cleared before the view is prepared, logged and
 * shown as dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio115910TrackInfoCallback implements TrackInfoCallback {
	final Radio115910 radio;
	final AudioItem item;

	Radio115910TrackInfoCallback(Radio115910 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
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
		this.radio.prepareTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.logTrackInfoView();
		this.radio.showDialog(2);
	}
}
