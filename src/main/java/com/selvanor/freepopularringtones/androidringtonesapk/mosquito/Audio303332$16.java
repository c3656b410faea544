package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303332$16 implements TrackInfoTask.Listener {
	final Audio303332 this$0;
	final AudioItem val$item;
	
	Audio303332$16(final Audio303332 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(final DownloadResult downloadResult) {
		this.this$0.showTrackInfo(this.val$item, downloadResult);
	}
	
	public final void onDownloadStatus(final String html, final int message) {
		// Status codes -3 and -1 keep the HTML in lastBadHtml; all other codes are ignored.
		switch (message) {
			case -3:
			case -1: {
				this.this$0.lastBadHtml = html;
			}
		}
	}
}
