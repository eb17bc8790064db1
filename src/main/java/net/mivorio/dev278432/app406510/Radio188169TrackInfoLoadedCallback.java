package net.mivorio.dev278432.app406510;

/**
 * Callback to complete the preparation of the Track Info Dialog.
 */
final class Radio188169TrackInfoLoadedCallback implements TrackInfoCallback
{
	/**
	 * The item to show track info about.
	 */
	final AudioItem item;

	/**
	 * The radio whose track info dialog is to be shown.
	 */
	final Radio188169 radio;

	/**
	 * Store our parameters.
	 *
	 * @param radio The radio object.
	 * @param item  The item to show track info about.
	 */
	Radio188169TrackInfoLoadedCallback(final Radio188169 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Removes the progress dialog, then fills every track info field before the dialog is
	 * initialised, prepared and shown. A null trackInfo gives empty strings, and the shoutcast
	 * field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		radio.removeDialog(3);
		radio.setTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.initializeTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
