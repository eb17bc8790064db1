package net.mivorio.dev278432.app406510;

final class Radio77697$17 implements Runnable {
	final Radio77697 radio;
	final AudioItem item;

	Radio77697$17(Radio77697 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio77697.access$5300(this.radio);
		Radio77697.access$5500(this.radio);
		this.radio.infoTitle = this.item.title;
		this.radio.infoArtist = "";
		this.radio.infoAlbum = "";
		this.radio.infoGenre = "";
		this.radio.infoComment = "";
		this.radio.infoLocation = this.item.location;
		Radio77697.access$5000(this.radio);
		this.radio.trackInfoReady = true;
		this.radio.showDialog(2);
	}
}
