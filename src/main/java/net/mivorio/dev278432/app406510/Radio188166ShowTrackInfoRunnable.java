package net.mivorio.dev278432.app406510;

final class Radio188166ShowTrackInfoRunnable implements Runnable {
	final Radio188166 owner;
	final AudioItem track;
	Radio188166ShowTrackInfoRunnable(Radio188166 radio, AudioItem item) {
		this.owner = radio;
		this.track = item;
	}

	@Override
	public final void run() {
		// Same as the track info callback, but with no lookup data: only title and description
		// come from the track. Here the dialog is prepared before the fields are filled.
		owner.removeDialog(Radio188166.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Radio188166.DIALOG_BACKSTAGE_PASS);
	}
}
