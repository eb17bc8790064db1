package net.mivorio.dev278432.app406510;

final class Radio188170StreamInfoListener implements StreamInfoTask.ResultListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio188170 this$0;

    Radio188170StreamInfoListener(final Radio188170 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the HTML. Any other code is ignored.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // Passes on the result together with the item captured when this listener was created.
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }
}
