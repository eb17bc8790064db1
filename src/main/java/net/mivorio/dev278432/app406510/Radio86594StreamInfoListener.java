/*
 * Carries a stream info lookup for one item back to its activity: a result is shown as track info,
 * and some page errors only record their text.
 */
package net.mivorio.dev278432.app406510;

final class Radio86594StreamInfoListener implements StreamInfoTask.ResultListener
{

    final Radio86594 radio;
    final AudioItem item;

    Radio86594StreamInfoListener(Radio86594 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep the message; every other error code is dropped.
        if(errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
        {
            this.radio.lastBadHtml = message;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // Shown against the item given at construction.
        this.radio.showTrackInfo(item, streaminfo);
    }
}
