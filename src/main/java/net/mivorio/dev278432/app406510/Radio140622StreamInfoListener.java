/*
 * Routes the result of a stream info lookup for one item on Radio140622. A result goes with the
 * item to startTrackInfo. The no-page and bad-page errors store the received string in lastHtml,
 * and other codes are ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio140622StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio140622 radio;
	final AudioItem item;

	Radio140622StreamInfoListener (final Radio140622 thiz, final AudioItem track) {
		radio = thiz;
		item = track;
	}

    @Override
    public final void onError (final String pls, final int status) {
        if ((status == StreamInfoTask.ERROR_NO_PAGE) || (status == StreamInfoTask.ERROR_BAD_PAGE)) {
            radio.lastHtml = pls;
        }
    }

    @Override
    public final void onStreamInfo (final StreamInfo newStreamInfo) {
        radio.startTrackInfo(item, newStreamInfo);
    }
}
