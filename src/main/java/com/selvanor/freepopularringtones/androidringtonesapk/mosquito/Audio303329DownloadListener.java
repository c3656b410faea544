/*
 * Passes track info results for one AudioItem back to the Audio303329 activity; for error codes -3
 * and -1 it stores the returned HTML in the activity's lastBadHtml.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303329DownloadListener implements TrackInfoTask.Listener {
	final Audio303329 outer;
	final AudioItem item;
	
	Audio303329DownloadListener(Audio303329 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(DownloadResult downloadResult) {
		outer.showTrackInfo(item, downloadResult);
	}

	public final void onError(String html, int result) {
		switch (result) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
};
