/*
 * Routes StreamInfoTask results for one item to Radio91516: stream info is shown through
 * showTrackInfo with that item, and ERROR_NO_PAGE or ERROR_BAD_PAGE stores its message.
 */
package net.mivorio.dev278432.app406510;

final class Radio91516StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio91516 radio;
    final AudioItem item;

    Radio91516StreamInfoListener(Radio91516 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only warnings -3 and -1 keep their message in lastBadHtml. Others are ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = message;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Uses the item captured at construction.
        radio.showTrackInfo(item, streamInfo);
    }
}
