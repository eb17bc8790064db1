/*
 * Handles a finished track info lookup for one item. It closes dialog 3 and stops the request. It
 * copies artist, album and year from the result and takes the title and description from the item,
 * then opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio115911TrackInfoCallback implements TrackInfoCallback {
	final Radio115911 owner;
	final AudioItem item;

	Radio115911TrackInfoCallback(Radio115911 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Radio115911.stopTrackInfoRequest(owner);
		owner.trackTitle = this.item.title;
		// A null result blanks the three fields instead of leaving the previous track's values.
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = this.item.description;
		Radio115911.updateTrackInfo(owner);
		owner.showingTrackInfo = true;
		// Here the dialog is reset after the fields are updated, while the runnable path resets it
		// before.
		Radio115911.resetTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
