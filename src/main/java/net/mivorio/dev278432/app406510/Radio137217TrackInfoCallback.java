/*
 * Fills Radio137217's track-info fields when a lookup for one item ends, then refreshes the views,
 * sets showingTrackInfo and swaps dialog 3 for dialog 2. Title and description come from the item,
 * and the shoutcast text is always blank.
 */
package net.mivorio.dev278432.app406510;

final class Radio137217TrackInfoCallback implements TrackInfoCallback {
	final Radio137217 radio;
	final AudioItem item;
	Radio137217TrackInfoCallback(Radio137217 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year as empty strings.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
