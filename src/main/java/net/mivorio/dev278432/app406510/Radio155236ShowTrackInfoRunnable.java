/*
 * Shows an item's track info without loaded data: it closes the progress dialog, fills the title
 * and description, blanks the rest and opens the info dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio155236ShowTrackInfoRunnable implements Runnable {
final Radio155236 radio;
final AudioItem item;
Radio155236ShowTrackInfoRunnable(Radio155236 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
}

@Override
public final void run() {
    radio.removeDialog(Radio155236.GET_TRACK_INFO_DIALOG);

    radio.clearTrackInfo();

    // Here the dialog is prepared before the fields are set.
    radio.prepareTrackInfoDialog();
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;

    radio.resetTrackInfoScroll();
    radio.showingTrackInfo = true;
    radio.showDialog(Radio155236.TRACK_INFO_DIALOG);
}
}
