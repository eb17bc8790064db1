/*
 * Writes one item's lookup result into the radio's track info fields, updates the views and shows
 * dialog 2 after dialog 3 is removed.
 */
package net.mivorio.dev278432.app406510;

final class Radio77673TrackInfoCallback implements TrackInfoCallback {
	final Radio77673 outer;
	final AudioItem item;

	Radio77673TrackInfoCallback(Radio77673 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = this.item.title;
		// A null trackinfo still shows the dialog, with artist, album and year empty; title and
		// description come from the item.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Prepared only after the views and flag, the reverse of Radio77673ShowTrackInfoRunnable.
		outer.prepareTrackInfoDisplay();
		outer.showDialog(2);
	}
}
