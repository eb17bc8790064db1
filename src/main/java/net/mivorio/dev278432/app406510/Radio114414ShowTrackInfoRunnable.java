/*
 * Shows track info for an item with no fetched metadata: it removes dialog 3, clears the loading
 * state, keeps only the item's title and description, marks the info shown, then shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio114414ShowTrackInfoRunnable implements Runnable {
		final Radio114414 radio;final AudioItem item;Radio114414ShowTrackInfoRunnable(Radio114414 radio, AudioItem item) {
			this.radio = radio; this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.clearLoadingState();
			radio.prepareTrackInfoDialog();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.applyTrackInfoFields();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
