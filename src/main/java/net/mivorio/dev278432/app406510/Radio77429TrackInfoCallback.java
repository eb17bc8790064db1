/*
 * Fills Radio77429's track-info fields from a TrackInfo result for one AudioItem and then shows
 * dialog 2 after removing dialog 3. Title and description come from the AudioItem; artist, album
 * and year come from the result, or are blank when it is null. The view is refreshed only after
 * every field is set, and listeners are notified after showingTrackInfo becomes true.
 */
package net.mivorio.dev278432.app406510;

final class Radio77429TrackInfoCallback implements TrackInfoCallback
{
    final Radio77429 activity;
    final AudioItem audioItem;
    
    Radio77429TrackInfoCallback(Radio77429 radio, AudioItem item)
    {
        this.activity = radio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.notifyTrackInfoChanged();
        activity.showDialog(2);
    }
}
