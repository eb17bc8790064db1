/*
 * Fills the owner's track fields from a TrackInfo lookup for one item and opens dialog 2. The item
 * gives title and description, and the lookup gives artist, album and year.
 */
package net.mivorio.dev278432.app406510;

final class Radio91515TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio91515 owner;

	Radio91515TrackInfoCallback(Radio91515 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(0x3);
		owner.showPreviousButton();
		owner.trackTitle = item.title;
		// A null lookup sets those three fields to empty strings.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setTrackImage();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(0x2);
	}

}
