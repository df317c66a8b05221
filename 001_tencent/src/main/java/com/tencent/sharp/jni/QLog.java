package com.tencent.sharp.jni;

import android.util.Log;

/**
 * Logging facade of the audio manager: a static level switch over android.util.Log.
 */
public final class QLog
{
  /** The "color" level; isColorLevel() is true while the switch is at or above it. */
  public static final int CLR = 2;

  /** Current log level; lower it below CLR to silence the color-level logs. */
  public static volatile int logLevel = CLR;

  private QLog() {}

  /**
   * True at the default level; setting logLevel below CLR turns it false.
   */
  public static boolean isColorLevel()
  {
    return logLevel >= CLR;
  }

  public static void w(String tag, int level, String msg)
  {
    Log.w(tag, msg);
  }
}
