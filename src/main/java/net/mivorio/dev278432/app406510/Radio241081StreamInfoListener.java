/*
 * Handles one item's stream info lookup on Radio241081. A success goes to showTrackInfo with that
 * item, and only two error codes store the returned string.
 */
package net.mivorio.dev278432.app406510;

final class Radio241081StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio241081 radio;
    final AudioItem item;

    Radio241081StreamInfoListener(Radio241081 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NO_PAGE and ERROR_BAD_PAGE store the string in lastHtmlUrl, and every other
        // code changes nothing.
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastHtmlUrl = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Shows the item captured when this listener was created.
        this.radio.showTrackInfo(this.item, info);
    }
}
