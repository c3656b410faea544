/*
 * Exercises the ringtone, notification and alarm entries of a row's context menu on each of six
 * screen activities, one parameterized run per screen class. Each step long-presses a recycler
 * row, clicks a menu entry found by its text, then answers what the screen raises in order: the
 * write-settings dialog, the settings screen's return, and the storage permission request. Results
 * are read from the static row list of the "media" provider and from RingtoneManager's default
 * URIs. Write-settings access is set through the app-ops shadow before a pick, and a storage
 * request is answered only after the screen has started it.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9 of the six screens: a row's context menu sets the track as ringtone, notification or alarm
 * sound, through the write-settings and storage grants, and refuses what cannot be set with a toast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRingtoneTest
{
  /**
   * Ends with a dot, so a screen's simple name and a suffix append directly; for example, P +
   * "Audio303327" + ".PlaylistManager.action.LOAD".
   */
  private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.";
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * The keys the platform's permission-request intent uses for the asked permission names and the
   * granted results; answerStorageRequest reads the first and sends both back.
   */
  private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

  /**
   * The "{0}" name labels each run with its screen class.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens()
  {
    List<Object[]> screens = new ArrayList<>();
    for (Class<?> screen : Arrays.asList(Audio303327.class, Audio303328.class, Audio303329.class, Audio303330.class,
        Audio303331.class, Audio303332.class))
    {
      screens.add(new Object[] {screen});
    }
    return screens;
  }

  private final Class<? extends Activity> screenClass;
  private final Application app = RuntimeEnvironment.getApplication();
  private ScreenHost host;
  private Activity screen;

  public ScreenRingtoneTest(Class<? extends Activity> screenClass)
  {
    this.screenClass = screenClass;
  }

  @Before
  public void setUp()
  {
    // The device has its storage mounted and a media store.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registers the provider under the "media" authority, so the screen's media-store inserts land
    // in SetRingtoneServiceTest.MediaProvider.rows, which the assertions read.
    Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
    host = new ScreenHost(screenClass);
    screen = host.screen();
  }

  @Test
  public void menuSetsEachSoundAfterTheWriteSettingsAndStorageGrants()
  {
    // Without write-settings access, the ringtone pick must stop at the screen's question dialog.
    allowWriteSettings(false);
    pick(0, R.string.audio_context_menu_ringtone);
    // The positive answer leads to the system settings screen for this package.
    assertEquals(app.getString(R.string.write_settings_permission_request), answerLatestDialog(DialogInterface.BUTTON_POSITIVE));
    ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
    // The storage request code follows the chosen type: 1 for ringtone, 2 for notification, 3 for
    // alarm, as the answerStorageRequest calls in these tests check; the settings screen uses 50.
    assertEquals(50, settings.requestCode);
    assertTrue(SetRingtoneServiceTest.MediaProvider.rows.isEmpty());

    // The user allows it and comes back; the settings screen returns no result of its own.
    allowWriteSettings(true);
    // A canceled result with no data, so the screen has to check write access itself rather than
    // trust the result code.
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    // Only now does the storage request follow, with the ringtone's code 1, and it is granted.
    answerStorageRequest(1, true);
    assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, 0);

    // Both grants are held now: the other sounds are set at once.
    pick(1, R.string.audio_context_menu_notification_sound);
    // Row 1's track is the second insert, so its default URI ends in 2.
    assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
    pick(0, R.string.audio_context_menu_alarm_sound);
    assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, 0);
    // Three picks make three inserts; each default URI ends in that insert's count.
    assertEquals(3, SetRingtoneServiceTest.MediaProvider.rows.size());
    // With both grants held, neither the settings screen nor a storage request was started.
    assertNull(shadowOf(screen).getNextStartedActivityForResult());
  }

  @Test
  public void refusedGrantsSetNothingAndTheRationaleLeadsBackWithTheTypesCode()
  {
    // The write-settings question declined: no settings screen.
    allowWriteSettings(false);
    pick(0, R.string.audio_context_menu_ringtone);
    // Declining leaves the screen without starting the settings screen.
    answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(screen).getNextStartedActivityForResult());

    // Back from the settings screen without the grant: no storage request follows.
    pick(0, R.string.audio_context_menu_notification_sound);
    answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
    // Returning from settings while access is still refused must not lead on to the storage
    // request.
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(screen).getLastRequestedPermission());

    // Storage denied.
    allowWriteSettings(true);
    pick(1, R.string.audio_context_menu_notification_sound);
    // Code 2 marks the notification type; the denial means nothing is inserted.
    answerStorageRequest(2, false);
    assertTrue(SetRingtoneServiceTest.MediaProvider.rows.isEmpty());

    // Asked again after a denial, the screen explains first, then requests with the type's code.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    pick(1, R.string.audio_context_menu_alarm_sound);
    assertEquals(app.getString(R.string.file_save_permission_request), answerLatestDialog(DialogInterface.BUTTON_POSITIVE));
    answerStorageRequest(3, true);
    // The first insert of this run, so assertSet expects a default URI ending in 1.
    assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, 1);
    assertEquals(1, SetRingtoneServiceTest.MediaProvider.rows.size());
    // The earlier refused picks left the ringtone and notification defaults unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void missingStorageNoTelephonyAndLiveStreamEndInToasts() throws Exception
  {
    // Storage is granted, so the pick gets past the permission and reaches the mounted-state
    // check.
    shadowOf(app).grantPermissions(STORAGE);
    // With storage removed, the toast names the sound type chosen, here the alarm sound.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    pick(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    // A menu opened while the device could call, picked after it no longer can.
    ListView menu = openMenu(0);
    // Phone type NONE is set only after the menu is built, so clicking its stale ringtone entry
    // must be refused at pick time.
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    click(menu, R.string.audio_context_menu_ringtone);
    assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    assertTrue(SetRingtoneServiceTest.MediaProvider.rows.isEmpty());
    // Without telephony the menu has no ringtone entry, and the other sounds still work.
    assertFalse(titles(openMenu(0)).contains(app.getString(R.string.audio_context_menu_ringtone)));
    // The menu opened only to read its titles is closed without a pick.
    ShadowDialog.getLatestDialog().dismiss();
    pick(0, R.string.audio_context_menu_notification_sound);
    // The failed ringtone pick inserted nothing, so this notification is the first row.
    assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 0);
    // Restores a calling device so the live-stream ringtone below fails only because of the
    // stream.
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

    // A live stream reaches the screen in a playlist its manager loads from a saved file.
    loadPlaylistWithStream();
    assertEquals("Night Radio", rowTitle(1));
    pick(1, R.string.audio_context_menu_ringtone);
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
        ShadowToast.getTextOfLatestToast());
    // Still the single notification row: the stream refusal inserted nothing.
    assertEquals(1, SetRingtoneServiceTest.MediaProvider.rows.size());
  }

  /** The screen's own list with a live stream in second place, saved and loaded by its manager. */
  private void loadPlaylistWithStream() throws Exception
  {
    // The simple name picks the saved file, the manager's action and the manager class for this
    // screen.
    String name = screenClass.getSimpleName();
    Playlist shown = host.player.getPlaylist();
    Playlist saved = new Playlist();
    saved.id = shown.id;
    saved.folder = shown.folder;
    // The saved list keeps the shown list's id, folder and first track, then the stream, so the
    // stream lands at row 1.
    saved.items.add(shown.getItem(0));
    saved.items.add(new AudioItem("Night Radio", "http://radio.invalid/live", "On air", AudioItem.Source.LIVE_STREAM));
    new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
    // The manager class differs per screen, so it is looked up by name; the action string carries
    // the same prefix.
    Intent load = new Intent(P + name + ".PlaylistManager.action.LOAD", null, app, Class.forName(P + name + "_PlaylistManager"));
    load.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
    app.startService(load);
    // Runs the started service and the work it posts to the screen.
    host.settle();
  }

  private void allowWriteSettings(boolean allowed)
  {
    // MODE_ERRORED is the refused state for the write-settings app op; MODE_ALLOWED grants it.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    // Confirms the platform check the screen uses now sees the new mode.
    assertEquals(allowed, Settings.System.canWrite(screen));
  }

  /** Long-presses the row and returns the list of the context menu that opens. */
  private ListView openMenu(int row)
  {
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    // performLongClick returns true only when the long press was handled, which here opens the
    // menu.
    assertTrue(rows.findViewHolderForAdapterPosition(row).itemView.performLongClick());
    return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
  }

  private List<String> titles(ListView menu)
  {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < menu.getAdapter().getCount(); i++)
    {
      titles.add(menu.getAdapter().getItem(i).toString());
    }
    return titles;
  }

  private void click(ListView menu, int entry)
  {
    // Entries are found by text because the list changes; without telephony the ringtone entry is
    // absent and the others shift.
    int position = titles(menu).indexOf(app.getString(entry));
    if (position < 0)
    {
      fail("No menu entry " + app.getString(entry) + " in " + titles(menu));
    }
    // Clicks by position with no item view, then lets the screen's posted work run.
    menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
    host.settle();
  }

  private void pick(int row, int entry)
  {
    click(openMenu(row), entry);
  }

  /** Presses a button of the screen's confirmation dialog and returns the message it showed. */
  private String answerLatestDialog(int button)
  {
    // The screen's questions are support-library dialogs, unlike the platform AlertDialog of the
    // context menu.
    android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    // The message is read before the click, because the click dismisses the dialog.
    String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    dialog.getButton(button).performClick();
    host.settle();
    return message;
  }

  /** Checks the storage request the screen made, and answers it as the system's permission dialog does. */
  private void answerStorageRequest(int requestCode, boolean granted)
  {
    // The screen's permission request appears as an activity started for result with the
    // request-permissions action.
    ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
    assertEquals(requestCode, request.requestCode);
    assertArrayEquals(new String[] {STORAGE}, request.intent.getStringArrayExtra(NAMES));
    if (granted)
    {
      // Granted first, so the screen's own permission check agrees with the answer it receives.
      shadowOf(app).grantPermissions(STORAGE);
    }
    Intent answer = new Intent().putExtra(NAMES, new String[] {STORAGE})
        .putExtra(RESULTS, new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    // Delivers the answer as the result of the request matched by its intent.
    shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
    host.settle();
  }

  private String rowTitle(int row)
  {
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString();
  }

  /** The row's track went into the media store as a sound of that type, and is its default. */
  private void assertSet(int type, String flag, int row)
  {
    List<ContentValues> rows = SetRingtoneServiceTest.MediaProvider.rows;
    // The newest insert belongs to the latest pick.
    ContentValues added = rows.get(rows.size() - 1);
    assertEquals(rowTitle(row), added.getAsString(MediaStore.MediaColumns.TITLE));
    assertTrue(added.getAsBoolean(flag));
    // The n-th insert is expected at id n; for example, the third insert gives
    // EXTERNAL_CONTENT_URI with "3" appended.
    assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + rows.size()),
        RingtoneManager.getActualDefaultRingtoneUri(app, type));
  }
}
