/*
 * Shows track info for one AudioItem without a lookup: closes dialog 3, clears the pending request
 * and saves list state. It then sets the title and description, empties the other fields and opens
 * dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio77782TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio77782 radio;

	Radio77782TrackInfoRunnable(Radio77782 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearPendingTrackInfo();
		radio.saveListState();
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
