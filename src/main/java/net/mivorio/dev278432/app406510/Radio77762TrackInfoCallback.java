/*
 * Handles a track-info lookup result on Radio77762. Dialog 3 is removed and dismissLoadingDialog
 * is called, then the item's title and description and the result's artist, album and year go into
 * the shared fields. Dialog 2 opens after updateTrackInfoViews and prepareTrackInfoDialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio77762TrackInfoCallback implements TrackInfoCallback
{
    final Radio77762 radio;
    final AudioItem item;
	
	Radio77762TrackInfoCallback(Radio77762 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        radio.removeDialog(3);
		radio.dismissLoadingDialog();
            
        // Show the track information dialog. 
        AudioItem currentItem = item; 
        
        radio.trackInfoTitle = currentItem.title;
        // A null TrackInfo still opens the dialog, with the three tag fields left empty.
        if(trackInfo != null)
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
        radio.trackInfoDescription = currentItem.description;                
           
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
	}
}
