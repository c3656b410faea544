/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the owner as context.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.widget.Toast;

/* package */ final class ToastOnFailureRunnable implements Runnable {
    final Audio303330 owner;

    ToastOnFailureRunnable(Audio303330 owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
