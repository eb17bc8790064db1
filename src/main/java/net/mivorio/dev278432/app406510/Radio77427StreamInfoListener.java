package net.mivorio.dev278432.app406510;

/**
 * Receives stream info lookup results for an audio item.
 */
final class Radio77427StreamInfoListener implements StreamInfoTask.ResultListener {

    Radio77427StreamInfoListener(final Radio77427 radio, final AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    Radio77427 outer;
    AudioItem item;

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only these two error codes store the html in lastBadHtml; other codes leave it
        // unchanged.
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE ||
            errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // Passes on the item this listener was created for, together with the result.
        outer.showTrackInfo(item, streamInfo);
    }
}
