package net.mivorio.dev278432.app406510;

final class Radio77694TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio77694 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfoTask();
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year instead of keeping earlier values. The
		// fields are set before updateTrackInfoViews so the views show them, and showDialog comes
		// last.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.hideTrackInfoPanel();
		this$0.showDialog(2);
	}

	Radio77694TrackInfoCallback(Radio77694 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}
}
