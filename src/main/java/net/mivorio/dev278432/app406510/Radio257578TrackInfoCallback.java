/*
 * Fills the radio's track info fields from a lookup result for one item, refreshes the views and
 * shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio257578TrackInfoCallback implements TrackInfoCallback
{
	final Radio257578 radio;
	final AudioItem item;
	
	Radio257578TrackInfoCallback(Radio257578 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	    this.radio.removeDialog(3);

	    this.radio.resetTrackInfoState();

	    this.radio.trackInfoTitle = this.item.title;
	    // When trackInfo is null the dialog is still shown, with artist, album and year blank;
	    // title and description always come from the item.
	    if (trackInfo != null)
	    {
	      this.radio.trackInfoArtist = trackInfo.artist;
	      this.radio.trackInfoAlbum = trackInfo.album;
	      this.radio.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      this.radio.trackInfoArtist = "";
	      this.radio.trackInfoAlbum = "";
	      this.radio.trackInfoYear = "";
	    }
	    
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.item.description;

	    this.radio.updateTrackInfoViews();

	    this.radio.showingTrackInfo = true;
	    // Prepared only after updateTrackInfoViews and the flag, the reverse of
	    // Radio257578ShowTrackInfoRunnable.
	    this.radio.prepareTrackInfoDialog();
	    this.radio.showDialog(2);
	}
}
