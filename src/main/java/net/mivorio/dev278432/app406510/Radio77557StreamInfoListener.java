package net.mivorio.dev278432.app406510;

final class Radio77557StreamInfoListener implements StreamInfoTask.ResultListener
{

    Radio77557StreamInfoListener(Radio77557 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    final Radio77557 radio;
    final AudioItem item;
}
