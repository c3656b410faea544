/*
 * An audio list screen that shows a playlist of tracks, plays them through a bound AudioService,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, manage its
 * cached copy or view its track info. The playlist is built straight from resource arrays, or
 * loaded and expanded by Audio303328_PlaylistManager, whose broadcasts replace the activity's
 * playlist and hand it to the service. Shuffle and repeat modes live in one shared preferences
 * file and are pushed to both the activity's and the service's playlist. Service state reaches the
 * screen through the binding and through receivers registered in onStart and released in onStop.
 * Setting a sound goes through the write-settings step, then the storage-permission step, then
 * SetRingtoneService.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for control-button clicks itself and receives row clicks and row context-menu requests
 * from PlaylistAdapter, which refreshPlaylistView creates with this activity as both listeners.
 */
public class Audio303328 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
	/**
	 * Stays -1 until onCreate replaces it with AppLabelResolver.getDefault; the resolved label is
	 * the share text used when no track description is available.
	 */
	int appLabelResId = -1;

	/**
	 * A pending sound request: the code is 1, 2 or 3 for ringtone, notification or alarm, and the
	 * position is a playlist index. Both are -1 when nothing is pending. Dialog cancels and
	 * permission results reset them, and onActivityResult resumes from them after the
	 * write-settings screen.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * Created on first use by showToast and then reused, so a new mode message replaces the text
	 * of the visible toast instead of queuing a second toast behind it.
	 */
	private Toast toast = null;

	/**
	 * Both tints are recomputed by applyToolbarTheme. The primary tint colours the play controls
	 * and any active shuffle or repeat indicator. The secondary tint colours the indicators when
	 * their mode is off.
	 */
	private int primaryTint = 0xDFFFFFFF;
	private int secondaryTint = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * bindRequested keeps onStart from calling bindService a second time while a binding is still
	 * outstanding. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheServiceBound;

	/**
	 * Null until audioConnection connects and again after onDestroy. Every use is guarded, because
	 * clicks and broadcasts can arrive before the binding does.
	 */
	private AudioService audioService;
	/**
	 * Set only when cacheConnection connects. The cache menu actions fall back to start intents
	 * for AudioCacheService while it is null, and CacheStateTask skips all work without it.
	 */
	private AudioCacheService cacheService;
	private CacheStateTask cacheStateTask;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. showShareAction decides whether the share action is kept
	 * in the options menu.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every blink tick; it holds the visibility the next tick will apply to the
	 * current-time label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private static boolean sFirstLaunch = true;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Builds "audio_event" by lower-casing the type name and adding a suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share sentence for one item, wrapped in the listening_to string. With a title,
	 * any present artist, album and year are appended in parentheses. For example, title "Song",
	 * artist "Ann" and year "2001" with no album give "Song (Ann, 2001)". When the item showsUrl,
	 * a space and its URI follow. Without a title the URI alone is used. A null item, or one with
	 * neither title nor URI, still yields listening_to formatted with an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// The parentheses appear only when at least one of the three parts is present. ",
				// " is placed only between parts that exist, so album and year alone give "(Album,
				// 2001)" with no leading comma.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (item.showsUrl())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			}
			else
			{
				// A missing or empty title falls back to the raw URI, and the artist, album and
				// year are not consulted in that case.
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Below Android M there is no runtime write-settings grant, so the method reports true. From M
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission passes to startActivityForResult.
	 * On return, a granted write-settings permission resumes the stored request at the storage
	 * step. A refusal drops the pending request. super always runs afterwards so other request
	 * codes still reach the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionRequestPosition != -1))
				{
					requestStoragePermission(permissionRequestCode, permissionRequestPosition);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request is stored before the dialog opens, because the grant comes back later through
	 * onActivityResult and only the stored code and position can resume it. OK opens the system
	 * write-settings screen for this package. Cancel, back or any other button clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		permissionRequestPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// showConfirmDialog wires one listener to both buttons, so the button is told
				// apart here by whichButton.
				switch (whichButton)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the system screen open on this app's own
						// write-settings toggle instead of the general list.
						settingsIntent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.mosquito"));
						startActivityForResult(settingsIntent, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		};

		showConfirmDialog(message, settingsListener, cancelListener);
	}

	/**
	 * requestCode selects the sound kind: 1 ringtone, 2 notification, 3 alarm. The same numbers
	 * are used in onRequestPermissionsResult and as context-menu groups, so all three places must
	 * stay in step. position is the chosen track's playlist index. Both values are stored as the
	 * pending request; -1 in either means none is pending.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		permissionRequestPosition = position;

		// Without the storage permission, the sound is applied later in
		// onRequestPermissionsResult, using the stored position. With it, the sound is applied
		// right away below.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case Dialog.BUTTON_POSITIVE:
								// The stored permissionRequestCode is used here instead of the
								// parameter, because this runs later from the dialog. The result
								// then arrives under the same code 1 to 3 that
								// onRequestPermissionsResult maps to a sound type.
								ActivityCompat.requestPermissions(Audio303328.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestPosition = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, permissionListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Maps the request code to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
				// TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code applies nothing.
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Nothing is left waiting on this path, so the pending request is cleared after the
			// sound has been requested.
			permissionRequestCode = -1;
			permissionRequestPosition = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// The position comes from permissionRequestPosition, stored before the request was made. A
		// result is acted on only if the first grant is PERMISSION_GRANTED; an empty grantResults
		// array means the request was interrupted.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes passed on to super,
		// so a later result cannot reuse a stale position.
		permissionRequestCode = -1;
		permissionRequestPosition = -1;
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index names an item, that the item is not a live stream, and, for ringtones only, that the
	 * device has telephony. Each failed check shows a long toast and stops. When all pass,
	 * SetRingtoneService does the actual work; its RINGTONE_SET and ERROR broadcasts go to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		// getRingtoneTypeName throws for any type other than the three RingtoneManager constants,
		// so ringtoneType must be one of them even when the method fails early.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// Only the ringtone type is refused on a device without telephony;
						// notification and alarm sounds may be set on any device.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, the playlist folder and the RingtoneManager type are passed as
						// extras under fully qualified keys.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Row clicks with a negative position are ignored. Any other position starts playback of that
	 * row through playTrack.
	 */
	@Override
	public void onItemClick(int pos)
	{
		if (pos >= 0)
		{
			playTrack(pos);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio303328_activity_title);
	}

	/**
	 * Each entry carries the row position as its item ID and its action as its group ID: 6 track
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. An
	 * invalid position adds nothing. A null item gets the generic header and no track-info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if ((playlist != null) && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the refusal in setRingtone.
			if (allowRingtone && hasCellularPhone())
			{
				menu.add(1, pos, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound)
			{
				menu.add(2, pos, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound)
			{
				menu.add(3, pos, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare)
			{
				menu.add(4, pos, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Context menu items carry the playlist position as their item ID and the action as their
		// group ID (see onCreateItemContextMenu). Groups 11 to 19 are handled here as well, so any menu
		// that uses those groups must put the position in the item ID too.
		int pos = item.getItemId();
		// An item ID of -1 skips every case, leaves handled false and goes to super.
		if (pos != -1)
		{
			handled = true;
			switch (item.getGroupId())
			{
				case 1:
					// Cases 1 to 3 follow the same chain with their own code. If the app may
					// already write settings, the chain goes straight to the storage-permission
					// step; otherwise it asks for write-settings first and resumes through
					// onActivityResult.
					if (allowRingtone)
					{
						if (canWriteSettings())
						{
							// The second argument is the playlist position, not a RingtoneManager
							// type. requestStoragePermission keeps it in permissionRequestPosition,
							// and it reaches setRingtone as the index.
							requestStoragePermission(1, pos);
						}
						else
						{
							requestWriteSettingsPermission(1, pos);
						}
					}
					break;
				case 2:
					if (allowNotificationSound)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, pos);
						}
						else
						{
							requestWriteSettingsPermission(2, pos);
						}
					}
					break;
				case 3:
					if (allowAlarmSound)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, pos);
						}
						else
						{
							requestWriteSettingsPermission(3, pos);
						}
					}
					break;
				// Sharing needs a playlist and an item at the position. Otherwise a toast is shown
				// and no intent is sent. The text comes from describeItem, with the app label as
				// the fallback.
				case 4:
				{
					if (allowShare)
					{
						Intent sharingIntent = null;
						String shareBody = "";
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null)
							{
								shareBody = describeItem(audioItem);

								if (shareBody.length() == 0)
								{
									shareBody = getString(R.string.listening_to, AppLabelResolver.resolve(this, appLabelResId));
								}

								sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sharingIntent != null)
						{
							startActivity(sharingIntent);
						}
					}
				}
				break;

				// Opens the progress dialog for the item's track info. trackInfoItem must be set
				// before showDialog(3), because onPrepareDialog reads it to pick and start the
				// fetch task, and it removes the dialog again if the field is null.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							audioItem.source.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Cases 11 and 12 both download a downloadable, non-live item. They use the bound
				// cache service directly or, when it is unbound, a DOWNLOAD intent with the URI.
				// Case 11 asks for autoplay and case 12 does not. The last argument of download
				// mirrors the AUTOPLAY extra.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent(
											"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", true);

									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				// Same as case 11, except that the download is not played once it arrives.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent(
											"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case 13:
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Cases 14 and 15 both play the row at the position, the same way a row click
				// does.
				case 14:
					playTrack(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Cases 16 and 17 pause or stop only when the row is the current track of the
				// playlist the service holds. Autoplay is switched off and startIndex reset first.
				// A row that is not playing is ignored.
				case 16:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

							if (current)
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;

				case 17:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

							if (current)
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;

				// Restarts a track from zero. For the current service track the player seeks to 0,
				// and the cached progress is reset when the cache service is bound. For any other
				// row only the cached progress can be reset, and only with the cache service
				// bound. The list is redrawn only if something changed.
				case 18:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean changed = false;

							boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

							if (current)
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								changed = true;

								if (cacheService != null)
								{
									String uri = playlist.getUri(pos);
									cacheService.setProgress(uri, 0);
								}
							}
							else
							{
								if (cacheService != null)
								{
									String uri = playlist.getUri(pos);
									cacheService.setProgress(uri, 0);
									changed = true;
								}
							}

							if (changed)
							{
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				// Deletes the cached copy, either directly through the bound cache service or
				// through a DELETE intent carrying the URI.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DELETE",
										null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
						}
					}
					break;

				default:
					handled = false;
					break;
			}
		}

		// true means one of the groups above took the item; anything else is offered to the base
		// class.
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * The share action is either forced onto the toolbar with its icon or removed. The refresh
	 * action is kept only when needRefresh is set, and it is then remembered in refreshItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// A refresh requested before the menu existed only set progressPending, so the animation
		// is started here once the item exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This passes the inflater and false on to the base class's own overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries that match the modes stored in preferences. This runs before every
	 * display of the menu, so the ticks follow changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				// Any mode other than SEQUENTIAL ticks the "on" entry.
				int shuffleItemID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem shuffleMenuOption = shuffleSubMenu.findItem(shuffleItemID);
				if (shuffleMenuOption != null)
				{
					shuffleMenuOption.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				int repeatItemID;

				// A stored mode outside the three known values ticks "off".
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case OFF:
						repeatItemID = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatItemID = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemID = R.id.repeat_mode_all;
						break;
					default:
						repeatItemID = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatMenuOption = repeatSubMenu.findItem(repeatItemID);
				if (repeatMenuOption != null)
				{
					repeatMenuOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Mode and menu entries update preferences and indicators through setShuffleMode and
	 * setRepeatMode. Stop and share act on the bound service, and refresh goes through the
	 * playlist manager.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// when PLAYLIST_EXPANDED delivers the new playlist.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// A prepared service supplies the text: its now-playing text, unless empty or the
			// no_track placeholder, plus the item URL when the item showsUrl. Without a prepared
			// service, the playlist's current item is described instead. If the text is still
			// empty, the app label is used.
			case R.id.share:
				String shareBody = "";
				if ((audioService != null) && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareBody = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.showsUrl())
						{
							if (shareBody.length() > 0) shareBody += " ";
							shareBody += currentItem.uri;
						}
					}
				}
				else
				{
					// A current index of -1 means no track is selected, so the share text stays
					// empty here and falls back to the app label below.
					if (playlist != null)
					{
						int playingIndex = playlist.getCurrentIndex();
						if (playingIndex != -1)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							shareBody = describeItem(currentItem);
						}
					}
				}

				if (shareBody.length() == 0)
				{
					shareBody = getString(R.string.listening_to, AppLabelResolver.resolve(this, appLabelResId));
				}

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(sharingIntent);

				handled = true;
				break;

			// The shuffle entries leave handled false, so the item is also offered to the base
			// class.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat entries count as handled only when a playlist exists, although
			// setRepeatMode still updates the service and preferences without one.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Null or empty messages are ignored. One short toast is created lazily and then re-texted, so
	 * quick repeated mode changes replace the message in place.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and to the activity's playlist, redraws the
	 * indicator, and stores the mode name. getRepeatMode reads that stored name back, so the
	 * preferences, not the playlists, decide what the menu and the indicator show.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String openingMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		// This file is separate from the activity's getPreferences file that saveListState uses;
		// the mode keys are only read from this one.
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				// commit writes synchronously, so a getRepeatMode right after this returns the new
				// mode.
				editor.commit();
			}
		}

		if ((openingMessage != null) && (openingMessage.length() > 0))
		{
			showToast(openingMessage);
		}
	}

	/**
	 * Sets the order on the activity's playlist and reshuffles it when switching to SHUFFLE. The
	 * same mode is then given to the service's playlist and stored under PLAYLIST_MODE. The
	 * optional message is shown last.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playOrder, String startMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playOrder;

			if (playOrder == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playOrder;

			if (playOrder == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled on its own only when the activity has no
				// playlist or hasSameTracks reports a difference; otherwise only its mode field
				// changes.
				boolean severed = (playlist == null) || !servicePlaylist.hasSameTracks(playlist);
				if (severed)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playOrder);

		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if ((startMessage != null) && (startMessage.length() > 0))
		{
			showToast(startMessage);
		}
	}

	/**
	 * SEQUENTIAL, and any unknown value, resets the shuffle icon and uses the secondary tint.
	 * SHUFFLE keeps the current icon and only switches to the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playOrder)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (playOrder)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain repeat icon; both
	 * use the primary tint. OFF and unknown values use the plain icon with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads both modes from preferences, so it can be called whenever the playlist or service
	 * changes and the indicators still match the stored modes.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The same click listener serves OK and Cancel, so each listener must switch on whichButton.
	 * Back or touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Only one of play and pause is visible at a time. "Playing" counts only while the service
	 * holds this activity's playlist, so playback of another playlist still shows the play button
	 * here. Both views are looked up once and then kept.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean actuallyPlaying = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (actuallyPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (actuallyPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This is true when the bound service holds the same playlist as this one. It does not check
	 * whether anything is playing.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean result = false;
		if ((audioService != null) && (playlist != null))
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * The playback buttons drive the bound service through start intents; the indicator buttons
	 * change the stored modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Hands this playlist to the service and plays from the playlist's current index,
				// or from 0 without a playlist. Without a bound service the click does nothing.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
						startService(playIntent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// When the service holds this playlist, Previous goes to the service. Otherwise
				// only the local playlist cursor moves and the list is redrawn, with no playback.
				// With no playlist at all, a toast is shown.
				case R.id.prev:
					if (isPlayingPlaylist())
					{
						Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(previousIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Mirrors Previous: the service advances, or else the local playlist advances with
				// the MANUAL reason and the list is redrawn.
				case R.id.next:
					if (isPlayingPlaylist())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
				}
				break;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
				// step.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeat = getRepeatMode();

					switch (repeat)
					{
						case OFF:
						{
							String openingMessage = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, openingMessage);
						}
						break;
						case ONE_TRACK:
						{
							String openingMessage = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, openingMessage);
						}
						break;

						case ALL_TRACKS:
						{
							String openingMessage = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, openingMessage);
						}
						break;
					}
				}
				break;

				default:
					break;
			}
		}
	}

	/**
	 * Reads the mode name stored under REPEAT_MODE; no entry gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException for text that is not a RepeatMode name, and
			// it never returns null. The fallback below therefore runs only when no preferences
			// object was obtained.
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeat = audioService.getRepeatMode();
				}
				else
				{
					repeat = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeat;
	}

	/**
	 * This follows the same rule as getRepeatMode: the stored text must be a ShuffleMode name, and
	 * SEQUENTIAL is the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * These views are looked up lazily on first use. onStop clears titleView and seekBar so they
	 * are looked up again afterwards, and playTrack clears titleView so the next updateSeekBar
	 * rewrites the title.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Both are created in onCreate before any playlist can arrive. Methods that reach the adapter
	 * through recycler assume that has already happened.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced wholesale by the playlist-manager broadcasts and by onServiceConnected, which may
	 * adopt the service's own instance. Code that holds an old reference can therefore diverge
	 * from it.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;

	/**
	 * Stores the first fully visible row under listIndex, or 0 when none is fully visible. When a
	 * playlist exists, the player state name and the current track are stored too. Nothing is
	 * saved before the layout manager exists.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// RecyclerView.NO_POSITION is stored as 0, so refreshPlaylistView always has a real
			// row to scroll to.
			int currentScrollPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentScrollPosition == RecyclerView.NO_POSITION)
			{
				currentScrollPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentScrollPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The content and scroll offset of the track-info dialog. They are written to and read from
	 * the saved instance state so that dialog 2 can be rebuilt after a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Created with the activity, on its thread. The task callbacks post through it so that dialog
	 * changes run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The item whose info is being fetched. Non-null means the progress dialog 3 is pending. It is
	 * saved as a parcelable, and onCreate treats a restored non-null value as a fetch that still
	 * needs to finish.
	 */
	AudioItem trackInfoItem;

	TrackInfoTask trackInfoTask;

	/**
	 * When a live stream's URI equals this value, onPrepareDialog shows empty metadata instead of
	 * fetching. It is volatile and is kept across restarts under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is showing. OK or cancel clears it, and onPrepareDialog fills the dialog
	 * only while it is set.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * Decided by Playlist.isExpandable from the track-type and file arrays. When true, the
	 * playlist is loaded and saved through the manager in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a launch without saved state. Whichever of refreshPlaylistView and
	 * onServiceConnected first has both a playlist and a service may auto-play track 0, and it
	 * clears the flag so that happens at most once.
	 */
	private boolean freshStart;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Builds an empty playlist shell with this id, the stored modes and the owner class. It
	 * publishes the shell as the manager's current playlist and sends EXPAND with the four
	 * resource arrays and the JSON file name. The expanded result arrives as PLAYLIST_EXPANDED.
	 * The refresh animation started here is stopped there or by ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio303328_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id is used for the resource-built playlist in onCreate.
		expander.playlistId = "Audio303328/playlist_786223_504518_303328";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Playlist current = expander.build();

		// The shell is published before the service is started.
		Audio303328_PlaylistManager.setCurrentPlaylist(current);

		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303328_track_files);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303328_track_titles);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303328_track_descriptions);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303328_track_types);

		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303328_playlist.json");
		// The manager is asked to write the expanded playlist to the file, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, with this activity as both click and context listener;
	 * later calls only swap in the current playlist. The scroll row saved by saveListState is
	 * restored each time. Nothing happens before the recycler exists.
	 */
	private void refreshPlaylistView()
	{
		if (recycler != null)
		{
			if (recycler.getAdapter() == null)
			{
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303328));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) (recycler.getAdapter());
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Without a saved row, the list starts at row 0.
				final int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// On a fresh launch track 0 auto-plays only when the service is stopped, or paused on
			// a different playlist, so music already playing from this playlist carries on.
			if (freshStart && (playlist != null) && (audioService != null))
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}

				freshStart = false;
			}
		}
	}

	/**
	 * Whether the refresh action is offered. It is true for expandable playlists and is kept
	 * across restarts.
	 */
	private boolean needRefresh;

	/**
	 * Sets up the controls and the list, then restores the dialog and title state from a restart.
	 * It then picks the playlist source: an expandable playlist is requested from the manager,
	 * which answers by broadcast, while any other playlist is built at once from resource arrays.
	 * Ads, the volume stream and the control tints are set up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio303328_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// The recycler is required: it is dereferenced without a check here and in later handlers.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if(appLabelResId == -1)
		{
			appLabelResId = AppLabelResolver.getDefault(this);
		}

		// needInfo becomes true when the dialog was showing or a fetch was pending, so the
		// playlist load below is asked with a zero age limit.
		boolean needInfo = false;
		if (savedInstanceState != null)
		{
			needInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				needInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Computed after the restore so that only a launch without saved state counts as fresh.
		freshStart = (savedInstanceState == null);

		// When the manager is already loading, a request is not sent again here; its broadcast
		// will still deliver the result.
		if (!Audio303328_PlaylistManager.isLoading(this))
		{
			boolean refresh;
			// Both branches use the same four resource arrays, so the loaded and the built
			// playlist describe the same tracks.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio303328_track_types,
					R.array.Audio303328_track_files);

			if (playlistExpandable)
			{
				refresh = true;
				// 0 is passed while track info is showing or being fetched. Otherwise the limit is
				// one day.
				long maxAge = showingTrackInfo || needInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);

				needRefresh = refresh;
			}
			else
			{
				// Built synchronously, so the list can be filled at once without waiting for a
				// broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio303328/playlist_786223_504518_303328";
				expander = expander.fromResources(this,
						R.array.Audio303328_track_files,
						R.array.Audio303328_track_titles,
						R.array.Audio303328_track_descriptions,
						R.array.Audio303328_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A restored launch keeps its saved playlistExpandable and needRefresh; only a new
			// launch recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio303328_track_types,
						R.array.Audio303328_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio303328_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}

		// Tints the controls before any toolbar swatch exists; onToolbarSwatchReady applies the
		// theme again when one arrives.
		applyToolbarTheme(0xFFFFFFFF);
	}

	/**
	 * Dialog 2 wraps an inflated view kept in trackInfoView, so onPrepareDialog can fill it.
	 * Dialog 3 is an indeterminate progress dialog shown while info is fetched. Other ids go to
	 * the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				// The view is inflated once per dialog creation, and trackInfoView always points
				// at the view inside the current dialog 2.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// Cancelling stops the task and removes the dialog, so the next showDialog(3) builds
			// and prepares it anew and starts a fresh fetch.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// A cancel with no task running leaves the dialog and the item as they
						// are.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section is filled from the trackInfo fields; its heading, rule and text
	 * are hidden when the value is empty. For dialog 3, a fetch task is started according to the
	 * kind of item: a live stream, an asset file, or any other URI. Every task reports back
	 * through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// After a restart the dialog may be prepared before the fields are restored or while
			// nothing is meant to be shown; the content is touched only when both the flag and the
			// view are present.
			if (this.showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, shoutcast and description all follow the same pattern.
				// Since fillTrackInfo always clears artist, album and year, those three sections
				// are hidden whenever it has run.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so that it runs after the dialog has laid
						// out the description; before that, scrollTo would have no content height
						// to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// The item is captured in a final local so the listeners keep it after trackInfoItem
			// is cleared.
			final AudioItem item = this.trackInfoItem;
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					// A stream whose URI matches lastBadHtml, or a null URI, skips the network
					// fetch and shows the shared empty result.
					if (differsFromLastBad(item.uri))
					{
						this.trackInfoItem = item;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(DownloadResult metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						TrackInfoFetchTask streamTask = new TrackInfoFetchTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					this.trackInfoItem = item;
					TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(DownloadResult metadata)
						{
							showTrackInfo(item, metadata);
						}
					};
					// Assets are opened from the APK through an AssetFileDescriptor; any other
					// non-stream URI goes to LocalInfoTask as a string.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						trackInfoTask = assetTask;
						try
						{
							String url = item.uri;
							String folder = playlist.folder;
							// The playlist folder prefixes the asset name: folder "sounds" and URI
							// "a.mp3" give "sounds/a.mp3", while a null or empty folder leaves
							// "a.mp3".
							String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// A missing asset abandons the fetch, clearing the task and the item,
							// and removes the progress dialog.
							e.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null)
							{
								// The removal is posted so that it runs after this preparation
								// call has returned.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						LocalInfoTask urlTask = new LocalInfoTask(fileListener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// Dialog 3 prepared with no item, such as after a restart whose fetch was already
				// cleared, dismisses itself the same way.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * A null URL counts as not differing, so a live item without a URI never starts a fetch.
	 */
	private boolean differsFromLastBad(String url)
	{
		return (url != null) && !url.equals(lastBadHtml);
	}

	private void fillTrackInfo(AudioItem item, DownloadResult metadata)
	{
		// The empty marker is detected by reference, so DownloadResult.empty() must return the
		// same instance every time. For example, title "Radio" with now-playing "Song" gives
		// "Radio", two line separators, then "Song".
		if ((metadata != null) && (metadata != DownloadResult.empty()))
		{
			String newline = System.getProperty("line.separator");
			// A non-empty song title is placed below the item title, separated by one blank line.
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// A non-zero serverStatus reads as online. Listener counts, peak, maximum and bitrate
			// follow on separate lines, each formatted through its string resource.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.serverStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Only the title, the shoutcast block and the description are ever filled here, so
		// onPrepareDialog hides the artist, album and year sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the fetch tasks' listeners. The task and the item are cleared at once, so a
	 * cancel arriving later finds nothing to stop.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// On the handler's thread, the progress dialog is removed first, then the fields are
			// filled, and only then is dialog 2 shown. onPrepareDialog reads those fields and
			// needs showingTrackInfo set. The scroll offset is reset so a new track opens at the
			// top.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service maps that URI to.
	 */
	private boolean hasCachedFile(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Without a TelephonyManager the device is assumed to have telephony. Only PHONE_TYPE_NONE
	 * reports false.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		boolean hasTelephony = true;
		if (telephonyManager != null)
		{
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * A swatch of -1 means none was found, so the control bar keeps its background. titleColor is
	 * passed on even when it is -1, and applyToolbarTheme then falls back to the theme's text
	 * colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleColor)
	{
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleColor);
	}

	/**
	 * A titleColor of -1 takes the primary tint from the toolbar theme's primary text colour,
	 * keeping the previous tint if the theme attribute is missing. The secondary tint is derived
	 * from the same theme, or else equals the primary tint.
	 */
	private void applyToolbarTheme(int titleColor)
	{
		if (titleColor == -1)
		{
			int themeResourceID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResourceID != 0)
			{
				primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeResourceID));
			}
		}
		else
		{
			primaryTint = titleColor;
		}

		// The secondary tint starts equal to the primary one, so without a toolbar theme the
		// inactive indicators look the same as the active controls.
		secondaryTint = primaryTint;
		int themeResourceID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResourceID != 0)
		{
			secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResourceID), primaryTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start in the secondary tint; updateShuffleIndicator and
		// updateRepeatIndicator switch an active mode to the primary tint later.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	private String statusText;

	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;

	/**
	 * Looked up again by updateSeekBar each time, and cleared in onStop.
	 */
	private SeekBar seekBar;

	/**
	 * Each tick flips the current-time label between visible and invisible. The label blinks only
	 * while paused: stopBlinking stops the cycle and leaves the label shown.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Acts only once the label has been found. It forces the label visible, because the cycle may
	 * have stopped on a hidden tick.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Started when the service is paused: at binding, on a Paused broadcast, or after a load while
	 * paused.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Puts the bar and the label back to zero after a stop; the total-time label is left as it
	 * was.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Connecting picks up the service, syncs the seek bar, reconciles the two playlists, may
	 * auto-play on a fresh start, and finally redraws the mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service instance is taken from the reference held by the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// The time display starts blinking if the service is already paused when the binding
			// arrives.
			if (audioService.getState() == AudioService.State.Paused)
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same as this one is adopted, so both sides
				// share the service's position. An empty or missing one is replaced with this
				// activity's playlist. A different non-empty one is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// As in refreshPlaylistView, track 0 plays only when the service is stopped, or
				// paused on a different playlist.
				if (freshStart)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					freshStart = false;
				}
			}

			// Runs after the playlist has been settled, so the indicators reflect the stored
			// modes.
			updateIndicators();
		}


		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Keeps the cache service for the cache menu actions and for CacheStateTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Each time the connection is made, the service is asked to queue this screen's cache
			// file name.
			cacheService.queueCacheFile("Audio303328_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			// cacheService keeps its value; only the bound flag and the store are cleared here.
			cacheStore = null;
		}
	};

	/**
	 * This hands newPlaylist to the service and keeps the service's current track. When the
	 * service holds a different playlist from the old one but the same as the new one, the service's
	 * current index is carried over. If that index is -1 or no longer points at the service's
	 * current item, it is looked up by item and then by URL. An index still invalid after that
	 * leaves newPlaylist's own current index unchanged.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();

				// matches compares against the activity's playlist before the caller's replacement
				// is assigned. When they match, no index is carried over and only the state and
				// the hand-over below apply.
				if (!servicePlaylist.matches(playlist))
				{
					// A service holding an unrelated playlist is left untouched: this return skips
					// the hand-over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// For example, if the service's index is 3 but item 3 is no longer its current
					// item, the current item is looked up in newPlaylist, first by identity and
					// then by URI. If it was found at 5, the new playlist is moved to 5.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if ((serviceIndex == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1)
							{
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(serviceIndex))
					{
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				// The player state is copied whenever the service had a playlist, so rows can show
				// the correct playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}

			// startIndex is reset to 0 here, as at every other place where a playlist is handed to
			// the service.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The bar is enabled only while the service holds this playlist. When prepared, its maximum is
	 * set to the duration and the position and both time labels are filled. While playing,
	 * progressUpdater is posted to keep them moving. The drag listener is attached again on each
	 * call.
	 */
	private void updateSeekBar()
	{
		// The bar is looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is written from the service only when titleView is unset, as after
					// onStop or playTrack; otherwise it keeps text from broadcasts.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// progressUpdater reposts itself each second while playback continues, so this
					// call only has to start the cycle.
					if (audioService.isPlaying())
					{
						// Make sure the progress bar is animating.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							// A drag always moves the time label, but it seeks only when the
							// service holds this playlist.
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to load the JSON playlist, with maxAgeMillisecs sent as MAX_AGE_MILLISECS.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent(
				"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.action.LOAD",
				null,
				this,
				Audio303328_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303328_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist to write is handed over through
	 * setCurrentPlaylist before the service starts. The manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.action.SAVE",
				null,
				this,
				Audio303328_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303328_playlist.json");

		Audio303328_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private int toolbarColor;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Brings cache entries in line with the playlist and the player, off the main thread, by
	 * reading the activity's fields directly. The activity field must be set before execute,
	 * because doInBackground dereferences it. The result is a Boolean telling onPostExecute
	 * whether the list needs redrawing.
	 */
	final class CacheStateTask extends AsyncTask
	{
		Audio303328 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Without a playlist or a cache service there is nothing to reconcile, and false is
			// returned.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean allowQueueing = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// isPlaylistTrack says whether the service holds this playlist. Only then can
					// a row be the current track, and otherwise AudioItem.empty() takes the place
					// of the current item.
					boolean isPlaylistTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentItem = isPlaylistTrack
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentTrack = item.matches(currentItem);

							// An entry marked available loses that mark when caching is off or its
							// file is gone. For example, with caching on and no file at the cached
							// path, setAvailable(uri, false) runs and changed becomes true.
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.available)
								{
									if (!cachingEnabled || !activity.hasCachedFile(uri))
									{
										activity.cacheService.setAvailable(uri, false);
										changed = true;
									}
								}

								CacheItem.Status state = cacheItem.state;
								// With auto-download allowed, queued downloadable, non-live
								// entries are started. PLAYING or STREAMING entries that are not
								// the current track of this playlist are reset to STOPPED.
								if (allowQueueing && (state == CacheItem.Status.QUEUED))
								{
									if (item.isDownloadable() && !item.source.isLiveStream())
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.Status.PLAYING)
										|| (state == CacheItem.Status.STREAMING))
								{
									if (!isPlaylistTrack || !currentTrack)
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry is set from the player: STREAMING or
							// PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused. A stopped player leaves the entry alone.
							if (isPlaylistTrack && currentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the availability check runs, because play states
					// cannot be known.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.available)
								{
									if (!cachingEnabled || !activity.hasCachedFile(uri))
									{
										activity.cacheService.setAvailable(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		/**
		 * The list is redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed)
			{
				if (activity.recycler != null)
				{
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Binds the audio service once, registers the three broadcast receivers if they are not
	 * already registered, and syncs the seek bar. The receivers live only between onStart and
	 * onStop, so broadcasts sent while stopped are not seen here.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		// bindRequested keeps a second start from binding again before the first connection
		// arrives.
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				Intent bindIntent = new Intent(
						"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.audio.action.START",
						null,
						this,
						AudioService.class);
				bindIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created only when its field is null, and onStop nulls the field after
		// unregistering, so registration and unregistration stay paired.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				this.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		// Without a bound service this disables the bar; the connection callback calls it again
		// once the service arrives.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist, stops the cache task, drops the service binding and the
	 * receivers, and forgets the cached views, in that order.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is skipped while the manager is already saving, so two writes of the same file
		// are not started.
		if (playlistExpandable && !Audio303328_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The task is cancelled and dropped together, and its isCancelled checks make it stop
		// between items.
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// A requested binding is released, connected or not, and bindRequested is reset with it
		// so the next onStart binds again.
		if (bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes the next updateSeekBar and setTrackTitle look the views up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Saves the scroll row on every pause, so refreshPlaylistView can restore it even if the
	 * activity is later recreated.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Cancels any running track-info fetch and drops the references to the pending item and the
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Only expandable playlists are refreshed on return. A manager status of EXPANDED expands
	 * again, and SAVED reloads with a one-day limit. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reload();

			// The status comes from the manager, not from this activity's fields.
			PlaylistStatus status = Audio303328_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a non-configuration instance is being handed over; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here is read back in onCreate under the same name, so renaming one on only
	 * one side loses that value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is pending, so a restored non-null value tells
		// onCreate that the info still has to be fetched.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live dialog view only while it is showing; otherwise
		// no TrackInfoScrollY entry is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * Updates the controls from service broadcasts, but only while the service holds this
	 * activity's playlist. Broadcasts about any other playlist, including errors, are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr =
							intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.STATE");
					intent.getIntExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE",
							0);

					// The STATE extra must be an AudioService.State name: valueOf throws for any
					// other text and for null.
					AudioService.State newState = AudioService.State.valueOf(stateStr);
					switch (newState)
					{
						// Preparing shows the new title and the pause button, stops the blink and
						// puts the time back to zero before any position arrives.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							stopBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						// Playing re-syncs the bar, which also restarts the once-a-second progress
						// updates.
						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							stopBlinking();
							break;

						// Paused shows the play button and blinks the current time.
						case Paused:
							updatePlayPauseButtons(false);

							startBlinking();
							break;

						// Stopped zeroes the bar and the time. It blanks the title unless it is
						// already the no_track text.
						case Stopped:
							resetSeekBar();

							updatePlayPauseButtons(false);

							stopBlinking();

							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								statusText = "";
								setTrackTitle(statusText);
							}
							break;

						default:
							break;
					}

					// The rows are redrawn after every state change, so their play state follows
					// the service.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position is applied only once the bar has been found.
					if (seekBar != null)
					{
						final int position =
								intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText =
							intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. When the service is stopped and the current
					// title is not that placeholder, the new text is blanked instead.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						AudioService.State state = audioService.getState();
						if ((state == AudioService.State.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR".equals(action))
				{
					// A service error replaces the title with its message; a missing message
					// leaves the title unchanged.
					String errorMessage =
							intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's playlist,
	 * re-apply the stored modes, sync it with the service and redraw the list and indicators.
	 * NOT_LOADED falls back to expanding, and the ERROR status ERROR_EXPANDING stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it says whether the service was
				// playing the old playlist, or had none at all.
				boolean isPlayingCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes are read before the swap and written onto the loaded playlist,
				// so the modes in the file never override the user's choice.
				Playlist.RepeatMode priorRepeat = getRepeatMode();
				Playlist.ShuffleMode priorShuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio303328_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = priorRepeat;
					playlist.shuffleMode = priorShuffle;

					// syncServicePlaylist runs while the field already holds the loaded playlist,
					// so its matches check compares the service with the new playlist.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateIndicators();

					// The loaded playlist is written back at once, carrying the re-applied modes.
					savePlaylist();

					// A service that was playing the old playlist, or had none, is given the new
					// instance, so its playback follows the reloaded tracks.
					if (isPlayingCurrentPlaylist)
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}

					// After a load the bar is re-synced, and the time blinks again if the service
					// is paused on this playlist.
					updateSeekBar();
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.State.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expanding builds the playlist from its sources when no saved copy was loaded.
				expandPlaylist();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED, minus the save: the EXPAND request already asked the
				// manager to save.
				boolean isPlayingCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode priorRepeat = getRepeatMode();
				Playlist.ShuffleMode priorShuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio303328_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = priorRepeat;
					playlist.shuffleMode = priorShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateIndicators();

					if (isPlayingCurrentPlaylist)
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
				}

				// The animation stops even when no playlist was delivered.
				stopRefreshAnimation();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must be a PlaylistStatus name when present; a missing extra
				// leaves the status null and nothing happens.
				final String errorStatus = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS");
				final PlaylistStatus status = (errorStatus != null) ? PlaylistStatus.valueOf(errorStatus) : null;

				if (status != null)
				{
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * refreshItem is null until onCreateOptionsMenu keeps the refresh action, and null again if
	 * that action is removed. progressPending remembers an animation requested before the item
	 * existed, so onCreateOptionsMenu can start it.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;

	/**
	 * The label is found on first use; a missing view means the text is dropped.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is always updated, even when no title view exists yet, so the text is saved with
	 * the instance state and shown after a restart.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * With the refresh item present, its action view is expanded at once. Otherwise the request is
	 * only remembered.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Any pending request is dropped as well, so a menu created later does not start the
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	/**
	 * Moves the playlist to the index first. Then, only if the adapter has an item there and the
	 * service is bound, the playlist is handed over and a PLAY intent with TRACK_INDEX is sent.
	 * Otherwise only the index has moved.
	 */
	private void playTrack(int itemIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}

		// The row is looked up through the adapter, so the index must be valid for the list as
		// shown.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem playlistItem = adapter != null
				? adapter.getItem(itemIndex)
				: null;

		if ((playlistItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);

			// Clearing the cached view makes updateSeekBar rewrite the title with the new track's
			// text.
			titleView = null;

			// Without a binding, the play intent also serves as the bind intent, so the connection
			// callback can sync the screen once it arrives. Otherwise the bar is synced now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names for the toasts in setRingtone.
	 * Any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Copies the position into the bar and the label, then reposts itself after 1000 ms while the
	 * service is playing. The cycle stops by itself once playback stops, and it does nothing while
	 * the bar is unset.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			AudioService service = audioService;
			if (service != null)
			{
				if (seekBar != null)
				{
					final int seekPosition = service.getCurrentPosition();

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else
					{
						// A position of -1 is passed to the bar as is, while the label shows 0:00.
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (service.isPlaying())
					{
						// Repeat once every second.
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
}
