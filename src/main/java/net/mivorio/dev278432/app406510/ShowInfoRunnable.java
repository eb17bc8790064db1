/*
 * Runnable that opens the owner's info dialog for an item using only its title and description,
 * dismissing dialog 3 first and showing dialog 2 last.
 */
package net.mivorio.dev278432.app406510;

final class ShowInfoRunnable
    implements Runnable {
      ShowInfoRunnable(Radio87530 radio, AudioItem item) {
        super();
        owner = radio;
        this.item = item;
      }

      @Override
      public final void run() {
          owner.removeDialog(3);
          owner.setupInfoView();
          owner.focusInfoView();
          owner.infoTitle = item.title;
          // Emptying these shared owner fields stops values from an earlier track showing up.
          owner.infoArtist = "";
          owner.infoAlbum = "";
          owner.infoYear = "";
          owner.infoShoutcast = "";
          owner.infoDescription = item.description;
          owner.showInfoSection();
          owner.showingTrackInfo = true;
          owner.showDialog(2);
      }
    private final Radio87530 owner;
    private final AudioItem item;
}
