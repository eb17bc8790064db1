/*
 * Listens for the result of one StreamInfoTask run, tied to one AudioItem. On failure the task
 * calls onError and then onStreamInfo with StreamInfo.unknown(), so showTrackInfo runs for this
 * item in every case.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584022213_0388817232StreamInfoListener implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1584022213_0388817232 owner;
    final AudioItem item;

    Shoutcastradio_1584022213_0388817232StreamInfoListener(final Shoutcastradio_1584022213_0388817232 activity,
            final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onError(final String errorMessage, final int httpResponseCode) {
        // Only -3 and -1 store the message on the owner. Every other code is dropped here.
        if (httpResponseCode == StreamInfoTask.ERROR_NO_PAGE || httpResponseCode == StreamInfoTask.ERROR_BAD_PAGE) {
            // errorMessage holds the stream URL whose status page failed, as passed by
            // StreamInfoTask.onPostExecute.
            owner.lastBadUrl = errorMessage;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }
}
