/*
 * Shows dialog 2 on Shoutcastradio_1584017677_842161311c for one item when no track info is
 * available. It first closes dialog 3 and calls cancelTrackInfoTimeout and
 * releaseTrackInfoRequest, then fills the fields from the item alone.
 */
package net.mivorio.dev278432.app406510;

// Shoutcastradio_1584017677_842161311c
    final class Shoutcastradio_1584017677_842161311cShowTrackInfoRunnable implements Runnable {
        final Shoutcastradio_1584017677_842161311c activity;
        final AudioItem item;

        Shoutcastradio_1584017677_842161311cShowTrackInfoRunnable(final Shoutcastradio_1584017677_842161311c activity,
                                    final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This shows the dialog without track info: only title and description come from the
            // item, and the other fields are blank.
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoTimeout();
            // On this path releaseTrackInfoRequest runs before the fields are set, while the
            // callback path calls it only after updateTrackInfoDialog.
            this.activity.releaseTrackInfoRequest();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // Runs after every field is set and before showDialog(2).
            this.activity.updateTrackInfoDialog();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }
