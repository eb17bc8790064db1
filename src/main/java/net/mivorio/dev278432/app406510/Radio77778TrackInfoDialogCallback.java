/*
 * Callback for a lookup about the item captured at construction. Title and description always come
 * from the item. Artist, album and year come from the result, or are empty when it is null.
 */
package net.mivorio.dev278432.app406510;

/**
 * Fills the owner's track info fields, then shows dialog 2 after dialog 3 is removed.
 */
final class Radio77778TrackInfoDialogCallback implements TrackInfoCallback {
	// Fields
	final Radio77778 	owner;
	final AudioItem 	item;

	// Methods
	Radio77778TrackInfoDialogCallback(Radio77778 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;

		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoDisplay();
		owner.showingTrackInfo = true;
		// Runs after the refresh and the flag, just before showDialog(2).
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
