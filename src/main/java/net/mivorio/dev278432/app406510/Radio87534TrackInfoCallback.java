package net.mivorio.dev278432.app406510;

final class Radio87534TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio87534 this$0;
    final AudioItem item;

    /**
     * The title and description always come from the item. Artist, album and year come from the
     * lookup, or are blank when it found nothing.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            // Empty strings rather than null, so the views and prepareTrackInfo never receive null
            // for these fields.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Must run after every field above has been set.
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoViews();
        this$0.showDialog(2);
    }

    Radio87534TrackInfoCallback(Radio87534 radio87534_1, AudioItem audioitem)
    {
        this$0 = radio87534_1;
        item = audioitem;
    }
}
