/*
 * Track-info callback that closes the metadata dialog, fills the track fields from the audio item
 * and the received info, then updates the views, marks the info as showing, refreshes and shows
 * the track-info dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio86601TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Radio86601 radio;
    private final AudioItem item;

    Radio86601TrackInfoLoadedCallback(Radio86601 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(Radio86601.DIALOG_TRACK_METADATA);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null info still produces a dialog: artist, album and year become empty strings while
        // title and description come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDialog();
        radio.showDialog(Radio86601.DIALOG_TRACK_INFO);
    }
}
