package net.mivorio.dev278432.app406510;

final class Radio188170ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio188170 radio;

    Radio188170ShowTrackInfoRunnable(final Radio188170 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback that fills the fields from the item alone. Unlike the callback path, it calls
     * prepareTrackInfoDialog before the fields are set.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        // Empty strings keep values from a previous item off the dialog.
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
