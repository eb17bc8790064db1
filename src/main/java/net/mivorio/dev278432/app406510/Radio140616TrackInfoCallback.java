/*
 * Fills Radio140616's track-info fields when a lookup ends. Title and description come from the
 * item; artist, album and year come from the result, or are empty strings when it is null;
 * shoutcast is always blank. prepareTrackInfo runs only after the fields and showingTrackInfo are
 * set, just before dialog 2 replaces dialog 3.
 */
package net.mivorio.dev278432.app406510;

// callback with the looked-up track info
final class Radio140616TrackInfoCallback implements TrackInfoCallback {
	final Radio140616 radio;
	final AudioItem item;

	Radio140616TrackInfoCallback(final Radio140616 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
