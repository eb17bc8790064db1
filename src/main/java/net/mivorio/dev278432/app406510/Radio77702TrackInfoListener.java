/*
 * TrackInfoCallback that fills the activity's track-info fields and swaps dialog 3 for dialog 2.
 * Title and description come from the AudioItem, while artist, album and year come from the
 * returned TrackInfo.
 */
package net.mivorio.dev278432.app406510;

final class Radio77702TrackInfoListener
		implements TrackInfoCallback {
	Radio77702TrackInfoListener(Radio77702 radio,
										AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoFlags();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoView();

		radio.showDialog(2);
	}

	final Radio77702 radio;
	final AudioItem item;
}
