package net.mivorio.dev278432.app406510;

/**
 * Shows the item's own title and description with the other fields empty. All fields are set
 * before setTrackInfo and showDialog(2).
 */
final class Shoutcastradio_1584018118_92018b966cShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1584018118_92018b966c this$0;
	final  AudioItem val$item;

	Shoutcastradio_1584018118_92018b966cShowTrackInfoRunnable(Shoutcastradio_1584018118_92018b966c activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run()
	{	
		this.this$0.removeDialog(3);
		this.this$0.clearProgress();
		this.this$0.setupDialogHandler();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
};
