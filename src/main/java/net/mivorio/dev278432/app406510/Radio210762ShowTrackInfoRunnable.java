/*
 * Fills the Radio210762 track fields from the item alone and sets artist, album, year and
 * shoutcast to empty strings. It then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio210762ShowTrackInfoRunnable implements Runnable {
    final Radio210762 radio;
    final AudioItem item;

    Radio210762ShowTrackInfoRunnable(Radio210762 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Runs before the fields are set, unlike Radio210762TrackInfoCallback, which runs it after
        // updateTrackInfoFields.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
