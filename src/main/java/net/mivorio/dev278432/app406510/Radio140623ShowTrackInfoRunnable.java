/*
 * Shows Radio140623's track-info dialog using only the item. After removing dialog 3 it calls
 * clearTrackInfo and saveListState, copies title and description and blanks the other fields. Then
 * it resets the scroll and shows dialog 2 with showingTrackInfo set.
 */
package net.mivorio.dev278432.app406510;

final class Radio140623ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run() {
	outer.removeDialog(3);
	outer.clearTrackInfo();
	outer.saveListState();
	outer.trackInfoTitle = item.title;
	outer.trackInfoYear = outer.trackInfoAlbum = outer.trackInfoArtist = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.resetTrackInfoScroll();
	outer.showingTrackInfo = true;
	outer.showDialog(2);
    }

	final Radio140623 outer;
	final AudioItem item;

    Radio140623ShowTrackInfoRunnable(Radio140623 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
    }
}
