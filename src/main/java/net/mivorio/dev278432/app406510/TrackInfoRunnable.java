/*
 * Fills owner's track info fields from item, taking its title and description and blanking artist,
 * album, year and shoutcast, after removing dialog 3 and calling access$5300 and access$5500; it
 * then calls access$5000, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class TrackInfoRunnable implements Runnable {
	final Radio188164 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Radio188164 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio188164.access$5300(owner);
		Radio188164.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio188164.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
