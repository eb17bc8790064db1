/*
 * Opens dialog 2 for an AudioItem on Radio77762 with no looked-up tags, after removing dialog 3
 * and calling dismissLoadingDialog and prepareTrackInfoDialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio77762ShowTrackInfoRunnable implements Runnable
{
    final Radio77762 radio;
    final AudioItem item;
	
	Radio77762ShowTrackInfoRunnable(Radio77762 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
        radio.removeDialog(3);
        radio.dismissLoadingDialog();
        radio.prepareTrackInfoDialog();
        // Show the track information dialog	        
        radio.trackInfoTitle = item.title;
        // The four tag fields are emptied so that none of them keeps a value from an earlier call.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;                
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
    	radio.showDialog(2); 	
	}
}
