package net.mivorio.dev278432.app406510;

final class Radio188171ShowTrackInfoRunnable implements Runnable {

	final Radio188171 this$0;

	final AudioItem val$item;

	Radio188171ShowTrackInfoRunnable(Radio188171 radio188171, AudioItem audioitem) {
		this$0 = radio188171;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
