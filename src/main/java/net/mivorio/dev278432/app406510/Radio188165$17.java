package net.mivorio.dev278432.app406510;

final class Radio188165$17 implements Runnable {

    final AudioItem item;
    final Radio188165 radio;

    Radio188165$17(final Radio188165 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio188165.resetTrackState(radio);
        Radio188165.refreshViews(radio);
        radio.infoTitle = this.item.title;
        radio.infoArtist = "";
        radio.infoSong = "";
        radio.infoAlbum = "";
        radio.infoDetails = "";
        radio.infoUrl = this.item.url;
        Radio188165.updateDisplay(radio);
        radio.infoAvailable = true;
        radio.showDialog(2);
    }
}
