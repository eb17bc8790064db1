package net.mivorio.dev278432.app406510;

final class Radio188171TrackInfoCallback implements TrackInfoCallback {

	final Radio188171 this$0;

	final AudioItem val$item;

	Radio188171TrackInfoCallback(Radio188171 radio188171, AudioItem audioitem) {
		this$0 = radio188171;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo itunesInfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// With no lookup result, artist, album and year are blanked, so values from an earlier
		// track never show.
		if (itunesInfo != null) {
    		this$0.trackInfoArtist = itunesInfo.artist;
    		this$0.trackInfoAlbum = itunesInfo.album;
    		this$0.trackInfoYear = itunesInfo.year;
		} else {
    		this$0.trackInfoArtist = "";
    		this$0.trackInfoAlbum = "";
    		this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoFields();
		// All fields are filled in before showDialog, because the dialog reads them when it is
		// shown.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
