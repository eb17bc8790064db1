/*
 * Routes a stream info lookup's outcome for one item back to its radio: a result goes to
 * showTrackInfo with the captured item, and some errors keep the passed string.
 */
package net.mivorio.dev278432.app406510;

final class Radio188165StreamInfoListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Radio188165 radio;

    @Override
    public final void onError(final String url, final int errorType) {
        // Only error types -3 and -1 update lastBadHtml; other values are ignored.
        if (errorType == StreamInfoTask.ERROR_NO_PAGE || errorType == StreamInfoTask.ERROR_BAD_PAGE) {
            // Replaces any earlier value with this one.
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo result) {
        radio.showTrackInfo(item, result);
    }

    Radio188165StreamInfoListener(final Radio188165 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
