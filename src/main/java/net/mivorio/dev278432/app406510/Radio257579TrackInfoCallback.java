/*
 * Writes a finished lookup for one item into the radio's track info fields, populates them and
 * shows dialog 2 after dialog 3 is removed.
 */
package net.mivorio.dev278432.app406510;

final class Radio257579TrackInfoCallback implements TrackInfoCallback 
{
	final Radio257579 radio;
	final AudioItem item;
	
	Radio257579TrackInfoCallback(Radio257579 radio, AudioItem item) 
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still ends in the dialog, with artist, album and year blank; title and
		// description come from the item.
		if (trackInfo!=null)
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
		radio.populateTrackInfo();
		radio.showingTrackInfo = true;
		// Runs after populateTrackInfo and the flag, the reverse of
		// Radio257579ShowTrackInfoRunnable.
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}
}
