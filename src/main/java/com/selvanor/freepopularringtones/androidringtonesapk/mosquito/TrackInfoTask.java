package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.os.AsyncTask;

/**
 * Gets a track's info off the UI thread and hands the one result to its listener on the UI thread.
 * A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult>
{
  /** Receives a task's result: null when the source could not be read. */
  public interface Listener
  {
    void onTrackInfo(DownloadResult result);
  }

  private final Listener listener;

  protected TrackInfoTask(Listener l)
  {
    listener = l;
  }

  @Override
  protected void onPostExecute(DownloadResult result)
  {
    listener.onTrackInfo(result);
  }
}
