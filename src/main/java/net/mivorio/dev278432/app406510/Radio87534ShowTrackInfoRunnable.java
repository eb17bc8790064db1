package net.mivorio.dev278432.app406510;

final class Radio87534ShowTrackInfoRunnable
    implements Runnable
{

    final Radio87534 this$0;
    final AudioItem item;

    /**
     * Shows only the item's own title and description, with every looked-up field blank.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Refreshes the views right after clearing, before the new fields are set.
        // prepareTrackInfo then works from the filled-in fields.
        this$0.updateTrackInfoViews();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio87534ShowTrackInfoRunnable(Radio87534 radio87534_1, AudioItem audioitem)
    {
        this$0 = radio87534_1;
        item = audioitem;
    }
}
