/*
 * Checks BlinkController's timing on the main looper: the callback runs every 500 ms on the main
 * thread, repeated start calls keep one loop, stop halts the ticks and a later start begins again.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest
{
  @Test
  public void ticksEvery500msOnTheMainLooperUntilStoppedAndStartsOneLoopOnly()
  {
    final List<Looper> ticks = new ArrayList<Looper>();
    BlinkController blink = new BlinkController(new Runnable()
    {
      @Override
      public void run()
      {
        ticks.add(Looper.myLooper());
      }
    });

    blink.start();
    // A second start must not add a loop; two loops would give more than the three ticks counted
    // at 500, 1000 and 1500 ms.
    blink.start();
    idleFor(499);
    assertEquals(0, ticks.size());
    idleFor(1);
    assertEquals(1, ticks.size());
    assertSame(Looper.getMainLooper(), ticks.get(0));
    blink.start();
    idleFor(1000);
    assertEquals(3, ticks.size());

    blink.stop();
    // 2000 ms after stop, no further tick may come.
    idleFor(2000);
    assertEquals(3, ticks.size());

    blink.start();
    idleFor(500);
    assertEquals(4, ticks.size());
  }

  private static void idleFor(long ms)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }
}
