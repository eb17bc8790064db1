/*
 * Fills the activity's track info fields from a loaded TrackInfo, or with blanks when none
 * arrived, then swaps the progress dialog for the track info dialog. The item supplies the title
 * and description, and the result supplies only the artist, album and year.
 */
package net.mivorio.dev278432.app406510;

final class Radio140768TrackInfoLoadCallback implements TrackInfoCallback {

    final Radio140768 radio;
    final AudioItem item;

    Radio140768TrackInfoLoadCallback(Radio140768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(Radio140768.DIALOG_GET_TRACK_INFO);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are shown blank.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both branches, since this path never fills it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The new info is shown from the top.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(Radio140768.DIALOG_TRACK_INFO);
    }

}
