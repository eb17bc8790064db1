/*
 * Fills the activity's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast left blank. It then copies them to the clipboard and shows dialog 2 in place of dialog
 * 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio188776ShowTrackInfoRunnable implements Runnable
{
    final Radio188776 radio;
    final AudioItem item;

    Radio188776ShowTrackInfoRunnable(Radio188776 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoDialogData();
        radio.prepareForDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Copying comes after every field is set, so the clipboard gets this item's title and
        // description.
        radio.copyTrackInfoToClipboard();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
