package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service that the screens bind and drive.
 */
public class AudioService extends Service
{
  public enum State { Preparing, Playing, Paused, Stopped }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<AudioService>(this);
  }
}
