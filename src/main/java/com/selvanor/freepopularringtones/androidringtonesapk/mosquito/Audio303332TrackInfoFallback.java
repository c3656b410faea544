/*
 * Shows the item's track info without fetched metadata. Dialog 3 goes, the pending task and item
 * are cleared, and the title and description come from the item before dialog 2 opens.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303332TrackInfoFallback implements Runnable {
	final Audio303332 outer;
	final AudioItem item;
	
	Audio303332TrackInfoFallback(final Audio303332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Like the null-trackInfo path of the track info callback.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null; this.outer.pendingTrackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The scroll position is reset so every showing starts at the top.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
