/*
 * Shows dialog 2 on Radio240455 for an item with no fetched metadata. It uses the item's title and
 * description and sets the other track fields to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio240455ShowTrackInfoRunnable
		implements Runnable {
	final Radio240455 outer;
	final AudioItem item;

	Radio240455ShowTrackInfoRunnable(final Radio240455 radio, final AudioItem item) {
		super();
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled.
		outer.prepareTrackInfoDialog();

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.updateTrackInfoViews();
		// Set after updateTrackInfoViews, so the flag is already true when dialog 2 opens.
		outer.trackInfoShowing = true;

		outer.showDialog(2);
	}
}
