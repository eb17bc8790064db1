package net.mivorio.dev278432.app406510;

final class Radio155237ShowTrackInfoRunnable implements Runnable {

    final Radio155237 this$0;
    final AudioItem val$item;

    Radio155237ShowTrackInfoRunnable(Radio155237 radio155237, AudioItem audioitem) {
        this$0 = radio155237;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // saveListState runs here before showingTrackInfo is set to true.
        this$0.saveListState();
        // Track fields come from the item alone. Artist, album, year and the Shoutcast text are
        // left blank.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
    	this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
