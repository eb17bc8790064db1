/*
 * Fills a Radio77428's track-info fields when a track info lookup returns, then shows dialog 2
 * after removing dialog 3. Title and description come from the item, and artist, album and year
 * come from the result when it is non-null.
 */
package net.mivorio.dev278432.app406510;

final class Radio77428TrackInfoDialogCallback implements TrackInfoCallback {
        final Radio77428 radio;
        final AudioItem item;

        Radio77428TrackInfoDialogCallback(Radio77428 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            this.radio.removeDialog(3);
            this.radio.stopTrackInfoTimeout();
            this.radio.trackInfoTitle = this.item.title;
            if(trackinfo != null)
            {
                this.radio.trackInfoArtist = trackinfo.artist;
                this.radio.trackInfoAlbum = trackinfo.album;
                this.radio.trackInfoYear = trackinfo.year;
            } else
            {
                // A null result blanks these three instead of keeping a previous item's values.
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            // The Shoutcast field is cleared on both paths.
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.setTrackInfoDialogText();
            this.radio.showingTrackInfo = true;
            // Here resetTrackInfoTimeout runs after the fields are set and the flag is raised,
            // just before showDialog.
            this.radio.resetTrackInfoTimeout();
            this.radio.showDialog(2);
        }
    }
