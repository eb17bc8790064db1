/*
 * Shows track info built from the audio item alone. It clears the pending state, refreshes the
 * display, fills in title and description, blanks the other fields and opens the shoutcast track
 * info dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio188162ShowTrackInfoRunnable  implements Runnable {
    private final AudioItem item;
    private final Radio188162 radio;

    Radio188162ShowTrackInfoRunnable(final Radio188162 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio188162.DIALOG_GETTING_TRACKINFO);
        this.radio.clearPendingState();
        // The display is refreshed before the fields are set here, while the callback path
        // refreshes after setting them.
        this.radio.refreshDisplay();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio188162.DIALOG_TRACKINFO_SHOUTCAST);
    }
}
