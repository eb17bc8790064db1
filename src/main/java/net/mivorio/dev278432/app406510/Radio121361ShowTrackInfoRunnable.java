/*
 * Fills the owner's track info fields from an item's title and description alone, then opens the
 * track info dialog. Dialog 3 is closed and the state is reset first, so nothing from an earlier
 * lookup remains.
 */
package net.mivorio.dev278432.app406510;

final class Radio121361ShowTrackInfoRunnable implements Runnable
{
	final Radio121361 radio;
	
	final AudioItem item;
	
	Radio121361ShowTrackInfoRunnable(Radio121361 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
    	
    	radio.resetTrackInfoState();
		radio.prepareTrackInfoDialog();
    	
    	radio.trackInfoTitle = item.title;
    	// The metadata fields are blanked because this path has no looked-up values to show.
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	
    	radio.trackInfoDescription = item.description;
    	
    	radio.refreshTrackInfoView();

        radio.showingTrackInfo = true;

        // Track info dialog
        radio.showDialog(2);
	}
}
