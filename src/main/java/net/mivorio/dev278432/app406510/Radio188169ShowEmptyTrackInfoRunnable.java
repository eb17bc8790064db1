package net.mivorio.dev278432.app406510;

/**
 * Helper runnable to show an empty track info dialog.
 */
final class Radio188169ShowEmptyTrackInfoRunnable implements Runnable
{
	/**
	 * The item to show track info about.
	 */
	final AudioItem item;

	/**
	 * The radio onto which to show the empty Track Info dialog.
	 */
	final Radio188169 radio;

	/**
	 * Store our parameters.
	 *
	 * @param radio The radio onto which to show the empty Track Info
	 *              dialog.
	 * @param item  The item whose info would have been shown.
	 */
	Radio188169ShowEmptyTrackInfoRunnable(final Radio188169 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
	 * are set to empty strings, so values from an earlier track are replaced.
	 */
	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		radio.removeDialog(3);
		radio.setTrackInfoDialog();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.initializeTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
