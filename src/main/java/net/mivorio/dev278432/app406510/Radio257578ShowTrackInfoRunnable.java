/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and resetting state; the other fields are blanked.
 */
package net.mivorio.dev278432.app406510;

final class Radio257578ShowTrackInfoRunnable implements Runnable
{
	final Radio257578 radio;
	final AudioItem item;
	
	Radio257578ShowTrackInfoRunnable(Radio257578 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);

	    this.radio.resetTrackInfoState();

	    // The dialog is prepared before the fields are written and updateTrackInfoViews runs, the
	    // reverse of Radio257578TrackInfoCallback.
	    this.radio.prepareTrackInfoDialog();

	    this.radio.trackInfoTitle = this.item.title;
	    this.radio.trackInfoArtist = "";
	    this.radio.trackInfoAlbum = "";
	    this.radio.trackInfoYear = "";
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.item.description;

	    this.radio.updateTrackInfoViews();
	    this.radio.showingTrackInfo = true;
	    this.radio.showDialog(2);
	}
}
