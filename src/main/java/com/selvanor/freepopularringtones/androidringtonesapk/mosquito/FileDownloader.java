/*
 * Fetches one source per request into a file on an IntentService worker thread, one request at a
 * time, and announces each step with broadcasts limited to this app's package. Data flows from the
 * HTTP connection through an 8 KB buffer into a sibling ".part" file. That file is renamed to the
 * target only after the whole body has been read. The one piece of state shared between the main
 * thread and the worker is cancelledUri: onStartCommand writes it at once, and the copy loop
 * checks it after every read.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URL per request to a local file, one request after the other, and reports to the
 * cache service. The file appears under its name only once it is complete. A CANCEL request is
 * taken in onStartCommand, so it stops the download that is running.
 */
public class FileDownloader extends IntentService
{
  private static final String PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.FileDownloader.";
  static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
  static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
  static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  private static final String EXTRA_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.";
  static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
  static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
  static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
  static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
  static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
  static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

  /** The source whose running download is to stop; each download clears it when it starts. */
  private volatile String cancelledUri;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  /** A CANCEL marks its source at once, then queues like any request (and is ignored there). */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // This runs on the main thread before the intent is queued, so a download that is already
      // copying sees the mark on its next read; the volatile field carries the write across
      // threads.
      cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A cancel has already done its work in onStartCommand, and a null intent has nothing to
    // fetch.
    if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
    {
      return;
    }
    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
    // Clearing the mark here means a cancel stops only the download that is running when it
    // arrives; a mark naming a source that already finished, or one still queued, is dropped.
    cancelledUri = null;

    File target = new File(toPath);
    // Without OVERWRITE, an existing target counts as done: DOWNLOADED is sent without any network
    // request.
    if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists())
    {
      broadcastDownloaded(fromUri, toPath, autoPlay);
      return;
    }

    // Writing to a ".part" sibling keeps an incomplete file from ever sitting under the target
    // name.
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null)
      {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Any status other than 200 ends the request with a message such as "HTTP 404", and nothing
      // is written.
      if (code != HttpURLConnection.HTTP_OK)
      {
        broadcastError(fromUri, "HTTP " + code);
        return;
      }
      String type = connection.getContentType();
      // Parameters and case are dropped, so "Audio/MPEG; charset=x" compares as "audio/mpeg"; a
      // missing header becomes "", which is refused only if "" is in the list.
      type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
      ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (refused != null && refused.contains(type))
      {
        broadcastError(fromUri, "Unacceptable content type " + type);
        return;
      }

      // DOWNLOADING is sent only once the status and type checks have passed, and it carries the
      // target path.
      Intent downloading = broadcast(BROADCAST_DOWNLOADING, fromUri);
      downloading.putExtra(EXTRA_TO_PATH, toPath);
      sendBroadcast(downloading);

      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      boolean cancelled = false;
      try
      {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
          // The check comes after each read and before the write, so a cancel discards the chunk
          // in hand and stops within one buffer.
          if (fromUri.equals(cancelledUri))
          {
            cancelled = true;
            break;
          }
          out.write(buffer, 0, n);
        }
      }
      finally
      {
        out.close();
        in.close();
      }
      if (cancelled)
      {
        // The part file is removed, so a cancelled download leaves no partial data behind.
        part.delete();
        sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri));
      }
      else if (part.renameTo(target))
      {
        broadcastDownloaded(fromUri, toPath, autoPlay);
      }
      else
      {
        // renameTo returned false: the part file is removed and the request is reported as an
        // error.
        part.delete();
        broadcastError(fromUri, "Cannot write " + toPath);
      }
    }
    catch (IOException | RuntimeException e)
    {
      // Malformed URLs and I/O failures land here. So does a RuntimeException such as the
      // ClassCastException a non-HTTP URL causes at the cast. String.valueOf turns a null message
      // into "null".
      part.delete();
      broadcastError(fromUri, String.valueOf(e.getMessage()));
    }
    finally
    {
      if (connection != null)
      {
        // Runs on every path, including the early returns above.
        connection.disconnect();
      }
    }
  }

  private Intent broadcast(String action, String fromUri)
  {
    // Builds the intent every broadcast shares: the DEFAULT category, delivery limited to this app
    // by setPackage, and the source URI that names the request.
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setPackage(getPackageName());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    return intent;
  }

  private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
  {
    Intent intent = broadcast(BROADCAST_DOWNLOADED, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    // The request's autoplay flag is passed back unchanged, next to the final path.
    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
    sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String message)
  {
    Intent intent = broadcast(BROADCAST_ERROR, fromUri);
    // Free text, for example "HTTP 500" or an exception's message.
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    sendBroadcast(intent);
  }
}
