package net.mivorio.dev278432.app406510;

final class Radio240459StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio240459 this$0;

    Radio240459StreamInfoListener(Radio240459 radio240459, AudioItem audioitem) {
        this.this$0 = radio240459;
        this.item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        this$0.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int error)
    {
        // Only error codes -3 and -1 record the URL. Other errors leave lastBadUrl unchanged.
        if(error == -3 || error == -1)
            this$0.lastBadUrl = s;
    }
}
