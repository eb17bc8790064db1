package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog with only the audio item's own details
 */
final class Radio86590ShowTrackInfoRunnable implements Runnable
{
	final Radio86590 radio;
	final AudioItem item;

	Radio86590ShowTrackInfoRunnable(Radio86590 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Here the view is refreshed before the fields are filled and not again afterwards, unlike
		// the track info callback.
		radio.refreshInfoView();

		// We have no track info - show what we can
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.applyTrackInfo();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
