/*
 * Callback that fills and shows the owner's info dialog when a TrackInfo lookup for one item
 * finishes: title and description come from the item, artist, album and year from the result, and
 * dialog 3 is dismissed before dialog 2 is shown.
 */
package net.mivorio.dev278432.app406510;

final class TrackInfoHandler
    implements TrackInfoCallback {
      TrackInfoHandler(Radio87530 radio, AudioItem item) {
        super();
        owner = radio;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo result) {
          owner.removeDialog(3);
          owner.setupInfoView();
          owner.infoTitle = item.title;
          // A null result still opens the dialog, with artist, album and year left empty.
          if(result != null) {
            owner.infoArtist = result.artist;
            owner.infoAlbum = result.album;
            owner.infoYear = result.year;
          } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
          }
          owner.infoShoutcast = "";
          owner.infoDescription = item.description;
          owner.showInfoSection();
          owner.showingTrackInfo = true;
          owner.focusInfoView();
          owner.showDialog(2);
      }
    private final Radio87530 owner;
    private final AudioItem item;
}
