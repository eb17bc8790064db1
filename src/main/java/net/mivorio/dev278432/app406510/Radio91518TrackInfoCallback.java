/*
 * Applies a TrackInfo lookup for one item to the outer Radio91518 and opens dialog 2 after
 * removing dialog 3. Title and description come from the item, and artist, album and year come
 * from the lookup.
 */
package net.mivorio.dev278432.app406510;

final class Radio91518TrackInfoCallback
    implements TrackInfoCallback
{

    Radio91518TrackInfoCallback(Radio91518 radio, AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null lookup makes those three fields empty strings; shoutcast is empty in both cases.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Radio91518 outer;
    final AudioItem item;
}
