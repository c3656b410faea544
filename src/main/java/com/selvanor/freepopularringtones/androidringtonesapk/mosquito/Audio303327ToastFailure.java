/*
 * Removes dialog 3 and shows a long toast with the track-info error text, without ever opening
 * dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.widget.Toast;

final class Audio303327ToastFailure
  implements Runnable
{
  final Audio303327 outer;

  Audio303327ToastFailure(Audio303327 audio)
  {
    outer = audio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
