package net.mivorio.dev278432.app406510;

final class Radio77428TrackInfoDialogCallback implements TrackInfoCallback {
        final Radio77428 this$0;
        final AudioItem val$a;

        Radio77428TrackInfoDialogCallback(Radio77428 radio77428, AudioItem audioitem)
        {
            this$0 = radio77428;
            val$a = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            this$0.removeDialog(3);
            this$0.stopTrackInfoTimeout();
            this$0.trackInfoTitle = val$a.title;
            if(trackinfo != null)
            {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$a.description;
            this$0.setTrackInfoDialogText();
            this$0.showingTrackInfo = true;
            this$0.resetTrackInfoTimeout();
            this$0.showDialog(2);
        }
    }
