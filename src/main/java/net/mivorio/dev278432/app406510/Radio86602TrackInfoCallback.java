/*
 * TrackInfoCallback that copies a fetched TrackInfo for one AudioItem into the radio's fields.
 * Title and description always come from the item. Artist, album and year come from the result, or
 * become empty strings when the result is null. Shoutcast is always cleared. Dialog 3 is removed
 * first, and dialog 2 is shown last, after the showing flag is set and the views are refreshed.
 */
package net.mivorio.dev278432.app406510;

final class Radio86602TrackInfoCallback implements TrackInfoCallback {
    final Radio86602 radio;
    final AudioItem item;

    Radio86602TrackInfoCallback(Radio86602 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();
        radio.trackInfoTitle = this.item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.loadTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoView();
        radio.showDialog(2);
    }
}
