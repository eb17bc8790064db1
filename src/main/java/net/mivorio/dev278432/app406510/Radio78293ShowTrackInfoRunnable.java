/*
 * Runnable that swaps the radio's dialog 3 for dialog 2 and fills the radio's track info fields
 * from the audio item alone. Title and description are copied from the item, while artist, album,
 * year and the shoutcast text are set to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio78293ShowTrackInfoRunnable implements Runnable {
    final Radio78293 radio;
    final AudioItem item;

    Radio78293ShowTrackInfoRunnable(Radio78293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
