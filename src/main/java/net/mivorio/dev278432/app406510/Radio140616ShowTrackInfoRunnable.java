/*
 * Removes dialog 3, then calls stopTrackInfoLoading and prepareTrackInfo before any field is
 * assigned. It blanks artist, album, year and shoutcast and takes title and description from the
 * item. updateTrackInfoViews runs before showingTrackInfo is set and dialog 2 is shown.
 */
package net.mivorio.dev278432.app406510;

// shows the track info dialog with only the item's own title and description
final class Radio140616ShowTrackInfoRunnable implements Runnable{
	final Radio140616 radio;
	final AudioItem item;

	Radio140616ShowTrackInfoRunnable(final Radio140616 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
