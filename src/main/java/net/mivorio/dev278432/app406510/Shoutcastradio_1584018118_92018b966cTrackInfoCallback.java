/*
 * Copies a TrackInfo result for one audio item into the activity's track-info fields, runs
 * setTrackInfo once all six are assigned, and opens dialog 2 after removing dialog 3 and calling
 * clearProgress.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584018118_92018b966cTrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1584018118_92018b966c radio;
	final  AudioItem item;

	Shoutcastradio_1584018118_92018b966cTrackInfoCallback(Shoutcastradio_1584018118_92018b966c activity, AudioItem item)
	{
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.clearProgress();
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year; the dialog still opens.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.setTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.setupDialogHandler();
		this.radio.showDialog(2);
	}
};
