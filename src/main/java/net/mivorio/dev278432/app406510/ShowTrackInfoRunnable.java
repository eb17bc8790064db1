/*
 * Shows the track-info dialog from the item's own title and description alone: it closes the
 * fetching-progress dialog, drops any pending request and idle callback, blanks artist, album,
 * year and Shoutcast fields, refreshes the info, marks it showing, then opens the dialog.
 */
package net.mivorio.dev278432.app406510;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio114416 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio114416 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 shows the fetching progress, dialog 2 the track info
        activity.removeDialog(3);
        activity.removeTrackInfoIdleCallback();
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio114416.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
