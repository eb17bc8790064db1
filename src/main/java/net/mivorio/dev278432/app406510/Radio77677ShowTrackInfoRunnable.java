/*
 * Opens dialog 2 for an AudioItem without any looked-up tags: the title and description come from
 * the item, and the artist, album, year and shoutcast fields are set to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio77677ShowTrackInfoRunnable implements Runnable {
    final Radio77677 radio;
    final AudioItem item;

    Radio77677ShowTrackInfoRunnable(Radio77677 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called after all six trackInfo fields are assigned and before the flag is set and the
        // dialog is shown.
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
