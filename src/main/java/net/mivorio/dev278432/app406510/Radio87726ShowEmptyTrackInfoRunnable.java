/*
 * Fills the activity's track-info fields from the audio item alone, using its title and
 * description and leaving artist, album, year and shoutcast blank, then redraws the views and
 * shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio87726ShowEmptyTrackInfoRunnable implements Runnable {

    final Radio87726 radio;
    final AudioItem item;

    Radio87726ShowEmptyTrackInfoRunnable(Radio87726 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog rather than only hiding it, so it is built
        // again if shown later.
        this.radio.removeDialog(3);
        this.radio.dismissDialogs();
        this.radio.refreshControls();
        this.radio.trackInfoTitle  = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum  = "";
        this.radio.trackInfoYear   = "";
        this.radio.trackInfoShoutcast   = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;

        // Show the information in a dialog
        this.radio.showDialog(2);
    }
}
