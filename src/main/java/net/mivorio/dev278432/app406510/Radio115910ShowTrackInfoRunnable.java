/*
 * Shows track info for an item with no fetched metadata. It removes dialog 3, resets the info and
 * calls logTrackInfoView, keeps only the item's title and description, clears the other fields,
 * then shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio115910ShowTrackInfoRunnable implements Runnable {
	final Radio115910 radio;
	final AudioItem item;

	Radio115910ShowTrackInfoRunnable(Radio115910 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.logTrackInfoView();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.prepareTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
