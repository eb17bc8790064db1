/*
 * Receives the outcome of a stream info lookup for one audio item. On success it passes the item
 * and result to showTrackInfo. On an ERROR_NO_PAGE or ERROR_BAD_PAGE error it stores the given
 * string in lastFailedUrl.
 */
package net.mivorio.dev278432.app406510;

final class Radio77428StreamInfoListener implements StreamInfoTask.ResultListener {
        final Radio77428 radio;
        final AudioItem item;

        Radio77428StreamInfoListener(Radio77428 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onError(String s, int code)
        {
            // Only codes -3 and -1 record the URL. Other failures leave lastFailedUrl unchanged.
            if(code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
                this.radio.lastFailedUrl = s;
        }

        @Override
        public final void onStreamInfo(StreamInfo streaminfo)
        {
            // The item passed on is the one bound when this listener was constructed.
            this.radio.showTrackInfo(this.item, streaminfo);
        }
    }
