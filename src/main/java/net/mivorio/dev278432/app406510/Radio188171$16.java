package net.mivorio.dev278432.app406510;

final class Radio188171$16 implements TrackInfoCallback {

	final Radio188171 this$0;

	final AudioItem val$item;

	Radio188171$16(Radio188171 radio188171, AudioItem audioitem) {
		this$0 = radio188171;
		val$item = audioitem;
	}

	@Override
	public final void onGotTrackInfo(TrackInfo itunesInfo) {
		this$0.removeDialog(3);
		Radio188171.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// With no lookup result, artist, album and year are blanked, so values from an earlier
		// track never show.
		if (itunesInfo != null) {
    		this$0.trackInfoArtist = itunesInfo.artistName;
    		this$0.trackInfoAlbum = itunesInfo.albumName;
    		this$0.trackInfoYear = itunesInfo.albumYear;
		} else {
    		this$0.trackInfoArtist = "";
    		this$0.trackInfoAlbum = "";
    		this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio188171.access$5000(this$0);
		// All fields are filled in before showDialog, because the dialog reads them when it is
		// shown.
		this$0.showingTrackInfo = true;
		Radio188171.access$5500(this$0);
		this$0.showDialog(2);
	}
}
