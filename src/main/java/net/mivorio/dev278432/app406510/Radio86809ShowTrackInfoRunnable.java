/*
 * Opens the track info dialog for an item using only its own title and description, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio86809ShowTrackInfoRunnable implements Runnable {
	final Radio86809 radio;
	final AudioItem item;
	Radio86809ShowTrackInfoRunnable(final Radio86809 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio86809.clearTrackInfo(this.radio);
		Radio86809.updateTrackInfoDialog(this.radio);
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio86809.updateTrackInfoViews(this.radio);
		// The flag is set before showDialog(2), so code that runs while that dialog is shown
		// already sees it as true.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
