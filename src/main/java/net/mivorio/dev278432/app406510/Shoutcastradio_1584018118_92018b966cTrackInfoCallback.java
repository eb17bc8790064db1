package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584018118_92018b966cTrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1584018118_92018b966c this$0;
	final  AudioItem val$item;

	Shoutcastradio_1584018118_92018b966cTrackInfoCallback(Shoutcastradio_1584018118_92018b966c activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.clearProgress();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackInfo gives empty strings rather than nulls. Title and description always
		// come from the item, and the shoutcast field is always cleared.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.setupDialogHandler();
		this.this$0.showDialog(2);
	}
};
