/*
 * Tests that SetRingtoneService copies a sound into the public folder for the chosen ringtone
 * type, inserts a media row flagged for that type, makes that row the system default and
 * broadcasts the outcome. setUp registers an in-memory provider under the "media" authority and a
 * receiver that records each broadcast action in arrival order. setSound runs the service's work
 * synchronously and then drains the main looper so the broadcasts arrive. assertSet checks the
 * newest row and consumes one broadcast, so each set must be checked before the next one is made.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
  /**
   * Extras and actions are the service's fully qualified class name plus a suffix, so P + "ERROR"
   * names the error action.
   */
  private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.";

  /** Stands in for the device's media store: it keeps the inserted rows. */
  public static class MediaProvider extends ContentProvider
  {
    /**
     * Static because tests read it through the class and not through the instance Robolectric
     * creates; it is cleared in onCreate, which runs when setUp registers the provider, so each
     * test starts with no rows.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate()
    {
      rows.clear();
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
      rows.add(values);
      // The returned id is the 1-based row count, so the third insert yields ".../3"; assertSet
      // relies on this to predict the default ringtone uri.
      return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
      return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
    {
      return null;
    }

    @Override
    public String getType(Uri uri)
    {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
      return 0;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void setUp()
  {
    // MediaStore uris use the "media" authority, so inserts into
    // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI reach MediaProvider.
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    // The screens' receiver filter.
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    app.registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Only the action is kept, and tests consume entries from the front, so order and count
        // both matter.
        broadcasts.add(intent.getAction());
      }
    }, filter);
  }

  /** Sends the intent the screens build, and runs it as the service's worker would. */
  private void setSound(AudioItem item, String folder, int type)
  {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", item);
    intent.putExtra(P + "AUDIO_FOLDER", folder);
    intent.putExtra(P + "RINGTONE_TYPE", type);
    // create() runs the service's onCreate, then onHandleIntent is called directly on the test
    // thread, so the copy and the insert have finished when it returns.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    // The service's broadcasts are delivered through the main looper; without idling, the
    // broadcasts list would still be empty.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private byte[] asset(String name) throws Exception
  {
    try (InputStream in = app.getAssets().open(name))
    {
      return in.readAllBytes();
    }
  }

  /** The copy is in the type's folder, its row carries the type's flag, and it is the default. */
  private void assertSet(int type, String directory, String flag, String name, byte[] content) throws Exception
  {
    // The expected copy keeps only the last name segment, for example "mosquito_buzz.wav" inside
    // the public Ringtones directory.
    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
    assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    // The last row is the one the latest setSound inserted.
    ContentValues row = MediaProvider.rows.get(MediaProvider.rows.size() - 1);
    assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
    assertTrue(row.getAsBoolean(flag));
    // The default must be EXTERNAL_CONTENT_URI with the row count appended, matching the id that
    // insert returned.
    assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + MediaProvider.rows.size()),
        RingtoneManager.getActualDefaultRingtoneUri(app, type));
    // Exactly one RINGTONE_SET is consumed per successful set, which lets the test later show by
    // an empty list that no extra broadcast was sent.
    assertEquals(P + "RINGTONE_SET", broadcasts.remove(0));
  }

  @Test
  public void eachTypeLandsInItsFolderAndBecomesTheDefault() throws Exception
  {
    // Folder "Audio303327" plus uri "mosquito_buzz.wav" resolve to the asset
    // "Audio303327/mosquito_buzz.wav", whose bytes the copy must equal.
    setSound(new AudioItem("Buzz", "mosquito_buzz.wav", null, AudioItem.Source.ASSET), "Audio303327",
        RingtoneManager.TYPE_RINGTONE);
    assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
        "mosquito_buzz.wav", asset("Audio303327/mosquito_buzz.wav"));
    assertEquals("Buzz", MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
    assertTrue(MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
    // A ringtone row must not also be flagged as an alarm.
    assertFalse(MediaProvider.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));

    // An empty folder: the uri is relative to the asset root.
    setSound(new AudioItem("Whine", "Audio303332/short_whine.wav", null, AudioItem.Source.ASSET), "",
        RingtoneManager.TYPE_NOTIFICATION);
    // With an empty folder the uri "Audio303332/short_whine.wav" is the whole asset path, and the
    // copy is named "short_whine.wav".
    assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "short_whine.wav", asset("Audio303332/short_whine.wav"));

    // A local file.
    File local = new File(app.getFilesDir(), "wake.wav");
    try (OutputStream out = new FileOutputStream(local))
    {
      out.write(new byte[]{1, 2, 3});
    }
    // A FILE source is read from its path, so the folder "Audio303331" does not change the
    // expected bytes {1, 2, 3}.
    setSound(new AudioItem("Wake", local.getPath(), null, AudioItem.Source.FILE), "Audio303331",
        RingtoneManager.TYPE_ALARM);
    assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
        "wake.wav", new byte[]{1, 2, 3});
    // Three sets consumed three broadcasts; an empty list means no ERROR was sent along the way.
    assertTrue(broadcasts.isEmpty());
  }

  @Test
  public void missingSoundSendsErrorAndChangesNothing()
  {
    // No asset named "gone.wav" exists in Audio303327, and the next call passes a null folder with
    // a file that was never written.
    setSound(new AudioItem("Gone", "gone.wav", null, AudioItem.Source.ASSET), "Audio303327",
        RingtoneManager.TYPE_RINGTONE);
    setSound(new AudioItem("Gone", new File(app.getFilesDir(), "gone.wav").getPath(), null, AudioItem.Source.FILE),
        null, RingtoneManager.TYPE_ALARM);
    // Each failure sends one ERROR and no RINGTONE_SET.
    assertEquals(List.of(P + "ERROR", P + "ERROR"), broadcasts);
    assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "gone.wav").exists());
    assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "gone.wav").exists());
    assertTrue(MediaProvider.rows.isEmpty());
    // No default was set before, so both types must still read as null.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }
}
