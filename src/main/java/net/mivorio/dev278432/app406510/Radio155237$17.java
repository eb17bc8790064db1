package net.mivorio.dev278432.app406510;

final class Radio155237$17 implements Runnable {

    final Radio155237 this$0;
    final AudioItem val$item;

    Radio155237$17(Radio155237 radio155237, AudioItem audioitem) {
        this$0 = radio155237;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio155237.resetTrackInfo(this$0);
        // saveListState runs here before showingTrackInfo is set to true.
        Radio155237.saveListState(this$0);
        // Track fields come from the item alone. Artist, album, year and the Shoutcast text are
        // left blank.
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio155237.refreshTrackInfo(this$0);
    	this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
