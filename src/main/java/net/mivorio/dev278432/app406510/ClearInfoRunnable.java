/*
 * Fills the owner's track-info fields from the AudioItem alone, blanks the artist, album, year and
 * shoutcast text, restarts shoutcast info and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class ClearInfoRunnable implements Runnable {
    final Radio86591 owner;
	final AudioItem item;

    ClearInfoRunnable(Radio86591 owner, AudioItem item) {
         this.owner = owner;
		 this.item = item;
    }

@Override
    public void run() {
        owner.removeDialog(3);
        owner.stopShoutcastInfo();
        // Runs before the fields below are reset, so it sees the previous values;
        // InfoLoadedCallback calls it after filling them.
        owner.updateArtistInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Started only after every field is set, and after the stop above, so it never runs twice.
        owner.startShoutcastInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
