/*
 * Opens dialog 2 with an item's own title and description after removing dialog 3, and sets
 * artist, album, year and shoutcast to empty strings on the owner.
 */
package net.mivorio.dev278432.app406510;

final class Radio91515ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Radio91515 owner;

	Radio91515ShowTrackInfoRunnable(Radio91515 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(0x3);
		owner.showPreviousButton();
		owner.refreshTrackInfoViews();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setTrackImage();
		owner.showingTrackInfo = true;
		owner.showDialog(0x2);
	}

}
