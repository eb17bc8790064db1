/*
 * Opens dialog 2 for an AudioItem using only what the item holds, and blanks the artist, album,
 * year and shoutcast fields so none of them keeps a value from a previous track.
 */
package net.mivorio.dev278432.app406510;

final class Radio77679ShowTrackInfoRunnable implements Runnable {
	
    final Radio77679 radio;
	final AudioItem item;
	
    Radio77679ShowTrackInfoRunnable(Radio77679 radio, AudioItem audioItem) {

        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before clearTrackInfo and prepareTrackInfoDialog run, and before any
        // field is written.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
