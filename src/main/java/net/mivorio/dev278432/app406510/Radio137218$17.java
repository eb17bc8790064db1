package net.mivorio.dev278432.app406510;

final class Radio137218$17 implements Runnable {
	final Radio137218 radio;
	final AudioItem item;

	Radio137218$17(Radio137218 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio137218.access$5300(radio);
		Radio137218.access$5500(radio);
		// Same display as a result with no track info: only the title and description come from
		// the item, and the rest are cleared.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio137218.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
