/*
 * Handles one item's stream info lookup. A successful result is passed with that item to
 * showTrackInfo, and a failure may record the URL in lastBadUrl.
 */
package net.mivorio.dev278432.app406510;

final class Radio240459StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio240459 radio;

    Radio240459StreamInfoListener(Radio240459 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        // Pairs the result with the item captured at construction.
        this.radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only error codes -3 and -1 record the URL. Other errors leave lastBadUrl unchanged.
        if(error == StreamInfoTask.ERROR_NO_PAGE || error == StreamInfoTask.ERROR_BAD_PAGE)
            this.radio.lastBadUrl = url;
    }
}
