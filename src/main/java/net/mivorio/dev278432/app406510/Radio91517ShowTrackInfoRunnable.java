/*
 * Shows dialog 2 for one item without lookup data: title and description come from the item, and
 * the other four track fields are set to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio91517ShowTrackInfoRunnable implements Runnable {
    final Radio91517 radio;
    final AudioItem item;

    Radio91517ShowTrackInfoRunnable(Radio91517 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // Runs only after all six fields are assigned, while prepareTrackInfoDialog above runs
        // before them.
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
