/*
 * Fills the radio's track-info fields for an item with no stream details: title and description
 * come from the item, and artist, album, year and shoutcast are blanked. The view is then
 * refreshed, and dialog 3 is replaced by dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class EmptyTrackInfoTask implements Runnable {
    final Radio77689 radio;
    final AudioItem item;

    EmptyTrackInfoTask(Radio77689 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoView();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
