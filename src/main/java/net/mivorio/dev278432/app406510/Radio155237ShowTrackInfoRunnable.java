/*
 * Shows DIALOG_TRACK_INFO on Radio155237 for an item with no looked-up track data. After
 * DIALOG_TRACK_INFO_WAIT is removed, the title and description come from the item and artist,
 * album, year and shoutcast are set to empty strings. The scroll is reset and showingTrackInfo is
 * set before the dialog is shown.
 */
package net.mivorio.dev278432.app406510;

final class Radio155237ShowTrackInfoRunnable implements Runnable {

    final Radio155237 radio;
    final AudioItem item;

    Radio155237ShowTrackInfoRunnable(Radio155237 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio155237.DIALOG_TRACK_INFO_WAIT);
        this.radio.resetTrackInfo();
        // Here saveListState runs before any field is filled, while Radio155237TrackInfoCallback
        // calls it only after showingTrackInfo is set.
        this.radio.saveListState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
    	this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio155237.DIALOG_TRACK_INFO);
    }
}
