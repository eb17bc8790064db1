package net.mivorio.dev278432.app406510;

final class Radio77428StreamInfoListener implements StreamInfoTask.ResultListener {
        final Radio77428 this$0;
        final AudioItem val$a;

        Radio77428StreamInfoListener(Radio77428 radio77428, AudioItem audioitem)
        {
            this$0 = radio77428;
            val$a = audioitem;
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 record the URL. Other failures leave lastFailedUrl unchanged.
            if(i == -3 || i == -1)
                this$0.lastFailedUrl = s;
        }

        @Override
        public final void onStreamInfo(StreamInfo streaminfo)
        {
            this$0.showTrackInfo(val$a, streaminfo);
        }
    }
