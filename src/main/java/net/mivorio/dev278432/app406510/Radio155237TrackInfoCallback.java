package net.mivorio.dev278432.app406510;

final class Radio155237TrackInfoCallback implements TrackInfoCallback {

    final Radio155237 this$0;
    final AudioItem val$item;

    Radio155237TrackInfoCallback(Radio155237 radio155237, AudioItem audioitem) {
        this$0 = radio155237;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null info still shows dialog 2. Artist, album and year are cleared so values from the
        // previous track do not remain.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
    	// The flag is set before saveListState, so the saved state includes it.
    	this$0.showingTrackInfo = true;
    	this$0.saveListState();
        this$0.showDialog(2);
    }
}
