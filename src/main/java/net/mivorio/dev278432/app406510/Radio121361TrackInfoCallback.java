/*
 * Applies a finished track info lookup for one item. It closes dialog 3 and resets state. It fills
 * artist, album and year from the result or blanks them, takes the title and description from the
 * item, refreshes the view and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio121361TrackInfoCallback implements TrackInfoCallback
{
	final Radio121361 radio;
	
	final AudioItem item;
	
	Radio121361TrackInfoCallback(Radio121361 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
    	
    	radio.resetTrackInfoState();
    	radio.trackInfoTitle = item.title;
    	
    	// A null result blanks the fields so an earlier track's values aren't shown.
    	if (info != null)
    	{
        	radio.trackInfoArtist = info.artist;
        	radio.trackInfoAlbum = info.album;
        	radio.trackInfoYear = info.year;
    	}
    	else
    	{
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
    	}
    	
    	radio.trackInfoShoutcast = "";
    	
    	radio.trackInfoDescription = item.description;
    	
    	radio.refreshTrackInfoView();

        radio.showingTrackInfo = true;
    	
    	// The dialog is prepared after the fields are filled here, whereas the runnable path
    	// prepares it before.
    	radio.prepareTrackInfoDialog();
    	// Track info dialog
    	radio.showDialog(2);
	}
}
