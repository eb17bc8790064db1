package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * blank.
 */
final class Radio77679$17 implements Runnable {
	
    final Radio77679 radio;
	final AudioItem item;
	
    Radio77679$17(Radio77679 radio, AudioItem audioItem) {

        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Radio77679.access$5300(radio);
        Radio77679.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77679.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
