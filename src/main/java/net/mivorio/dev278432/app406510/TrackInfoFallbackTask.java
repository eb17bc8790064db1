/*
 * Shows the track-info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are set to empty strings. Dialog 3 is removed before dialog 2 is shown.
 */
package net.mivorio.dev278432.app406510;

/**
 * Shows track info with only the item's title and description
 *
 */
final class TrackInfoFallbackTask implements Runnable {

	final Radio77693 radio;
	final AudioItem item;

	TrackInfoFallbackTask(final Radio77693 radio,
			  			  final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
