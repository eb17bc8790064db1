/*
 * Copies a lookup result for one item into the radio's track info fields, refreshes the text and
 * shows dialog 2 after dialog 3 is removed.
 */
package net.mivorio.dev278432.app406510;

final class Radio77557TrackInfoCallback
    implements TrackInfoCallback
{

    Radio77557TrackInfoCallback(Radio77557 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.dismissLastDialogIfNewerThanMillis();
        radio.trackInfoTitle = item.title;
        // A null trackinfo still reaches showDialog, with artist, album and year blank; title and
        // description come from the item in both cases.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        // clearTrackInfoData runs after refreshTrackInfoText and the flag here, just before
        // showDialog, the reverse of Radio77557ShowTrackInfoRunnable.
        radio.clearTrackInfoData();
        radio.showDialog(2);
    }

    final Radio77557 radio;
    final AudioItem item;
}
