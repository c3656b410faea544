/*
 * Run on the screen, it closes dialog 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.widget.Toast;

final class Audio303332ToastFailure implements Runnable {
	final Audio303332 outer;
	
	Audio303332ToastFailure(final Audio303332 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
