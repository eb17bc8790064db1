/*
 * Removes dialog 3, then refills the radio's track info from the item alone: title and description
 * set, and artist, album, year and shoutcast blank. It then resets the scroll, sets
 * showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio160512RefreshTask implements Runnable {
	final Radio160512 radio;
	final AudioItem item;
	Radio160512RefreshTask(Radio160512 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
