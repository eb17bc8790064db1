/*
 * Runnable that replaces dialog 3 with dialog 2 using only the item's title and description.
 * Artist, album, year and shoutcast are set to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio77700ShowTrackInfoRunnable implements Runnable {

	private final Radio77700 radio;
	private final AudioItem item;

	Radio77700ShowTrackInfoRunnable(Radio77700 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		// Set after the fields are updated and before showDialog(2), the last step.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
