package net.mivorio.dev278432.app406510;

final class Radio91517StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio91517 this$0;
    final AudioItem val$a;

    Radio91517StreamInfoListener(Radio91517 radio91517, AudioItem audioItem) {
        this.this$0 = radio91517;
        this.val$a = audioItem;
    }

    @Override
    public final void onError(String result, int icyMetaInt) {
        // Keep the message for the codes -3 and -1
        if (icyMetaInt == -3 || icyMetaInt == -1)
            this$0.lastBadHtml = result;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this$0.showTrackInfo(val$a, streamInfo);
    }
}
