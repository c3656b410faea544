package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.widget.Toast;

final class Audio303332$19 implements Runnable {
	final Audio303332 this$0;
	
	Audio303332$19(final Audio303332 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// On failure this removes dialog 3 and shows a long toast instead of dialog 2.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
