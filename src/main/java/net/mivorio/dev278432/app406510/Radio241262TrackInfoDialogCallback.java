/*
 * Callback that fills Radio241262's track-info fields from the AudioItem plus the returned
 * TrackInfo, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio241262TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio241262 radio;
    final AudioItem item;

    Radio241262TrackInfoDialogCallback(Radio241262 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.handleTrackInfoIntent();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoLayout();
        radio.showingTrackInfo = true;
        // Prepared after the fields and layout are set, just before the dialog is shown.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
