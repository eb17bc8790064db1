/*
 * Applies a TrackInfo lookup for one item and opens DIALOG_SHOWTRACKINFO once the DIALOG_PROGRESS
 * dialog is removed. Title and description come from the item, artist, album and year come from
 * the lookup, and shoutcast is empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio91514TrackInfoCallback implements TrackInfoCallback
{
  final Radio91514 radio;
  final AudioItem item;

  Radio91514TrackInfoCallback(Radio91514 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(Radio91514.DIALOG_PROGRESS);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // For a null lookup the three fields are set to empty strings, so the dialog still shows the
    // item's title.
    if(trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoFields();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(Radio91514.DIALOG_SHOWTRACKINFO);
  }
}
