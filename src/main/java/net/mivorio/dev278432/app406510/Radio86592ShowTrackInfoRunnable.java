/*
 * Fills the activity's track-info fields from the audio item alone, with blank artist, album, year
 * and Shoutcast text, then refreshes the playback UI and replaces dialog 3 with dialog 2 after
 * setting showingTrackInfo.
 */
package net.mivorio.dev278432.app406510;

final class Radio86592ShowTrackInfoRunnable implements Runnable
{
	final Radio86592 outer;
	final AudioItem item;

	Radio86592ShowTrackInfoRunnable(final Radio86592 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.saveListPosition();
		outer.restoreScrollPosition();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updatePlaybackUi();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
