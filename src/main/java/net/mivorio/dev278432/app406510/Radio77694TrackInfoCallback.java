/*
 * Fills Radio77694's trackInfo fields from a track-info lookup for one AudioItem and opens dialog
 * 2. Here hideTrackInfoPanel runs after the fields and the flag are set, whereas the show runnable
 * calls it before writing them.
 */
package net.mivorio.dev278432.app406510;

final class Radio77694TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio77694 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.resetTrackInfoTask();
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks the artist, album and year fields.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.hideTrackInfoPanel();
		this.radio.showDialog(2);
	}

	Radio77694TrackInfoCallback(Radio77694 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
}
