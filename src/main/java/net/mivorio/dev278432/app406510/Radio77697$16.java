package net.mivorio.dev278432.app406510;

final class Radio77697$16 implements TrackInfoCallback {
	final Radio77697 radio;
	final AudioItem item;

	Radio77697$16(Radio77697 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog with id 3 is removed before the info dialog with id 2 is shown.
		this.radio.removeDialog(3);
		Radio77697.access$5300(this.radio);
		this.radio.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.infoArtist = trackInfo.artist;
			this.radio.infoAlbum = trackInfo.album;
			this.radio.infoGenre = trackInfo.genre;
		} else {
			this.radio.infoArtist = "";
			this.radio.infoAlbum = "";
			this.radio.infoGenre = "";
		}
		this.radio.infoComment = "";
		this.radio.infoLocation = this.item.location;
		Radio77697.access$5000(this.radio);
		// Set before showDialog(2), which is the last step.
		this.radio.trackInfoReady = true;
		Radio77697.access$5500(this.radio);
		this.radio.showDialog(2);
	}
}
