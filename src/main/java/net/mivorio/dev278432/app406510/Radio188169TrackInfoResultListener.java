package net.mivorio.dev278432.app406510;

/**
 * Callback to receive the updated StreamInfo object, if applicable.
 */
final class Radio188169TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	/**
	 * The item to show track info about.
	 */
	final AudioItem item;

	/**
	 * The radio onto which to show track info.
	 */
	final Radio188169 radio;

	/**
	 * Store our parameters and wait for the streamInfo gotten asynchronously.
	 *
	 * @param radio The radio onto which to show track info.
	 * @param item  The item to show track info about.
	 */
	Radio188169TrackInfoResultListener(final Radio188169 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Only error codes -3 and -1 store the returned html on the radio. Other errors leave
		// lastBadHtml unchanged.
		if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
		{
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}
}
