/*
 * Shows track info from the audio item alone and uses the item's uri as the description. It
 * removes dialog 3, enables the request button, records the request, blanks the looked-up fields
 * and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio208495ShowTrackInfoRunnable implements Runnable {
    Radio208495ShowTrackInfoRunnable(final Radio208495 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.setRequestButtonEnabled();

        // Here the request is recorded before the fields are set, while the callback records it
        // after updating the description.
        radio.trackRequested();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.uri;
        radio.updateDescription();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }

    final Radio208495 radio;

    final AudioItem item;
};
