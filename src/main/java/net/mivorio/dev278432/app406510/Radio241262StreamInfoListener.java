/*
 * Handles one item's stream info lookup on Radio241262. A result is passed with the captured item
 * to showTrackInfo, while a failure can only update lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio241262StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio241262 radio;
    final AudioItem item;

    Radio241262StreamInfoListener(Radio241262 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String errMessage, int errResponseCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
        if (errResponseCode == StreamInfoTask.ERROR_NO_PAGE || errResponseCode == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = errMessage;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The item is the one captured when this listener was built.
        radio.showTrackInfo(item, info);
    }
}
