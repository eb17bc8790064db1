package net.mivorio.dev278432.app406510;

final class StreamInfoResultListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Radio87726 radio;

    StreamInfoResultListener(Radio87726 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes keep the returned html on the radio; any other error drops it.
        if (errorCode == -3 ||
            errorCode == -1) {
            this.radio.lastHtml = html; // save it
        }
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }
}
