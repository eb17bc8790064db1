package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog from the item alone. Here prepareTrackInfoDialog runs before the
 * fields are set, unlike TrackInfoDialogCallback.
 */
final class FallbackTrackInfoTask implements Runnable {
	// Fields
	final Radio77778 		owner;
	final AudioItem 		item;

	// Methods
	FallbackTrackInfoTask(Radio77778 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio77778.clearTrackInfoState(owner);
		Radio77778.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.c;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		Radio77778.refreshTrackInfoDisplay(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
