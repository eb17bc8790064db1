package net.mivorio.dev278432.app406510;

final class Radio190209$17 implements Runnable {
	Radio190209$17(final Radio190209 this$0, final AudioItem val) {
		this.radio = this$0;
		this.item = val;
	}
	
	final Radio190209 radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio190209.access$5300(radio);
		Radio190209.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoGenre = "";
		radio.trackInfoComment = "";
		radio.trackInfoDescription = item.description;
		Radio190209.access$5000(radio);
		radio.trackInfoReady = true;
		radio.showDialog(2);
	}
}
