/*
 * Copies a TrackInfo result for one audio item into the activity's track-info fields and opens the
 * GET_TRACK_INFO_DIALOG_ID dialog once the GETTING_TRACK_INFO_DIALOG_ID dialog is removed.
 * clearKeepScreenOn runs before the fields are set, and track-info updates stop and now-playing
 * updates start on either side of the showingTrackInfo flag.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584007596_2721d6bc42TrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1584007596_2721d6bc42 activity;
	final AudioItem item;
	
	Shoutcastradio_1584007596_2721d6bc42TrackInfoCallback(Shoutcastradio_1584007596_2721d6bc42 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Shoutcastradio_1584007596_2721d6bc42.GETTING_TRACK_INFO_DIALOG_ID);
		activity.clearKeepScreenOn();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, but the dialog still opens.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.stopTrackInfoUpdates();
		activity.showingTrackInfo = true;
		activity.startNowPlayingScreenUpdates();
		activity.showDialog(Shoutcastradio_1584007596_2721d6bc42.GET_TRACK_INFO_DIALOG_ID);
	}
}
