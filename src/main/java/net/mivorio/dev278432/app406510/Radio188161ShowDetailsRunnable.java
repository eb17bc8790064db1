/*
 * Shows the track-info dialog for one AudioItem using only its title and description. It closes
 * dialog 3, cancels any running track-info task, blanks the artist, album, year and shoutcast
 * fields, resets the scroll, and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio188161ShowDetailsRunnable implements Runnable {
  Radio188161ShowDetailsRunnable(Radio188161 activity, AudioItem item) {
     this.activity = activity;
     this.item = item;
  }

  @Override
  public final void run() {
     activity.removeDialog(3);
     activity.cancelTrackInfoTask();
     // The dialog is prepared before the fields change, unlike the callback path.
     activity.prepareTrackInfoDialog();
     activity.trackInfoTitle = item.title;
     activity.trackInfoArtist = "";
     activity.trackInfoAlbum = "";
     activity.trackInfoYear = "";
     activity.trackInfoShoutcast = "";
     activity.trackInfoDescription = item.description;
     activity.resetTrackInfoScroll();
     // Set before showDialog so the flag already reads true when dialog 2 opens.
     activity.showingTrackInfo = true;
     activity.showDialog(2);
  }

  private final Radio188161 activity;
  private final AudioItem item;
}
