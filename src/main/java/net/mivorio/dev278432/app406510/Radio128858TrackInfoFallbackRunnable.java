/*
 * Shows the track-info dialog using only the audio item's own title and description, with artist,
 * album, year and shoutcast blanked.
 */
package net.mivorio.dev278432.app406510;

final class Radio128858TrackInfoFallbackRunnable implements Runnable {
    final /*default*/ AudioItem audioItem;

    final /*default*/ Radio128858 radio;

    /*default*/ Radio128858TrackInfoFallbackRunnable(Radio128858 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.dismissLoadingState();
        // The view is reset before the fields are filled, unlike Radio128858TrackInfoLoadedListener.
        this.radio.resetTrackInfoView();

        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;

        this.radio.updateTrackInfoFields();
        // Set before showDialog(2), so the activity already counts as showing track info when the
        // dialog is created.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
