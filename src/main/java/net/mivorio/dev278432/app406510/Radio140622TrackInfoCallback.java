/*
 * Fills Radio140622's track fields when a lookup ends and shows dialog 2 in place of dialog 3.
 * Title and description come from the item; artist, album and year come from the result, or are
 * empty strings when it is null; the shoutcast text is blank. prepareTrackInfoDialog runs after
 * refreshTrackInfo and trackInfoShowing are set.
 */
package net.mivorio.dev278432.app406510;

final class Radio140622TrackInfoCallback implements TrackInfoCallback {

	final Radio140622 radio;
	final AudioItem item;

	Radio140622TrackInfoCallback (final Radio140622 thiz, final AudioItem track) {
		radio = thiz;
		item = track;
	}

    @Override
    public final void onTrackInfo (final TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfoLoading();
        radio.trackTitle = item.title;
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfo();
        radio.trackInfoShowing = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
