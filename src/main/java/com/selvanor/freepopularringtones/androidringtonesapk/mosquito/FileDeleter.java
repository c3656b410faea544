package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and reports the outcome on the UI thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onResult(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback cb)
  {
    callback = cb;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    callback.onResult(success);
  }
}
