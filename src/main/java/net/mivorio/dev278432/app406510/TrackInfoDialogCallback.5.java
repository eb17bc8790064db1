package net.mivorio.dev278432.app406510;

/**
 * Fills the owner's track info fields, then shows dialog 2 after dialog 3 is removed.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
	// Fields
	final Radio77778 	owner;
	final AudioItem 	item;

	// Methods
	TrackInfoDialogCallback(Radio77778 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		Radio77778.clearTrackInfoState(owner);
		owner.trackInfoTitle = item.c;

		if (ti != null) {
			owner.trackInfoArtist = ti.c;
			owner.trackInfoAlbum = ti.d;
			owner.trackInfoYear = ti.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;

		Radio77778.refreshTrackInfoDisplay(owner);
		owner.showingTrackInfo = true;
		Radio77778.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
