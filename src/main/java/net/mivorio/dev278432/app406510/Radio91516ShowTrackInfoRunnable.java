/*
 * Opens dialog 2 for one item without lookup data: title and description come from the item, and
 * the other four fields are set to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio91516ShowTrackInfoRunnable implements Runnable {
    final Radio91516 radio;
    final AudioItem item;

    Radio91516ShowTrackInfoRunnable(Radio91516 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Runs before the fields below are assigned, unlike prepareTrackInfoView.
        radio.updateTrackInfoUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
