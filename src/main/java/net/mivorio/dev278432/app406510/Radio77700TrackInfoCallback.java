/*
 * Handles a track-info lookup result on Radio77700. After removing dialog 3 and calling
 * resetTrackInfo, it copies the item's title and description and the result's tags into the
 * fields, then opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio77700TrackInfoCallback implements TrackInfoCallback {

	private final Radio77700 radio;
	private final AudioItem item;

	Radio77700TrackInfoCallback(Radio77700 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// With a null result the three tag fields become empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
