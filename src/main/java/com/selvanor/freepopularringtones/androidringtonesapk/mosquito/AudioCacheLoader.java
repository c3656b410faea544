/*
 * On its worker thread, reads the index file named in the intent and broadcasts LOADED with the
 * map, or ERROR when reading throws. Either broadcast carries the file name and goes only to this
 * app's receivers.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index written by AudioCacheSaver and hands it to the cache service. A file that
 * does not exist yet is an empty index.
 */
public class AudioCacheLoader extends IntentService
{
  static final String BROADCAST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCacheLoader.broadcast.LOADED";
  static final String BROADCAST_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCacheLoader.broadcast.ERROR";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
    Intent result = new Intent(BROADCAST_LOADED);
    try
    {
      // If read throws, putExtra never runs, so an ERROR broadcast carries no map.
      result.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, read(fileName));
    }
    catch (IOException | RuntimeException e)
    {
      // Only the action changes, so the category, package and file name set below apply to both
      // outcomes.
      result.setAction(BROADCAST_ERROR);
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.setPackage(getPackageName());
    result.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
    sendBroadcast(result);
  }

  private AudioCacheMap read(String fileName) throws IOException
  {
    DataInputStream in;
    try
    {
      in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
    }
    catch (FileNotFoundException e)
    {
      return new AudioCacheMap();
    }
    try
    {
      return AudioCacheMap.readFrom(in);
    }
    finally
    {
      // Closed even when readFrom throws; the exception still reaches onHandleIntent and becomes
      // ERROR.
      in.close();
    }
  }
}
