/*
 * Routes the result of a stream info lookup for one item on Radio140623. A result goes with the
 * item to showTrackInfo, and an error can at most update lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio140623StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    @Override
    public final void onError(String html, int code) {
	// keep the returned text for these two error codes
	if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
		outer.lastBadHtml = html;
	}
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
	outer.showTrackInfo(item, streamInfo);
    }

	final Radio140623 outer;
	final AudioItem item;

    Radio140623StreamInfoListener(Radio140623 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
    }
}
