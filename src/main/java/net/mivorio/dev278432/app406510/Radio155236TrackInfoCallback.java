/*
 * Fills the track fields of Radio155236 from a TrackInfo result, then shows TRACK_INFO_DIALOG. It
 * first removes GET_TRACK_INFO_DIALOG and calls clearTrackInfo. Title and description then come
 * from the held AudioItem, and artist, album and year come from the result. trackShoutcast is
 * always set to an empty string.
 */
package net.mivorio.dev278432.app406510;

final class Radio155236TrackInfoCallback implements TrackInfoCallback {
final Radio155236 radio;
final AudioItem item;
Radio155236TrackInfoCallback(Radio155236 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo track) {
    radio.removeDialog(Radio155236.GET_TRACK_INFO_DIALOG);
    radio.clearTrackInfo();
    radio.trackTitle = item.title;
    // A null TrackInfo does not stop the dialog; title and description still come from the item,
    // and artist, album and year become empty strings.
    if (track != null) {
        radio.trackArtist = track.artist;
        radio.trackAlbum = track.album;
        radio.trackYear = track.year;
    } else {
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    // All track fields are set before showDialog(2).
    radio.resetTrackInfoScroll();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(Radio155236.TRACK_INFO_DIALOG);
}
}
