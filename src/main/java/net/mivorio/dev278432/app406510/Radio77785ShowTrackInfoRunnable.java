/*
 * Shows the owner's track-info dialog 2 from the item's own title and description, with artist,
 * album, year and shoutcast blank, after removing dialog 3 and restarting volume-key handling on
 * dialogs.
 */
package net.mivorio.dev278432.app406510;

final class Radio77785ShowTrackInfoRunnable implements Runnable
{
	private final Radio77785 owner;
	private final AudioItem item;
	
	Radio77785ShowTrackInfoRunnable( Radio77785 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		owner.stopHandlingVolumeKeysOnDialog();
		owner.startHandlingVolumeKeysOnDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.maybeHackTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
