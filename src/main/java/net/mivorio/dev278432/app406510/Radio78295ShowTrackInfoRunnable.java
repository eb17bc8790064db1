/*
 * Fallback path for Radio78295 when no track info is available. The run closes dialog 3, reports
 * the request as finished, and prepares the dialog before filling the fields.
 */
package net.mivorio.dev278432.app406510;

final class Radio78295ShowTrackInfoRunnable implements Runnable {
    final Radio78295 radio;
    final AudioItem item;
	
    Radio78295ShowTrackInfoRunnable (Radio78295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Every looked-up field is
		// blanked.
		radio.removeDialog(3);
		radio.onTrackInfoRequestFinished();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// applyTrackInfo runs after every field is set, so it reads this item's values.
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	

}
