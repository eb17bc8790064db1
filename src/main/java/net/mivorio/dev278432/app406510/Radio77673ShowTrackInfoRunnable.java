package net.mivorio.dev278432.app406510;

final class Radio77673ShowTrackInfoRunnable implements Runnable {
	final Radio77673 outer;
	final AudioItem val$item;

	Radio77673ShowTrackInfoRunnable(Radio77673 radio77673, AudioItem audioitem) {
		outer = radio77673;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every looked-up
		// field blank.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Here prepareTrackInfoDisplay runs before the fields are set, unlike the
		// TrackInfoCallback path.
		outer.prepareTrackInfoDisplay();
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
