/*
 * Receives a TrackInfo lookup result for one item and shows it. After dialog 3 is removed and the
 * fields are reset, the item supplies title and description and the lookup supplies artist, album
 * and year.
 */
package net.mivorio.dev278432.app406510;

final class Radio87531TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio87531 radio;
  final AudioItem item;

  Radio87531TrackInfoCallback(Radio87531 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // With a null result the three looked-up fields become empty strings, so the dialog still
    // opens with the item's own title.
    if (trackInfo != null)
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
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
