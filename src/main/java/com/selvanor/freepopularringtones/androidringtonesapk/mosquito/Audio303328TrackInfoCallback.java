package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303328TrackInfoCallback implements TrackInfoCallback {
	final Audio303328 outer;
	final AudioItem item;
	
	Audio303328TrackInfoCallback(Audio303328 o, AudioItem i) {
		outer = o;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();

		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blanked so an earlier
		// track's values do not show.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshPlaylistView();
		outer.showDialog(2);
	}
};
