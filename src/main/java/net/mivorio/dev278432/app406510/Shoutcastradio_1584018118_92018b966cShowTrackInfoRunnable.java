/*
 * Opens dialog 2 for an audio item without looked-up track info: title and description come from
 * the item, the other four fields are blanked, and setTrackInfo runs once they are set.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584018118_92018b966cShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1584018118_92018b966c radio;
	final  AudioItem item;

	Shoutcastradio_1584018118_92018b966cShowTrackInfoRunnable(Shoutcastradio_1584018118_92018b966c activity, AudioItem item)
	{
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{	
		this.radio.removeDialog(3);
		this.radio.clearProgress();
		// setupDialogHandler runs here before the fields are filled, whereas the TrackInfo
		// callback calls it only after showingTrackInfo is set.
		this.radio.setupDialogHandler();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.setTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
};
