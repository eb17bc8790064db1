/*
 * Forwards StreamInfoTask results for one AudioItem to Radio188167. Success opens the track-info
 * dialog; an error only keeps the page, for two error codes.
 */
package net.mivorio.dev278432.app406510;

final class Radio188167StreamInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio188167 radio;
    final AudioItem item;

    Radio188167StreamInfoResultListener(final Radio188167 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String page, int errnum) {
        // Other error codes are dropped, and no message is shown.
        if (errnum == StreamInfoTask.ERROR_NO_PAGE || errnum == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastBadHtml = page;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfoDialog(this.item, streamInfo);
    }

}
