/*
 * Finishes a track info request for one AudioItem: it clears the activity's pending task and item,
 * fills the track info fields and opens dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303328TrackInfoCallback {
	final Audio303328 outer;
	final AudioItem item;
	
	Audio303328TrackInfoCallback(Audio303328 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	public final void onTrackInfo(AudioItem info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;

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
