package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog from the item alone. Here prepareTrackInfoDialog runs before the
 * fields are set, unlike Radio77778TrackInfoDialogCallback.
 */
final class Radio77778FallbackTrackInfoTask implements Runnable {
	// Fields
	final Radio77778 		owner;
	final AudioItem 		item;

	// Methods
	Radio77778FallbackTrackInfoTask(Radio77778 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
