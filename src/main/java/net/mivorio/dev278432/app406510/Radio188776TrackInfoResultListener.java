/*
 * Passes a stream-info result for one audio item on to the activity's showTrackInfo. Errors show
 * nothing; only the no-page and bad-page codes keep the message in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio188776TrackInfoResultListener implements StreamInfoTask.ResultListener
{
    final Radio188776 radio;
    final AudioItem item;

    Radio188776TrackInfoResultListener(Radio188776 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code)
    {
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = message;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }
}
