package net.mivorio.dev278432.app406510;

final class Radio131028TrackInfoCallback implements TrackInfoCallback {
    final Radio131028 this$0;
    final AudioItem val$item;

    Radio131028TrackInfoCallback(Radio131028 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override // net.mivorio.dev278432.app406510.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfoIn) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.syncPlaybackUi();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are emptied so nothing from an earlier track
        // remains.
        if (trackInfoIn != null) {
            this.this$0.trackInfoArtist = trackInfoIn.artist;
            this.this$0.trackInfoAlbum = trackInfoIn.album;
            this.this$0.trackInfoYear = trackInfoIn.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // All trackInfo fields are filled before the dialog is prepared and shown.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoDisplayAfterAdelay();
        this.this$0.showDialog(2);
    }
}
