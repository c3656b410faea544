/*
 * A Runnable that dismisses dialog 3 on the Audio303329 activity and shows the
 * unable_to_get_track_info message in a long toast.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.widget.Toast;

final class Audio303329ToastFailure implements Runnable {
	final Audio303329 outer;
	
	Audio303329ToastFailure(Audio303329 activity){
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
