/*
 * Receives a StreamInfoTask result for one AudioItem. A stream info result goes to the owner's
 * showTrackInfoDialog together with that item. Errors only record HTML for two codes and never
 * open a dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio77785TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	private final Radio77785 owner;
	private final AudioItem item;
	
	Radio77785TrackInfoResultListener( Radio77785 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError( final String html, final int code )
	{
		// Only these two codes store the HTML. Other codes leave lastBadHtml unchanged.
		if( code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE )
		{
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo( final StreamInfo si )
	{
		owner.showTrackInfoDialog( item, si );
	}
}
