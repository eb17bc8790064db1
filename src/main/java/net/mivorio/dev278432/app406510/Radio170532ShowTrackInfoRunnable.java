/*
 * Fills the radio's track info fields from the audio item alone, with no looked-up metadata, and
 * opens the track info dialog. Artist, album, year and shoutcast are blanked so an earlier track's
 * values don't remain.
 */
package net.mivorio.dev278432.app406510;

final class Radio170532ShowTrackInfoRunnable implements Runnable {

	final Radio170532 radio;
	final AudioItem item;

	Radio170532ShowTrackInfoRunnable(Radio170532 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
	    radio.removeDialog(Radio170532.DIALOG_METADATA);
	    radio.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, while the callback path prepares
        // it afterwards.
        radio.prepareTrackInfoDialog();
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.resetTrackInfoScroll();
	    radio.showingTrackInfo = true;
	    radio.showDialog(Radio170532.DIALOG_TRACK_INFO);
    }

}
