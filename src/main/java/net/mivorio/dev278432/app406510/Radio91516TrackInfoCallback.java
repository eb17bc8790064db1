/*
 * Copies a TrackInfo lookup for one item into Radio91516's track fields and opens dialog 2 after
 * removing dialog 3. Title and description come from the item, and shoutcast is set empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio91516TrackInfoCallback implements TrackInfoCallback {
    final Radio91516 radio;
    final AudioItem item;

    Radio91516TrackInfoCallback(Radio91516 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // When the lookup is null, artist, album and year become empty strings instead of copies.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoView();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoUi();
        radio.showDialog(2);
    }
}
