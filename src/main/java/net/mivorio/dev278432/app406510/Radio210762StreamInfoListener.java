package net.mivorio.dev278432.app406510;

final class Radio210762StreamInfoListener implements StreamInfoTask.ResultListener {
    final /* synthetic */ Radio210762 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio210762StreamInfoListener(Radio210762 radio210762, AudioItem audioItem) {
        this.this$0 = radio210762;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
            default:
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes the fetched StreamInfo to showTrackInfo together with the captured audio item.
        this.this$0.showTrackInfo(this.val$audioItem, streamInfo);
    }
}
