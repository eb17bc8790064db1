/*
 * Runnable that opens dialog 2 for an item without looked-up track info. It removes dialog 3, then
 * clears and prepares the dialog. It fills the title and description from the item and leaves
 * artist, album, year and shoutcast blank.
 */
package net.mivorio.dev278432.app406510;

final class Radio77779ShowTrackInfoRunnable implements Runnable {
    final Radio77779 radio;
    final AudioItem item;

    Radio77779ShowTrackInfoRunnable(Radio77779 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoDialog();
        radio.prepareTrackInfoDialog();
        // The fields are set after prepareTrackInfoDialog. refreshTrackInfoFields then applies
        // them before dialog 2 is shown.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        // The flag is set only after the refresh and just before the dialog opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
