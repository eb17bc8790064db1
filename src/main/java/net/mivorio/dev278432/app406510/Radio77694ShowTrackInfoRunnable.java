package net.mivorio.dev278432.app406510;

final class Radio77694ShowTrackInfoRunnable
	implements Runnable
{
	final Radio77694 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		// Same display as a lookup with no result: only the title and description from the item
		// are kept, and every looked-up field is cleared.
		this$0.removeDialog(3);
		this$0.resetTrackInfoTask();
		this$0.hideTrackInfoPanel();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio77694ShowTrackInfoRunnable(Radio77694 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}
}
