/*
 * Fills the owner's track info fields from a captured item and a lookup result, then shows the
 * track info dialog. Title and description always come from the item.
 */
package net.mivorio.dev278432.app406510;

final class Radio188164TrackInfoCallback implements TrackInfoCallback {
	final Radio188164 owner;
	final AudioItem item;
	
	Radio188164TrackInfoCallback(Radio188164 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Radio188164.GETTING_TRACK_INFO_DIALOG);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so only the item's title and
		// description come through.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		// The dialog is prepared after the fields and the flag are set, just before it is shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog(Radio188164.TRACK_INFO_DIALOG);
	}
}
