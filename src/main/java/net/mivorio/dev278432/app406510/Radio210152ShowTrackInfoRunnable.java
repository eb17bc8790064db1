/*
 * Shows dialog 2 for an item with no fetched metadata. The title and description come from the
 * item, and the other track fields are set empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio210152ShowTrackInfoRunnable implements Runnable {
	final Radio210152 radio;
	final AudioItem item;

	Radio210152ShowTrackInfoRunnable(Radio210152 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Called before the fields are set, whereas Radio210152TrackInfoCallback calls it after
		// them.
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
