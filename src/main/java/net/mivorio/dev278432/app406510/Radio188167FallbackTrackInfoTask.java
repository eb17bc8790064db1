/*
 * A Runnable that fills Radio188167's track-info fields from the AudioItem alone, with title and
 * description only and the other fields blank, and then shows dialog 2. It is the path used when
 * no detailed track info is available.
 */
package net.mivorio.dev278432.app406510;

final class Radio188167FallbackTrackInfoTask implements Runnable {

    final Radio188167 radio;
    final AudioItem item;

    Radio188167FallbackTrackInfoTask(final Radio188167 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, not just dismissed, so it is rebuilt the next time it is shown.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // This is called before the fields are set, unlike the order in Radio188167TrackInfoReadyCallback.
        this.radio.prepareTrackInfoDlg();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
