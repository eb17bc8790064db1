/*
 * Applies a TrackInfo result to Radio159615 and shows dialog 2. Dialog 3 is removed and
 * resetTrackInfo is called first. Then title and description are copied from the held item, and
 * artist, album and year from the result. Shoutcast is always an empty string.
 */
package net.mivorio.dev278432.app406510;

final class Radio159615TrackInfoCallback implements TrackInfoCallback
{
    final Radio159615 radio;
    final AudioItem item;

    Radio159615TrackInfoCallback(Radio159615 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null info still leads to the dialog, with artist, album and year as empty strings.
        if (info != null)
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
        this.radio.trackInfoDescription = this.item.description;
        // Shown from the top once every field is filled in.
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        // updatePlaybackUi runs after showingTrackInfo is set and just before dialog 2 is shown.
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
    }
}
