/*
 * Finishes a track info request for one AudioItem: it clears the activity's infoTask and
 * pendingInfoItem, fills the track info fields and opens dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303329TrackInfoCallback {
	final Audio303329 outer;
	final AudioItem item;
	
	Audio303329TrackInfoCallback(Audio303329 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	public final void onTrackInfo(AudioItem info) {
		outer.removeDialog(3);
		outer.infoTask = null; outer.pendingInfoItem = null;

		outer.trackInfoTitle = item.title;
		// Artist, album and year come from info when it is present; a null result blanks them,
		// while the title and description still come from item.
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
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
