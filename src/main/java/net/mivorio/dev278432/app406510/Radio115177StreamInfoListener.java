package net.mivorio.dev278432.app406510;

/**
 * Delivers the stream info of the given item to the radio screen.
 */
final class Radio115177StreamInfoListener implements StreamInfoTask.ResultListener {
    private final AudioItem item;
    private final Radio115177 radio;

    Radio115177StreamInfoListener(Radio115177 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml. Any other error code is ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
