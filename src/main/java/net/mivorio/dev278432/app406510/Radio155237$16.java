package net.mivorio.dev278432.app406510;

final class Radio155237$16 implements TrackInfoCallback {

    final Radio155237 this$0;
    final AudioItem val$item;

    Radio155237$16(Radio155237 radio155237, AudioItem audioitem) {
        this$0 = radio155237;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Radio155237.resetTrackInfo(this$0);
        this$0.trackTitle = val$item.title;
        // A null info still shows dialog 2. Artist, album and year are cleared so values from the
        // previous track do not remain.
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio155237.refreshTrackInfo(this$0);
    	// The flag is set before saveListState, so the saved state includes it.
    	this$0.showingTrackInfo = true;
    	Radio155237.saveListState(this$0);
        this$0.showDialog(2);
    }
}
