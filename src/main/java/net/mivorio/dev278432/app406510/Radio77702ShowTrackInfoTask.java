/*
 * Runnable that resets the activity's track-info state from the AudioItem alone. It keeps title
 * and description, blanks artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio77702ShowTrackInfoTask
  implements Runnable {
  Radio77702ShowTrackInfoTask(Radio77702 radio,
                    AudioItem item) {
    this.radio = radio;
    this.item = item;
  }


  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfoState();
    radio.updateTrackInfoView();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.setTrackInfoFlags();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final Radio77702 radio;
  final AudioItem item;
}
