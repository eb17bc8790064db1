/*
 * Shows dialog 2 for one item using only its title and description, after dialog 3 is removed and
 * earlier state is cleared; artist, album, year and shoutcast text are blanked.
 */
package net.mivorio.dev278432.app406510;

final class Radio115909ShowTrackInfoRunnable implements Runnable {
    private final Radio115909 radio;
    private final AudioItem item;

    Radio115909ShowTrackInfoRunnable(Radio115909 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        // Runs only after every field is set and before showingTrackInfo is raised and dialog 2 is
        // shown.
        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
