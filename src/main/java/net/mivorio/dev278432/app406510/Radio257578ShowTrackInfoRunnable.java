package net.mivorio.dev278432.app406510;

/**
 * Shows the track-info dialog with only the item's title and description, all other fields blank.
 */
final class Radio257578ShowTrackInfoRunnable implements Runnable
{
	final Radio257578 this$0;
	final AudioItem val$item;
	
	Radio257578ShowTrackInfoRunnable(Radio257578 paramRadio257578, AudioItem paramAudioItem)
	{
		this$0 = paramRadio257578;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);

	    this$0.resetTrackInfoState();

	    // Here the dialog is prepared before the fields are set.
	    this$0.prepareTrackInfoDialog();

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
}
