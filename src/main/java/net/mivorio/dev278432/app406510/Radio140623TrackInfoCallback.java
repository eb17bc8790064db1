/*
 * Copies a finished lookup for one item into Radio140623's track-info fields. It resets the
 * scroll, sets showingTrackInfo and calls saveListState before dialog 2 replaces dialog 3. A null
 * result blanks artist, album and year, and the shoutcast text is always blank.
 */
package net.mivorio.dev278432.app406510;

final class Radio140623TrackInfoCallback
    implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoYear = outer.trackInfoAlbum = outer.trackInfoArtist = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.saveListState();
		outer.showDialog(2);
	}

	final Radio140623 outer;
	final AudioItem item;

    Radio140623TrackInfoCallback(Radio140623 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
    }
}
