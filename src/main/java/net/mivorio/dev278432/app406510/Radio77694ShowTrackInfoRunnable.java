/*
 * Opens dialog 2 for an AudioItem on Radio77694 without looked-up tags, after removing dialog 3
 * and calling resetTrackInfoTask and hideTrackInfoPanel. The title and description come from the
 * item, and the other four fields are emptied.
 */
package net.mivorio.dev278432.app406510;

final class Radio77694ShowTrackInfoRunnable
	implements Runnable
{
	final Radio77694 radio;
	final AudioItem item;

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.resetTrackInfoTask();
		this.radio.hideTrackInfoPanel();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	Radio77694ShowTrackInfoRunnable(Radio77694 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
}
