/*
 * Copies a finished track info lookup for one item into the radio's track fields, refreshes the
 * views and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio240455TrackInfoCallback
		implements TrackInfoCallback {
	final Radio240455 outer;
	final AudioItem item;

	Radio240455TrackInfoCallback(final Radio240455 radio, final AudioItem item) {
		super();
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.clearTrackInfo();

		outer.trackTitle = item.title;
		// With a null trackInfo the dialog still appears, with artist, album and year set to empty
		// strings rather than left from an earlier track.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Shoutcast is blanked in both branches, and title and description come from the item,
		// never from trackInfo.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.trackInfoShowing = true;

		// The dialog is prepared after the views are updated, which is the reverse of
		// Radio240455ShowTrackInfoRunnable.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
