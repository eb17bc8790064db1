package net.mivorio.dev278432.app406510;

final class Radio91518$17
    implements Runnable
{

    Radio91518$17(Radio91518 radio91518, AudioItem audioitem)
    {
        outer = radio91518;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This shows the item's own title and description, with every other track field blank.
        outer.removeDialog(3);
        Radio91518.resetTrackState(outer);
        // Here the dialog is prepared before the fields are filled, unlike the TrackInfoCallback
        // path.
        Radio91518.prepareTrackDialog(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio91518.refreshTrackViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio91518 outer;
    final AudioItem item;
}
