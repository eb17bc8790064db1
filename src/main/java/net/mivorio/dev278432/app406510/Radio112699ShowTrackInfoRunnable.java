/*
 * Runnable that shows track info for one item without fetched tags: it clears old info, fills
 * title and description from the item, blanks artist, album, year and stream text, marks info as
 * showing, then shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio112699ShowTrackInfoRunnable implements Runnable {
    final Radio112699 radio;
    final AudioItem item;

    Radio112699ShowTrackInfoRunnable(Radio112699 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override 
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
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
