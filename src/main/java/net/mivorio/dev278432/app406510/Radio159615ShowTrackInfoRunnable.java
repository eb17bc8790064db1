package net.mivorio.dev278432.app406510;

final class Radio159615ShowTrackInfoRunnable implements Runnable
{
    final Radio159615 this$0;
    final AudioItem val$item;

    Radio159615ShowTrackInfoRunnable(Radio159615 pActivity, AudioItem pparam)
    {
        this.this$0 = pActivity;
        this.val$item = pparam;
    }


    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description, with every other field
        // blank.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.updatePlaybackUi();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Refreshed only after every field is filled in.
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
