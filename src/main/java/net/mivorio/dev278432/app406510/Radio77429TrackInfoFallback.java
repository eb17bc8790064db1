/*
 * Runnable that shows dialog 2 for an AudioItem without looked-up details: title and description
 * come from the item, and artist, album, year and shoutcast are blank.
 */
package net.mivorio.dev278432.app406510;

final class Radio77429TrackInfoFallback implements Runnable
{
    final Radio77429 activity;
    final AudioItem audioItem;
    
    Radio77429TrackInfoFallback(Radio77429 radio, AudioItem item)
    {
        this.activity = radio;
        this.audioItem = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike the callback, this notifies listeners right after the reset, before the fields
        // are filled.
        activity.notifyTrackInfoChanged();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
