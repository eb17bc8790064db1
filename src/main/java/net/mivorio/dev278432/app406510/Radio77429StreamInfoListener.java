/*
 * Receives a StreamInfoTask result for one AudioItem on behalf of Radio77429: stream info goes to
 * showTrackInfo, and page content from the no-page and bad-page errors is kept in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77429StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Radio77429 activity;
    final AudioItem audioItem;
    
    Radio77429StreamInfoListener(Radio77429 radio, AudioItem item)
    {
        this.activity = radio;
        this.audioItem = item;
    }

    @Override
    public final void onError(String content, int errorCode)
    {
        // Other error codes are ignored.
        if(errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
            activity.lastBadHtml = content;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        activity.showTrackInfo(audioItem, streaminfo);
    }
}
