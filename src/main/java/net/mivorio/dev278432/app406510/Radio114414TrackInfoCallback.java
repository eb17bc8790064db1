/*
 * Turns a track info lookup result into dialog 2 after removing dialog 3. Artist, album and year
 * come from trackInfo, or become empty strings when it is null. Title and description always come
 * from the item, and the shoutcast text is cleared.
 */
package net.mivorio.dev278432.app406510;

final class Radio114414TrackInfoCallback implements TrackInfoCallback {
	final Radio114414 radio; final AudioItem item;Radio114414TrackInfoCallback(Radio114414 radio,AudioItem item) {
			this.radio = radio;this.item = item;}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.clearLoadingState();
			radio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum= "";
				radio.trackInfoYear= "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			
			radio.applyTrackInfoFields();
			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
		}
	}
