package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.widget.Toast;

final class Audio303327$19
  implements Runnable
{
  final Audio303327 this$0;

  Audio303327$19(Audio303327 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
