package net.mivorio.dev278432.app406510;

final class Radio130591StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio130591 radio;
    final AudioItem item;

    Radio130591StreamInfoListener(Radio130591 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only these two error codes store the HTML on radio. Other results leave lastHtml
        // unchanged.
        if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE)) {
            radio.lastHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Reports the info for the item given at construction.
        radio.showTrackInfo(item, info);
    }
}
