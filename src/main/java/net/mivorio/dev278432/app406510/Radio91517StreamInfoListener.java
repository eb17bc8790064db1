/*
 * Forwards StreamInfoTask results for one item to Radio91517: stream info goes to showTrackInfo
 * with that item, and ERROR_NO_PAGE or ERROR_BAD_PAGE keeps the message.
 */
package net.mivorio.dev278432.app406510;

final class Radio91517StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio91517 radio;
    final AudioItem item;

    Radio91517StreamInfoListener(Radio91517 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String result, int code) {
        // Keep the message for the codes -3 and -1
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
            this.radio.lastBadHtml = result;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes the item fixed at construction.
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
