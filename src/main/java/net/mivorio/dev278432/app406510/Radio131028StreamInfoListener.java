/*
 * Receives a stream info lookup result for one item. A result goes to radio.prepareTrackInfo, and
 * an error only stores its message.
 */
package net.mivorio.dev278432.app406510;

final class Radio131028StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio131028 radio;
    final AudioItem item;

    Radio131028StreamInfoListener(Radio131028 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            // Other error codes leave lastBadHtml holding whatever it had before.
            this.radio.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.prepareTrackInfo(this.item, streamInfo);
    }
}
