package net.mivorio.dev278432.app406510;

/**
 * Fills the track-info dialog from the callback result.
 */
final class Radio257578TrackInfoCallback implements TrackInfoCallback
{
	final Radio257578 this$0;
	final AudioItem val$item;
	
	Radio257578TrackInfoCallback(Radio257578 paramRadio257578, AudioItem paramAudioItem)
	{
		this$0 = paramRadio257578;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	    this$0.removeDialog(3);

	    // Reset first so no value from an earlier item survives.
	    this$0.resetTrackInfoState();

	    this$0.trackInfoTitle = val$item.title;
	    if (trackInfo != null)
	    {
	      this$0.trackInfoArtist = trackInfo.artist;
	      this$0.trackInfoAlbum = trackInfo.album;
	      this$0.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      // A null result leaves artist, album and year empty.
	      this$0.trackInfoArtist = "";
	      this$0.trackInfoAlbum = "";
	      this$0.trackInfoYear = "";
	    }
	    
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$item.description;

	    this$0.updateTrackInfoViews();

	    this$0.showingTrackInfo = true;
	    this$0.prepareTrackInfoDialog();
	    this$0.showDialog(2);
	}
}
