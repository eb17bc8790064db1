/*
 * Removes dialog 3, resets and prepares the display, then shows dialog 2 for one AudioItem with
 * only title and description.
 */
package net.mivorio.dev278432.app406510;

final class Radio77673ShowTrackInfoRunnable implements Runnable {
	final Radio77673 outer;
	final AudioItem item;

	Radio77673ShowTrackInfoRunnable(Radio77673 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Prepared before the fields are written, the reverse of Radio77673TrackInfoCallback.
		outer.prepareTrackInfoDisplay();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
