package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of a run: starts a screen as the launcher does, binds it to the one player
 * service, and runs the services the app starts, as the system would. The MediaPlayer gets media
 * info for every source, as a device's decoder would.
 */
final class ScreenHost
{
  final Application app = RuntimeEnvironment.getApplication();
  final AudioService player;
  final ActivityController<? extends Activity> controller;
  private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

  ScreenHost(Class<? extends Activity> screen)
  {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    player = Robolectric.buildService(AudioService.class).create().get();
    running.put(AudioService.class, player);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
    controller = Robolectric.buildActivity(screen, launch).setup();
    settle();
  }

  Activity screen()
  {
    return controller.get();
  }

  /** Runs what is pending on the main looper and every service started meanwhile, until all is quiet. */
  void settle()
  {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null)
    {
      deliver(intent);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void deliver(Intent intent)
  {
    try
    {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type))
      {
        Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
      }
      else
      {
        Service service = running.get(type);
        if (service == null)
        {
          service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
          running.put(type, service);
        }
        service.onStartCommand(intent, 0, 1);
      }
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }
}
