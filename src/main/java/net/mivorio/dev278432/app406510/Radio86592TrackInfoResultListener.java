/*
 * Passes a stream-info result to the activity as track info for the item, while a missing or bad
 * page keeps its HTML in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio86592TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio86592 outer;
	final AudioItem item;

	Radio86592TrackInfoResultListener(final Radio86592 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int responseCode)
	{
		// Other error codes are ignored and leave lastBadHtml unchanged.
		if ((responseCode == StreamInfoTask.ERROR_NO_PAGE) || (responseCode == StreamInfoTask.ERROR_BAD_PAGE))
		{
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo info)
	{
		outer.showTrackInfo(item, info);
	}
}
