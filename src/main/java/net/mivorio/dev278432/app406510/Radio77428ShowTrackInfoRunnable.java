/*
 * Shows dialog 2 for an item using only its own title and description, with artist, album, year
 * and Shoutcast left blank. Dialog 3 is removed first.
 */
package net.mivorio.dev278432.app406510;

final class Radio77428ShowTrackInfoRunnable implements Runnable {
        final Radio77428 radio;
        final AudioItem item;

        Radio77428ShowTrackInfoRunnable(Radio77428 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.radio.removeDialog(3);
            this.radio.stopTrackInfoTimeout();
            // Both timeout calls run here before the fields are set, while
            // Radio77428TrackInfoDialogCallback calls resetTrackInfoTimeout only after the flag is
            // raised.
            this.radio.resetTrackInfoTimeout();
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            // Runs after all six track-info fields are assigned.
            this.radio.setTrackInfoDialogText();
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }
