/*
 * Stores a TrackInfo result on Radio155238 and shows TRACK_INFO_STREAM_DIALOG. It removes
 * TRACK_INFO_WAIT_DIALOG and calls clearTrackInfo, then takes title and description from the held
 * item and artist, album and year from the result. A null result leaves those three as empty
 * strings, and shoutcast is always empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio155238TrackInfoCallback implements TrackInfoCallback {

    final Radio155238 outer;
    final AudioItem item;

    Radio155238TrackInfoCallback(Radio155238 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(Radio155238.TRACK_INFO_WAIT_DIALOG);

        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;

        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after every field, the scroll reset and
        // showingTrackInfo are in place.
        outer.prepareTrackInfoDialog();
        outer.showDialog(Radio155238.TRACK_INFO_STREAM_DIALOG);
    }
}
