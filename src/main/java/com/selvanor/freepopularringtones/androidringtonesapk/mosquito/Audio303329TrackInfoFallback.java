package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303329TrackInfoFallback implements Runnable {
	final Audio303329 outer;
	final AudioItem item;
	
	Audio303329TrackInfoFallback(Audio303329 o, AudioItem i) {
		outer = o;
		item = i;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.refreshPlaylistView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
