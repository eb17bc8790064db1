/*
 * Fills the activity's track-info fields from a looked-up TrackInfo plus the audio item's title
 * and description, then shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio128858TrackInfoLoadedListener implements TrackInfoCallback {
    final /*default*/ AudioItem audioItem;

    final /*default*/ Radio128858 radio;

    /*default*/ Radio128858TrackInfoLoadedListener(Radio128858 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.dismissLoadingState();
        this.radio.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // Always cleared here; this path never fills the shoutcast field.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;

        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfoView();
        this.radio.showDialog(2);
    }
}
