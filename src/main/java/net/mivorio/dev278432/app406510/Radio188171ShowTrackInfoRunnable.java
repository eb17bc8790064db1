/*
 * Shows dialog 2 for one item using only its title and description; artist, album, year and
 * shoutcast are blanked, replacing an earlier item's values.
 */
package net.mivorio.dev278432.app406510;

final class Radio188171ShowTrackInfoRunnable implements Runnable {

	final Radio188171 radio;

	final AudioItem item;

	Radio188171ShowTrackInfoRunnable(Radio188171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// Runs before the fields are set, whereas the lookup callback calls it after them.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoFields();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
