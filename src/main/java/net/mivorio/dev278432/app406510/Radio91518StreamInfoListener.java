/*
 * Forwards a StreamInfoTask outcome for one item to Radio91518. Stream info goes to showTrackInfo
 * with the item, and a no-page or bad-page error keeps its string in lastBadUrl.
 */
package net.mivorio.dev278432.app406510;

final class Radio91518StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    Radio91518StreamInfoListener(Radio91518 radio, AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onError(String error, int errorCode)
    {
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
        {
            outer.lastBadUrl = error;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    final Radio91518 outer;
    final AudioItem item;
}
