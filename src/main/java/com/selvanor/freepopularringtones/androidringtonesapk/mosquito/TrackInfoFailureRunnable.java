/*
 * Removes dialog 3 from the owner and shows a long toast with the unable-to-get-track-info string.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

  private final Audio303331 owner;

  TrackInfoFailureRunnable(final Audio303331 audio) {

    owner = audio;

  }

  @Override
  public final void run() {

    owner.removeDialog(3);

    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

  }

}
