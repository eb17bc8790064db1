/*
 * Shows the track info dialog for one item using only the item's own title and description. It
 * closes dialog 3, stops the pending request and resets the dialog, then writes the owner's fields
 * and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio115911ShowTrackInfoRunnable implements Runnable {
	final Radio115911 owner;
	final AudioItem item;

	Radio115911ShowTrackInfoRunnable(Radio115911 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio115911.stopTrackInfoRequest(owner);
		Radio115911.resetTrackInfoDialog(owner);
		owner.trackTitle = this.item.title;
		// Artist, album, year and Shoutcast are blanked so values left from an earlier track are
		// not shown.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = this.item.description;
		Radio115911.updateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
