package net.mivorio.dev278432.app406510;

final class Radio137218$16 implements TrackInfoCallback {
	final Radio137218 radio;
	final AudioItem item;

	Radio137218$16(Radio137218 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio137218.access$5300(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year cleared to empty
		// strings so values from an earlier item do not remain.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio137218.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio137218.access$5500(radio);
		radio.showDialog(2);
	}
}
