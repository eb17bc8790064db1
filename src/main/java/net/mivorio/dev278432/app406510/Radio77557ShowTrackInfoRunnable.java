/*
 * Shows dialog 2 for one AudioItem with only title and description, blanking artist, album, year
 * and shoutcast, after removing dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio77557ShowTrackInfoRunnable
    implements Runnable
{

    /**
     * Only stores references; a null item fails only when run reads item.title.
     */
    Radio77557ShowTrackInfoRunnable(Radio77557 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissLastDialogIfNewerThanMillis();
        // Called before the fields are written here, whereas Radio77557TrackInfoCallback calls it
        // after refreshTrackInfoText and the flag.
        radio.clearTrackInfoData();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio77557 radio;
    final AudioItem item;
}
