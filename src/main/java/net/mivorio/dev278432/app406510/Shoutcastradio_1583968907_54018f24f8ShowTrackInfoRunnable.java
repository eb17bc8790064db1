/*
 * Opens dialog 2 for an item without looked-up metadata. Dialog 3 is removed, the track fields are
 * reset and the dialog is prepared, then title and description are taken from the item and artist,
 * album, year and shoutcast are set empty.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1583968907_54018f24f8ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1583968907_54018f24f8 radio;
    final AudioItem        item;

    Shoutcastradio_1583968907_54018f24f8ShowTrackInfoRunnable(Shoutcastradio_1583968907_54018f24f8 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // updateTrackInfoFields runs only after every field has been assigned.
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
