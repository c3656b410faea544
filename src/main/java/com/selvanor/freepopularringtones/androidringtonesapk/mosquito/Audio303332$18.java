package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303332$18 implements Runnable {
	final Audio303332 this$0;
	final AudioItem val$item;
	
	Audio303332$18(final Audio303332 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		// Like the null-trackInfo path, but prepareTrackInfoView runs before the fields are filled
		// and applyTrackInfo runs after.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
