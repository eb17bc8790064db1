/*
 * Shows track info from the audio item alone. It removes dialog 3, cancels and then starts the
 * dialog timer, fills in title and description, blanks the rest and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio188168ShowTrackInfoRunnable implements Runnable {
    final Radio188168 radio;
    final AudioItem item;

    Radio188168ShowTrackInfoRunnable(Radio188168 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.cancelTimer();
        radio.startDialogTimer();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The views update only after every field has been set.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
