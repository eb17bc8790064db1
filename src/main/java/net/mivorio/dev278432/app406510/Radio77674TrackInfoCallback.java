/*
 * Handles a finished track-info lookup for one AudioItem by copying the result into Radio77674's
 * trackInfo fields and then opening dialog 2. The item supplies the title and description, and the
 * TrackInfo supplies the artist, album and year.
 */
package net.mivorio.dev278432.app406510;

final class Radio77674TrackInfoCallback implements TrackInfoCallback
{
  final Radio77674 radio;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.stopTrackInfoLoading();
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, but artist, album and year are set to empty strings
    // instead of keeping values from an earlier call.
    if(info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoLabels();
    radio.showingTrackInfo = true;
    radio.resetTrackInfo();
    radio.showDialog(2);
  }

  Radio77674TrackInfoCallback(Radio77674 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
