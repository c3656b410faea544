package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop(), e.g. to blink a label.
 */
public class BlinkController
{
  static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  private final Runnable loop = new Runnable()
  {
    @Override
    public void run()
    {
      tick.run();
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public BlinkController(Runnable tick)
  {
    this.tick = tick;
  }

  /** Starts the ticks; does nothing while they run already. */
  public void start()
  {
    if (!running)
    {
      running = true;
      handler.postDelayed(loop, INTERVAL_MS);
    }
  }

  public void stop()
  {
    running = false;
    handler.removeCallbacks(loop);
  }
}
