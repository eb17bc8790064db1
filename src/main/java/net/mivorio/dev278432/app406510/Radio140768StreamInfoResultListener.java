/*
 * Relays a StreamInfoTask outcome for one item to the activity: a result goes to showTrackInfo
 * with that item, and a page error only leaves its text in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio140768StreamInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio140768 radio;
    final AudioItem item;

    Radio140768StreamInfoResultListener(Radio140768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 store the url in lastBadHtml. Other errors are ignored.
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The stored item pairs the result with its entry.
        radio.showTrackInfo(item, result);
    }

}
