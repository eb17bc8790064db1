/*
 * Copies an item's tags, title and description into the activity's track-info fields, then shows
 * dialog 2 in place of dialog 3. Unlike the runnable variant, it restores the scroll position only
 * after updating the UI.
 */
package net.mivorio.dev278432.app406510;

final class Radio86592TrackInfoDialogCallback implements TrackInfoCallback
{
	final Radio86592 outer;
	final AudioItem item;

	Radio86592TrackInfoDialogCallback(final Radio86592 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo tags)
	{
		outer.removeDialog(3);
		outer.saveListPosition();

		outer.trackInfoTitle = item.title;
		// Null tags leave artist, album and year as empty strings rather than null.
		if (null != tags)
		{
			outer.trackInfoArtist = tags.artist;
			outer.trackInfoAlbum = tags.album;
			outer.trackInfoYear = tags.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		outer.updatePlaybackUi();

		outer.showingTrackInfo = true;
		outer.restoreScrollPosition();
		outer.showDialog(2);
	}
}
