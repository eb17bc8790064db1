/*
 * Receives the outcome of a stream info lookup for one item. Success goes to showTrackInfo with
 * that item, and an ERROR_NO_PAGE or ERROR_BAD_PAGE error stores the text in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77557StreamInfoListener implements StreamInfoTask.ResultListener
{

    Radio77557StreamInfoListener(Radio77557 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int code)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if(code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // Uses the item bound at construction.
        radio.showTrackInfo(item, streaminfo);
    }

    final Radio77557 radio;
    final AudioItem item;
}
