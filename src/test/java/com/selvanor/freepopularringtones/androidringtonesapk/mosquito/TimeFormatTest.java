/*
 * Checks that TimeFormat.format turns milliseconds into minutes and zero-padded seconds: negatives
 * give "0:00", partial seconds are dropped (9999 gives "0:09"), and minutes go past 59 without
 * wrapping.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest
{
  @Test
  public void formatsMinutesAndPaddedSecondsWithoutAnUpperBound()
  {
    assertEquals("0:00", TimeFormat.format(0));
    assertEquals("0:00", TimeFormat.format(-1500));
    assertEquals("0:00", TimeFormat.format(999));
    assertEquals("0:09", TimeFormat.format(9999));
    assertEquals("1:01", TimeFormat.format(61000));
    assertEquals("125:05", TimeFormat.format((125 * 60 + 5) * 1000));
  }
}
