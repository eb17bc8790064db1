/*
 * Fills Radio124106's track info fields for one AudioItem from a lookup result, then opens dialog
 * 2; the Shoutcast field is always emptied.
 */
package net.mivorio.dev278432.app406510;

final class Radio124106TrackInfoCallback implements TrackInfoCallback
{
  final Radio124106 radio;
  final AudioItem item;

  Radio124106TrackInfoCallback(Radio124106 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed and clearTrackInfo runs before any field is written.
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    // Title and description come from the item. Artist, album and year come from trackInfo, or
    // are empty when it is null.
    this.radio.trackInfoTitle = this.item.title;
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
    this.radio.updateTrackInfoFields();
    this.radio.showingTrackInfo = true;
    // prepareTrackInfoDialog runs only after the fields are set and updateTrackInfoFields has run;
    // the show runnable calls it before setting them.
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
