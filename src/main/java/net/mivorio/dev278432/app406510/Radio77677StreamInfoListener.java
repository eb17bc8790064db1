/*
 * Receives the outcome of a StreamInfoTask for one AudioItem: on success the StreamInfo goes to
 * Radio77677.showTrackInfo, and on failure the url may be recorded.
 */
package net.mivorio.dev278432.app406510;

final class Radio77677StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio77677 radio;
    final AudioItem item;

    Radio77677StreamInfoListener(Radio77677 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int status) {
        // Only the two page errors store the url in lastFailedUrl; any other status is ignored and
        // the earlier value stays.
        if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastFailedUrl = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
