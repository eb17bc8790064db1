/*
 * Receives a StreamInfoTask outcome for one AudioItem: on success Radio77779.showTrackInfo is
 * called with the StreamInfo, while the two page errors store the html in lastBadHtml and other
 * codes change nothing.
 */
package net.mivorio.dev278432.app406510;

final class Radio77779StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio77779 radio;
    final AudioItem item;

    Radio77779StreamInfoListener(Radio77779 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
