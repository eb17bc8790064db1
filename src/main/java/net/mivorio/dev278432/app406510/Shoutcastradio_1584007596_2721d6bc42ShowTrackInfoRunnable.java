/*
 * Opens the GET_TRACK_INFO_DIALOG_ID dialog for an audio item without any TrackInfo, after
 * removing the GETTING_TRACK_INFO_DIALOG_ID dialog; title and description come from the item and
 * the other four fields are blanked.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584007596_2721d6bc42ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1584007596_2721d6bc42 activity;
	final AudioItem item;
	
	Shoutcastradio_1584007596_2721d6bc42ShowTrackInfoRunnable(Shoutcastradio_1584007596_2721d6bc42 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Shoutcastradio_1584007596_2721d6bc42.GETTING_TRACK_INFO_DIALOG_ID);
		activity.clearKeepScreenOn();
		activity.startNowPlayingScreenUpdates();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Track-info updates are stopped only after every field is assigned and before
		// showingTrackInfo is set.
		activity.stopTrackInfoUpdates();
		activity.showingTrackInfo = true;
		activity.showDialog(Shoutcastradio_1584007596_2721d6bc42.GET_TRACK_INFO_DIALOG_ID);
	}
}
