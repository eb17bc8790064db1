/*
 * Opens dialog 2 for one item without any fetched track info. It removes dialog 3, takes the title
 * and description from the item, and blanks the other four fields before displayTrackInfo runs.
 */
package net.mivorio.dev278432.app406510;

/**
 * Shows the same fields as TrackInfoCallbackImpl with a null result, but calls clearWarningFlags
 * before filling them.
 */
final class Shoutcastradio_1584021635_898e7d5258TrackInfoFallback implements Runnable {
	final Shoutcastradio_1584021635_898e7d5258 owner;
	final AudioItem item;

	Shoutcastradio_1584021635_898e7d5258TrackInfoFallback(Shoutcastradio_1584021635_898e7d5258 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.cancelEnsureVisible();
		owner.clearWarningFlags();

		owner.trackInfoTitle = item.title;
		// Blanked so that no artist, album or year from an earlier item remains on screen.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.displayTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
