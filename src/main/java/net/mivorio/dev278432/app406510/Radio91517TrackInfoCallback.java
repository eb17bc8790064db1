package net.mivorio.dev278432.app406510;

final class Radio91517TrackInfoCallback implements TrackInfoCallback {
    final Radio91517 this$0;
    final AudioItem val$a;

    Radio91517TrackInfoCallback(Radio91517 radio91517, AudioItem audioItem) {
        this.this$0 = radio91517;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo md) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = val$a.title;
        if (md != null) {
            this$0.trackArtist = md.artist;
            this$0.trackAlbum = md.album;
            this$0.trackYear = md.year;
        }
        else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.updateTrackInfoFields();
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
