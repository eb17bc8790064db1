/*
 * Writes a finished lookup for one item into the radio's track info fields, updates them and shows
 * dialog 2 in place of dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio77624TrackInfoCallback implements TrackInfoCallback {
	final Radio77624 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(
			final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// When trackInfo is null the dialog is still shown, with artist, album and year empty;
		// title and description come from the item either way.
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
		// Prepared after updateTrackInfoFields and the flag, the reverse of
		// Radio77624ShowTrackInfoRunnable.
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}

	Radio77624TrackInfoCallback(final Radio77624 a,
			final AudioItem item) {
		super();
		this.radio = a;
		this.item = item;
	}
}
