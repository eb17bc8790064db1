/*
 * Fills the radio's track info fields once a lookup for one item returns, then removes dialog 3
 * and shows dialog 2 with the result.
 */
package net.mivorio.dev278432.app406510;

final class Radio210776TrackInfoCallback implements TrackInfoCallback {
	final Radio210776 radio;
	final AudioItem item;

	Radio210776TrackInfoCallback(final Radio210776 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still leads to the dialog, just with artist, album and year blank;
		// title and description come from the item in both cases.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoContent();
		radio.showingTrackInfo = true;
		// Runs after updateTrackInfoContent and the flag, the reverse of
		// Radio210776ShowTrackInfoRunnable.
		radio.setTrackInfo();
		radio.showDialog(2);
	}
}
