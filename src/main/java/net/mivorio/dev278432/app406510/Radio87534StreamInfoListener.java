/*
 * Routes a StreamInfoTask outcome for one item to Radio87534. Stream info is passed to
 * showTrackInfo with the item, and a no-page or bad-page error keeps its string in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio87534StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    final Radio87534 radio;
    final AudioItem item;

    @Override
    public final void onError(String s, int code)
    {
        if(code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
            this.radio.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this.radio.showTrackInfo(item, streaminfo);
    }

    Radio87534StreamInfoListener(Radio87534 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
