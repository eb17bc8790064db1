/*
 * Sends the stream info found for one audio item to the radio screen, and on error code -3 or -1
 * keeps the error message in the radio's lastBadHtml field.
 */
package net.mivorio.dev278432.app406510;

final class LoadListener implements StreamInfoTask.ResultListener {
    final Radio77690 radio;
    final AudioItem item;

    LoadListener(Radio77690 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (-3 == errorCode || -1 == errorCode) {
            this.radio.lastBadHtml = message;
        }
    }
}
