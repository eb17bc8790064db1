/*
 * Runnable that replaces the track-info loading dialog of a Radio140768 with the track info
 * dialog, filled from an AudioItem. Only the title and description come from the item; the other
 * info fields are cleared, the scroll position is reset, and showingTrackInfo is set before the
 * dialog opens.
 */
package net.mivorio.dev278432.app406510;

final class Radio140768ShowTrackInfoTask implements Runnable {

    final Radio140768 radio;
    final AudioItem item;

    Radio140768ShowTrackInfoTask(Radio140768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio140768.DIALOG_GET_TRACK_INFO);
        radio.resetTrackInfo();
        // The dialog is prepared before the fields are filled, the reverse of
        // Radio140768TrackInfoLoadCallback.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle         = item.title;
        // Cleared so that values from an earlier track don't show alongside this item's title.
        radio.trackInfoArtist        = "";
        radio.trackInfoAlbum         = "";
        radio.trackInfoYear          = "";
        radio.trackInfoShoutcast     = "";
        radio.trackInfoDescription   = item.description;
        radio.resetTrackInfoScroll();
        // Set before showDialog so the flag is already true when the dialog appears.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio140768.DIALOG_TRACK_INFO);
    }

}
