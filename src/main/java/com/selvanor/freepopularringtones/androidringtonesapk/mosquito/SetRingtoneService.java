/*
 * Copies a playlist track into the public folder for its sound type, registers the copy with the
 * media store and makes it that type's default. An IntentService handles each request on its
 * worker thread. onHandleIntent reads the track, its playlist folder and the sound type from the
 * intent extras. It opens the source with open, picks the folder with directoryOf, writes the
 * bytes with copy, inserts the media store row and sets the default. The outcome is announced with
 * broadcast, and a request without a type extra is handled as a ringtone.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound: copies it into the
 * public folder of that type, adds it to the media store and sets it as the default, then
 * broadcasts RINGTONE_SET, or ERROR when the sound could not be read or written.
 */
public class SetRingtoneService extends IntentService
{
  /**
   * Every extra and action name starts with this class's qualified name plus a dot, which keeps
   * these keys apart from other components' keys.
   */
  private static final String PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.";
  private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
  private static final String ERROR = PREFIX + "ERROR";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type extra falls back to TYPE_RINGTONE, and directoryOf also sends any type other
    // than notification or alarm to the ringtones folder.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // file and created live outside the try so the catch block can remove a copy that this request
    // itself created.
    File file = null;
    boolean created = false;
    try
    {
      InputStream in = open(item, folder);
      File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
      dir.mkdirs();
      // The copy keeps the source's last path segment, so a uri of "tones/bell.mp3" becomes
      // bell.mp3 in the chosen folder, and setting the same track again writes over that file.
      file = new File(dir, new File(item.uri).getName());
      // This check runs before copy creates the file, so on failure only a file this request made
      // is deleted, and a copy set earlier survives a later failed attempt.
      created = !file.exists();
      copy(in, file);
      String path = file.getAbsolutePath();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, path);
      values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      // A sound set before has a row already: it is replaced.
      getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
      // insert gives null when the provider takes no row; throwing sends that case through the
      // same cleanup and ERROR broadcast as a failed copy.
      Uri uri = getContentResolver().insert(table, values);
      if (uri == null)
      {
        throw new IOException("The media store took no row for " + path);
      }
      // This call comes after the insert because the default is stored as the new row's content
      // uri.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      broadcast(RINGTONE_SET);
    }
    catch (IOException e)
    {
      if (created)
      {
        file.delete();
      }
      broadcast(ERROR);
    }
  }

  /** An asset under the playlist folder (the asset root when the folder is empty), or a file. */
  private InputStream open(AudioItem item, String folder) throws IOException
  {
    if (item.isAsset())
    {
      // A folder of "sounds" and a uri of "bell.mp3" open the asset "sounds/bell.mp3"; a null
      // folder is treated like an empty one.
      return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
    }
    return new FileInputStream(item.uri);
  }

  private static String directoryOf(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return Environment.DIRECTORY_RINGTONES;
    }
  }

  /**
   * The nested finally blocks close the output before the input, and they close the input even
   * when the output file cannot be opened.
   */
  private static void copy(InputStream in, File file) throws IOException
  {
    try
    {
      OutputStream out = new FileOutputStream(file);
      try
      {
        byte[] buffer = new byte[8192];
        int n;
        // read may fill only part of the buffer, so only the first n bytes are written; -1 marks
        // the end of the stream.
        while ((n = in.read(buffer)) != -1)
        {
          out.write(buffer, 0, n);
        }
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
  }

  private static String mimeTypeOf(String name)
  {
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return mimeType != null ? mimeType : "audio/*";
  }

  private void broadcast(String action)
  {
    Intent intent = new Intent(action);
    // CATEGORY_DEFAULT lets receivers that filter on the action match the broadcast, and
    // setPackage limits delivery to this app.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }
}
