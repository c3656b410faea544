/*
 * Takes the track info that a lookup found for one playlist item, fills the screen's track-info
 * fields from it and from the item, then closes dialog 3 and opens dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303332TrackInfoCallback {
	final Audio303332 outer;
	final AudioItem item;
	
	Audio303332TrackInfoCallback(final Audio303332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void onTrackInfo(final AudioItem trackInfo) {
		this.outer.removeDialog(3);
		// Drops the screen's references to the finished task and its item.
		this.outer.trackInfoTask = null; this.outer.pendingTrackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// On null, artist, album and year are blanked, so values left from an earlier item are not
		// shown.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
