/*
 * Serves as the base for the capture sources: it holds the CaptureCallback that consumes their
 * output and forwards formats, frames and posted tasks to it. start and stop toggle the running
 * flag, and formats and frames are forwarded only while it is set. start also records the clock
 * reading that dispatchFrame measures frame times against.
 */
package com.tencent.rtmp.ugc.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class CaptureBase
{
  protected Context appContext = null;
  protected WeakReference<CaptureCallback> listenerRef = null;
  protected long lastTimeUs = 0L;
  protected boolean paused = false;
  protected boolean running = false;
  protected long startTimeUs = 0L;
  
  public CaptureBase(Context paramContext, CaptureCallback paramCaptureCallback)
  {
    if (paramContext != null) {
      this.appContext = paramContext.getApplicationContext();
    }
    // Held weakly so a capture does not keep its consumer alive; once the callback has been
    // collected, formats, frames and posted tasks are silently dropped.
    this.listenerRef = new WeakReference<>(paramCaptureCallback);
  }
  
  public void start()
  {
    this.running = true;
    this.paused = false;
    // Microseconds from the monotonic System.nanoTime clock, the same clock dispatchFrame reads.
    this.startTimeUs = (System.nanoTime() / 1000L);
  }
  
  public void stop()
  {
    this.paused = false;
    this.running = false;
  }
  
  protected final void dispatchFormat(int paramInt, MediaFormat paramMediaFormat)
  {
    // Nothing is forwarded before start or after stop; an exception thrown by the callback is
    // printed and not rethrown.
    if ((running) && (listenerRef != null)) {
      try
      {
        CaptureCallback localCaptureCallback = listenerRef.get();
        if (localCaptureCallback != null) {
          localCaptureCallback.onFormat(paramInt, paramMediaFormat);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
  
  // stamps the frame with the time elapsed since start()
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  protected void dispatchFrame(int paramInt1, ByteBuffer paramByteBuffer, MediaCodec.BufferInfo paramBufferInfo, int paramInt2)
  {
    if ((running) && (listenerRef != null)) {
      try
      {
        CaptureCallback localCaptureCallback = listenerRef.get();
        if (localCaptureCallback != null)
        {
          // Example: with startTimeUs 5,000,000 and a frame dispatched at 5,250,000 µs,
          // presentationTimeUs becomes 250,000, whatever the caller had set.
          paramBufferInfo.presentationTimeUs = (System.nanoTime() / 1000L - startTimeUs);
          localCaptureCallback.onFrame(paramInt1, paramByteBuffer, paramBufferInfo, paramInt2);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
  
  protected final void post(Runnable paramRunnable)
  {
    if (listenerRef == null) {
      return;
    }
    try
    {
      CaptureCallback localCaptureCallback = listenerRef.get();
      if (localCaptureCallback != null) {
        localCaptureCallback.post(paramRunnable);
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  // index into the AAC sampling frequency table, -1 if the rate is not listed
  protected static int getSampleRateIndex(int paramInt)
  {
    // Example: 48000 returns 3 and 44100 returns 4; the array order is the index, so it must not
    // be reordered.
    int[] arrayOfInt = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    for (int i = 0; i < arrayOfInt.length; i++) {
      if (arrayOfInt[i] == paramInt) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * The int passed first is the track type, 0 for video and 1 for audio as RecordMuxer reads it.
   * The last int of onFrame carries a sample rate for audio frames or a frame rate for video
   * frames.
   */
  public static abstract interface CaptureCallback
  {
    public abstract void onFormat(int paramInt, MediaFormat paramMediaFormat);
    
    public abstract void onFrame(int paramInt1, ByteBuffer paramByteBuffer, MediaCodec.BufferInfo paramBufferInfo, int paramInt2);
    
    public abstract void post(Runnable paramRunnable);
  }
}
