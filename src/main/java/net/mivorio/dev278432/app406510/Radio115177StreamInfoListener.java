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
    public final void onError(String input, int msgId) {
        // Only codes -3 and -1 keep the input in lastBadHtml. Any other error code is ignored.
        if (msgId == -3 || msgId == -1) {
            radio.lastBadHtml = input;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
