package net.mivorio.dev278432.app406510;

final class Radio140622ShowTrackInfoRunnable implements Runnable {

	final Radio140622 radio;
	final AudioItem item;

	Radio140622ShowTrackInfoRunnable (final Radio140622 thiz, final AudioItem track) {
		radio = thiz;
		item = track;
	}

    @Override
    public final void run () {
        // Same fields as the null-info path in Radio140622TrackInfoCallback, but prepareTrackInfoDialog runs
        // here before the fields are set.
        radio.removeDialog(3);
        radio.clearTrackInfoLoading();
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfo();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
