/*
 * Callback for a finished track info lookup on one audio item. It closes the radio's dialog 3,
 * fills the radio's track info fields from the item's title and description and from the lookup's
 * artist, album and year, then applies them and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog once the track info lookup has finished
 */
final class Radio86590TrackInfoCallback implements TrackInfoCallback
{
	final Radio86590 radio;
	final AudioItem item;

	Radio86590TrackInfoCallback(Radio86590 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings instead of being
		// dereferenced, so the dialog still opens with the title and description.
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

		radio.applyTrackInfo();

		radio.showingTrackInfo = true;
		radio.refreshInfoView();
		radio.showDialog(2);
	}
}
