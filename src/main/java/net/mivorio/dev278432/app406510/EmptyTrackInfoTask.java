package net.mivorio.dev278432.app406510;

/**
 * Shows the track-info dialog with only the item's title and description. Every other field is
 * blanked.
 */
final class EmptyTrackInfoTask implements Runnable {
    final Radio77689 radio;
    final AudioItem item;

    EmptyTrackInfoTask(Radio77689 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.radio.removeDialog(3);
        Radio77689.resetTrackInfoState(this.radio);
        Radio77689.prepareTrackInfoDialog(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio77689.refreshTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
