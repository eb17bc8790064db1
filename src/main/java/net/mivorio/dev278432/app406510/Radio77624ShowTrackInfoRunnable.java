/*
 * Removes dialog 3, clears and prepares the track info, then shows dialog 2 for one AudioItem with
 * just its title and description.
 */
package net.mivorio.dev278432.app406510;

final class Radio77624ShowTrackInfoRunnable implements Runnable {
	final Radio77624 radio;
	final AudioItem item;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// Prepared before the fields are written and updateTrackInfoFields runs, while
		// Radio77624TrackInfoCallback prepares only after them.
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

	Radio77624ShowTrackInfoRunnable(final Radio77624 a,
			final AudioItem item) {
		super();
		this.radio = a;
		this.item = item;
	}
}
