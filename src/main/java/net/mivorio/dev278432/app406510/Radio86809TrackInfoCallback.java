/*
 * Fills the radio's track fields from a TrackInfo lookup for one item and shows dialog 2. Title
 * and description always come from the item, while artist, album and year come from the lookup.
 */
package net.mivorio.dev278432.app406510;

final class Radio86809TrackInfoCallback implements TrackInfoCallback {
	final Radio86809 radio;
	final AudioItem item;
	Radio86809TrackInfoCallback(final Radio86809 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio86809.clearTrackInfo(this.radio);
		this.radio.trackTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year. A non-null one is copied field by field,
		// with no check on each field.
		if (trackInfo != null) {
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackAlbum = trackInfo.album;
			this.radio.trackYear = trackInfo.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio86809.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio86809.updateTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
