/*
 * Removes dialog 3, resets state and shows dialog 2 for one AudioItem with just title and
 * description, blanking the other fields.
 */
package net.mivorio.dev278432.app406510;

final class Radio257579ShowTrackInfoRunnable implements Runnable 
{
	final Radio257579 radio;
	final AudioItem item;
	
	Radio257579ShowTrackInfoRunnable(Radio257579 radio, AudioItem item) 
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Here the dialog refresh runs before the fields are set, while
		// Radio257579TrackInfoCallback runs it after populateTrackInfo.
		radio.refreshTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.populateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
