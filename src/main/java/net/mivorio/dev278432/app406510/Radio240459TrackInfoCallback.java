package net.mivorio.dev278432.app406510;

final class Radio240459TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio240459 this$0;

    Radio240459TrackInfoCallback(Radio240459 radio240459, AudioItem audioitem) {
        this.this$0 = radio240459;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.showAdvertisement();
        this$0.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so the previous track's artist, album and
        // year are not shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The fields must be filled before the overlay is drawn and dialog 2 is shown, since both
        // display them.
        this$0.drawTrackInfoOverlay();
        this$0.showingTrackInfo = true;
        this$0.startUpdatingTrackInfo();
        this$0.showDialog(2);
    }
}
