/*
 * Fetches a live stream's status line off the UI thread. doInBackground derives the status page
 * URL from the stream URL in params[0] and fetches it with a browser User-Agent and timeouts. read
 * takes the whole body as UTF-8, and parse turns it into a DownloadResult. The base class then
 * hands that result to the listener, or null after an IO failure. A reply other than 200 and any
 * malformed page both give an empty result rather than null.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page (/7.html on the stream's host and port), whose body is
 * "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * An IO failure gives null; a page that answers without that line gives DownloadResult.empty().
 */
public class TrackInfoFetchTask extends TrackInfoTask<String>
{
  /** Such servers send the status page only to a browser; other clients get the stream. */
  private static final String USER_AGENT =
      "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
  /**
   * The timeout applies separately to connecting and to each read, so a stalled server ends in an
   * IOException and a null result.
   */
  private static final int TIMEOUT_MS = 15000;
  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  public TrackInfoFetchTask(TrackInfoTask.Listener l)
  {
    super(l);
  }

  @Override
  protected DownloadResult doInBackground(String... params)
  {
    try
    {
      URL stream = new URL(params[0]);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) page.openConnection();
      try
      {
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          return DownloadResult.empty();
        }
        return parse(read(connection.getInputStream()));
      }
      finally
      {
        // This runs on every way out of the try, including the early empty result for a reply that
        // is not OK.
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static String read(InputStream in) throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    }
    finally
    {
      in.close();
    }
  }

  /** The seventh field, the song title, keeps any commas it holds. */
  private static DownloadResult parse(String html)
  {
    Matcher body = BODY.matcher(html);
    if (!body.find())
    {
      return DownloadResult.empty();
    }
    // The limit of 7 keeps later commas in the last field: "12,1,40,100,30,128,Artist, Song" gives
    // fields[6] = "Artist, Song". The six counts are trimmed, but the title is kept as sent.
    String[] fields = body.group(1).split(",", 7);
    if (fields.length < 7)
    {
      return DownloadResult.empty();
    }
    DownloadResult result = new DownloadResult(fields[6]);
    try
    {
      result.currentListeners = Integer.parseInt(fields[0].trim());
      result.serverStatus = Integer.parseInt(fields[1].trim());
      result.peakListeners = Integer.parseInt(fields[2].trim());
      result.maxListeners = Integer.parseInt(fields[3].trim());
      result.uniqueListeners = Integer.parseInt(fields[4].trim());
      result.bitrate = Integer.parseInt(fields[5].trim());
    }
    catch (NumberFormatException e)
    {
      // One non-numeric count among the first six fields discards the whole line, title included.
      return DownloadResult.empty();
    }
    return result;
  }
}
