/*
 * Fills the owner's track-info fields from a lookup result and shows dialog 2. Artist, album and
 * year come from the result, or are blank when it is null, while title and description come from
 * the item. Dialog 3 is removed first, and volume-key handling resumes just before the dialog is
 * shown.
 */
package net.mivorio.dev278432.app406510;

final class Radio77785TrackInfoDialogCallback implements TrackInfoCallback
{
	private final Radio77785 owner;
	private final AudioItem item;
	
	Radio77785TrackInfoDialogCallback( Radio77785 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		owner.removeDialog( 3 );
		owner.stopHandlingVolumeKeysOnDialog();
		owner.trackInfoTitle = item.title;
		if( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.maybeHackTrackInfo();
		owner.showingTrackInfo = true;
		owner.startHandlingVolumeKeysOnDialog();
		owner.showDialog( 2 );
	}
}
