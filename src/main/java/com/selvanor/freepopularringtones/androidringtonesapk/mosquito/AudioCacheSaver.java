/*
 * On its worker thread, takes the map and file name from the intent and writes the map with
 * writeTo into the app's private file. It then broadcasts SAVED or ERROR, with the file name, to
 * this app only.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index it is given to a private file and tells the cache service whether that
 * worked.
 */
public class AudioCacheSaver extends IntentService
{
  static final String BROADCAST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCacheSaver.broadcast.SAVED";
  static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCacheSaver.broadcast.ERROR";
  static final String EXTRA_AUDIO_CACHE = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUDIO_CACHE";
  static final String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FILENAME";

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    String action = BROADCAST_SAVED;
    try
    {
      // MODE_PRIVATE replaces any earlier contents of the file.
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
      try
      {
        cache.writeTo(out);
      }
      finally
      {
        // close flushes the buffer, so a write error can surface here and still turn into ERROR.
        out.close();
      }
    }
    catch (IOException | RuntimeException e)
    {
      // A missing map fails with NullPointerException at writeTo and is reported the same way.
      action = BROADCAST_ERROR;
    }
    // No map travels back; receivers learn only which file was written and the outcome.
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.setPackage(getPackageName());
    result.putExtra(EXTRA_FILENAME, fileName);
    sendBroadcast(result);
  }
}
