package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303332$17 {
	final Audio303332 this$0;
	final AudioItem val$item;
	
	Audio303332$17(final Audio303332 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	public final void onTrackInfo(final AudioItem trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
		// year; the title and description always come from the item.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
