/*
 * A TrackInfoCallback that sets the activity's track-info fields for one AudioItem, taking artist,
 * album and year from the TrackInfo when there is one. It then shows the info and opens dialog 2,
 * calling prepareTrackInfoDlg only after every field is set.
 */
package net.mivorio.dev278432.app406510;

final class Radio188167TrackInfoReadyCallback implements TrackInfoCallback {

    final Radio188167 radio;
    final AudioItem item;

    Radio188167TrackInfoReadyCallback(final Radio188167 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo gives blank strings rather than nulls, so the dialog still opens with
        // the item's own title and description.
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
        this.radio.showTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDlg();
        this.radio.showDialog(2);
    }

}
