package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio77426TrackInfoFallback implements Runnable {
    final Radio77426 radio;
    final AudioItem item;

    Radio77426TrackInfoFallback(Radio77426 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Here the view is prepared before the fields are set, while Radio77426TrackInfoLoadedCallback
        // prepares it after the refresh.
        radio.prepareTrackInfoView();
        radio.trackTitle = item.title;
        // No lookup result exists, so every field except the item's title and description is
        // blank.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
