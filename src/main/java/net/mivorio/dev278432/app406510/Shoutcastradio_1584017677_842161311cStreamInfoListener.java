/*
 * Listens for the stream-info result of one AudioItem on Shoutcastradio_1584017677_842161311c. A
 * result goes to showTrackInfo together with that item, and an error only updates lastBadHtml,
 * with nothing shown to the user.
 */
package net.mivorio.dev278432.app406510;

// Shoutcastradio_1584017677_842161311c
    final class Shoutcastradio_1584017677_842161311cStreamInfoListener implements StreamInfoTask.ResultListener {

        final Shoutcastradio_1584017677_842161311c activity;
        final AudioItem item;

        Shoutcastradio_1584017677_842161311cStreamInfoListener(final Shoutcastradio_1584017677_842161311c activity,
                                    final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(final StreamInfo info) {
            // info is passed on as given, with no null check here.
            this.activity.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(final String badHtml, final int errorNum) {
            // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
            if (errorNum == StreamInfoTask.ERROR_NO_PAGE || errorNum == StreamInfoTask.ERROR_BAD_PAGE) {
                // A later matching error overwrites the earlier HTML, so only the last one is
                // kept.
                this.activity.lastBadHtml = badHtml;
            }
        }

    }
