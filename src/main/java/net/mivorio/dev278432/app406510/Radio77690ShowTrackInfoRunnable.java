/*
 * Runnable that swaps dialog 3 for dialog 2, showing only the item's title and description with
 * artist, album, year and Shoutcast blank.
 */
package net.mivorio.dev278432.app406510;

/**
 * Shows track info from the item alone. Note that setupTrackView runs here before the fields are
 * filled.
 */
final class Radio77690ShowTrackInfoRunnable implements Runnable {
    final Radio77690 radio;
    final AudioItem item;

    Radio77690ShowTrackInfoRunnable(Radio77690 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.updateFavoriteIcon();
        this.radio.setupTrackView();
        this.radio.trackInfoTitle = this.item.title;
        // Blanked so that values from an earlier item do not appear in the dialog.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackViewCounts();
        // Set before showDialog(2), so the flag is already true when the dialog is requested.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
