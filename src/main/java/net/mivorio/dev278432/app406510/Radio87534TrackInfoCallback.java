/*
 * Turns a TrackInfo lookup for one item into the radio's track fields and opens dialog 2. The item
 * gives title and description, the lookup gives artist, album and year, and shoutcast is always
 * empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio87534TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio87534 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = item.title;
        // If the lookup returned null, those three fields are set to empty strings; otherwise they
        // are copied as given.
        if(info != null)
        {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.prepareTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfoViews();
        this.radio.showDialog(2);
    }

    Radio87534TrackInfoCallback(Radio87534 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
