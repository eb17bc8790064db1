package net.mivorio.dev278432.app406510;

/**
 * Result listener that shows stream details for one audio item.
 */
final class Radio87534StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    final Radio87534 this$0;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are remembered. Any other code is ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(item, streaminfo);
    }

    Radio87534StreamInfoListener(Radio87534 radio87534_1, AudioItem audioitem)
    {
        this$0 = radio87534_1;
        item = audioitem;
    }
}
