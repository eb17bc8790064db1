/*
 * Shows fetched track details for an item: title and description come from the item, and artist,
 * album and year come from the result. It then copies the data to the clipboard and shows dialog 2
 * in place of dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio188776TrackInfoDialogCallback implements TrackInfoCallback
{
    final Radio188776 radio;
    final AudioItem item;

    Radio188776TrackInfoDialogCallback(Radio188776 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoDialogData();
        radio.trackInfoTitle = item.title;
        // A null result is not treated as an error; the dialog still opens with the item's own
        // title and description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before this call, so dialog 2 shows this item.
        radio.copyTrackInfoToClipboard();
        radio.showingTrackInfo = true;
        radio.prepareForDialog();
        radio.showDialog(2);
    }
}
