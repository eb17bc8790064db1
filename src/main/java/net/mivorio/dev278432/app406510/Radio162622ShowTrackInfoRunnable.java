/*
 * Replaces the pending fetch dialog with the track info dialog. It works in order: remove that
 * dialog, clear and prepare the activity's shared track info fields, fill them, reset scroll, set
 * the showing flag, then show.
 */
package net.mivorio.dev278432.app406510;

// Shows the track info dialog with only the play item's own title and description
final class Radio162622ShowTrackInfoRunnable implements Runnable {
    final Radio162622 activity;
    final AudioItem playItem;

    Radio162622ShowTrackInfoRunnable(Radio162622 activity, AudioItem audioItem) {
        this.activity = activity;
        this.playItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Radio162622.DIALOG_GET_TRACK_INFO);
        activity.clearTrackInfo();
        activity.prepareTrackInfo();
        activity.trackInfoTitle = this.playItem.title;
        // Fields the play item has no value for are set to empty strings.
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.playItem.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Radio162622.DIALOG_TRACK_INFO);
    }
}
