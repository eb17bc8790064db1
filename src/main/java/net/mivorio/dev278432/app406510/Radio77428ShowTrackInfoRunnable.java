package net.mivorio.dev278432.app406510;

final class Radio77428ShowTrackInfoRunnable implements Runnable {
        final Radio77428 this$0;
        final AudioItem val$a;

        Radio77428ShowTrackInfoRunnable(Radio77428 radio77428, AudioItem audioitem)
        {
            this$0 = radio77428;
            val$a = audioitem;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.stopTrackInfoTimeout();
            this$0.resetTrackInfoTimeout();
            this$0.trackInfoTitle = val$a.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$a.description;
            this$0.setTrackInfoDialogText();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
