package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blanked. Here the dialog is prepared before the fields are filled.
 */
final class Radio86589TrackInfoReadyRunnable implements Runnable {
    final Radio86589 activity;
    final AudioItem item;

    Radio86589TrackInfoReadyRunnable(Radio86589 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        final Radio86589 radio86589 = activity;
        radio86589.removeDialog(3);
        radio86589.clearTrackInfoViews();
        radio86589.prepareTrackInfoDialog();
        radio86589.trackTitle = item.title;
        radio86589.trackArtist = "";
        radio86589.trackAlbum = "";
        radio86589.trackYear = "";
        radio86589.trackShoutcast = "";
        radio86589.trackDescription = item.description;
        radio86589.refreshTrackInfoViews();
        radio86589.showingTrackInfo = true;
        radio86589.showDialog(2);
    }
}
