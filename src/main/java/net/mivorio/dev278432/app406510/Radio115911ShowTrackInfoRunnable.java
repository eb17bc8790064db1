package net.mivorio.dev278432.app406510;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so stale
 * values do not appear.
 */
final class Radio115911ShowTrackInfoRunnable implements Runnable {
	final Radio115911 owner;
	final AudioItem val$audioItem;

	Radio115911ShowTrackInfoRunnable(Radio115911 radio115911, AudioItem audioitem) {
		owner = radio115911;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio115911.stopTrackInfoRequest(owner);
		Radio115911.resetTrackInfoDialog(owner);
		owner.trackTitle = val$audioItem.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = val$audioItem.description;
		Radio115911.updateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
