package net.mivorio.dev278432.app406510;

final class StreamInfoListener implements StreamInfoFetcher.ResultListener {
        final Radio77428 this$0;
        final AudioItem val$a;

        StreamInfoListener(Radio77428 radio77428, AudioItem audioitem)
        {
            this$0 = radio77428;
            val$a = audioitem;
        }

        @Override
        public final void onFailure(String s, int i)
        {
            // Only codes -3 and -1 record the URL. Other failures leave lastFailedUrl unchanged.
            if(i == -3 || i == -1)
                this$0.lastFailedUrl = s;
        }

        @Override
        public final void onResult(StreamInfo streaminfo)
        {
            this$0.showTrackInfo(val$a, streaminfo);
        }
    }
