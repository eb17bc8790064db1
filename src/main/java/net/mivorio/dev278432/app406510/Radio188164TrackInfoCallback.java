package net.mivorio.dev278432.app406510;

/**
 * Fills the owner's track info fields from a lookup result for one item, then shows dialog 2.
 */
final class Radio188164TrackInfoCallback implements TrackInfoCallback {
	final Radio188164 owner;
	final AudioItem item;
	
	Radio188164TrackInfoCallback(Radio188164 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio188164.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared for this item, whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio188164.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio188164.access$5500(owner);
		// Shown last, so the dialog reads the fields set above.
		owner.showDialog(2);
	}
}
