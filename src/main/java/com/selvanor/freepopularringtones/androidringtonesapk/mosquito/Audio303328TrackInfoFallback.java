/*
 * A Runnable that ends a track info request without fetched data: it clears the pending task and
 * item, blanks artist, album, year and shoutcast, and shows dialog 2 with the item's title and
 * description.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303328TrackInfoFallback implements Runnable {
	final Audio303328 outer;
	final AudioItem item;
	
	Audio303328TrackInfoFallback(Audio303328 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
