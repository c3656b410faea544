/*
 * A Runnable that ends a track info request without fetched data: it clears infoTask and
 * pendingInfoItem, blanks artist, album, year and shoutcast, and shows dialog 2 with the item's
 * title and description.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303329TrackInfoFallback implements Runnable {
	final Audio303329 outer;
	final AudioItem item;
	
	Audio303329TrackInfoFallback(Audio303329 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null; outer.pendingInfoItem = null;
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
