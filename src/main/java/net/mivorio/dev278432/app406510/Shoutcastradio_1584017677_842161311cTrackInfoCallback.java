/*
 * Copies a TrackInfo result for one audio item into the activity's track-info fields and opens
 * dialog 2. Dialog 3 is removed and cancelTrackInfoTimeout runs before any field changes, and
 * releaseTrackInfoRequest runs only after showingTrackInfo is set.
 */
package net.mivorio.dev278432.app406510;

// Shoutcastradio_1584017677_842161311c
    final class Shoutcastradio_1584017677_842161311cTrackInfoCallback implements TrackInfoCallback {
        final Shoutcastradio_1584017677_842161311c activity;
        final AudioItem item;

        Shoutcastradio_1584017677_842161311cTrackInfoCallback(final Shoutcastradio_1584017677_842161311c activity,
                                    final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoTimeout();
            this.activity.trackInfoTitle = this.item.title;
            // A null result leaves artist, album and year as empty strings; the dialog still
            // opens.
            if (info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // Called only after all six fields hold their new values.
            this.activity.updateTrackInfoDialog();
            this.activity.showingTrackInfo = true;
            this.activity.releaseTrackInfoRequest();
            this.activity.showDialog(2);
        }
    }
