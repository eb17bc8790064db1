/*
 * Fills the owner's track info fields from a captured track and a lookup result, then opens the
 * track info dialog. Title and description always come from the track.
 */
package net.mivorio.dev278432.app406510;

final class Radio188166TrackInfoCallback implements TrackInfoCallback {
	final Radio188166 owner;
	final AudioItem track;
	Radio188166TrackInfoCallback(Radio188166 radio, AudioItem item) {
		this.owner = radio;
		this.track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(Radio188166.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackInfoTitle = track.title;
		// A null lookup result blanks artist, album and year instead of keeping an earlier track's
		// values.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// The dialog is prepared only after the fields and showingTrackInfo are set.
		owner.prepareTrackInfoDialog();
		owner.showDialog(Radio188166.DIALOG_BACKSTAGE_PASS);
	}
}
