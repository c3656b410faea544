/*
 * Hands a track-info task's result to the screen's showTrackInfo, together with the item the task
 * was started for.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303332DownloadListener implements TrackInfoTask.Listener {
	final Audio303332 outer;
	final AudioItem item;
	
	Audio303332DownloadListener(final Audio303332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final DownloadResult downloadResult) {
		this.outer.showTrackInfo(this.item, downloadResult);
	}
	
	public final void onDownloadStatus(final String html, final int code) {
		// Only codes -3 and -1 keep the html in lastBadHtml; any other code changes nothing.
		switch (code) {
			case -3:
			case -1: {
				this.outer.lastBadHtml = html;
			}
		}
	}
}
