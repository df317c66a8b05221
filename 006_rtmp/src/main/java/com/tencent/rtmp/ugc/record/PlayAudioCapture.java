/*
 * Supplies audio track 1 when recording a played stream, from either of two inputs. feedAudioFrame
 * takes frames that are already encoded and builds the AAC format itself. feedPcm encodes raw PCM
 * through a lazily created AudioEncodeThread, whose format and output come back through
 * rtmpCallback. Unlike the base class, it keeps the timestamps it is given, and formatSent, reset
 * by start, guards the one-time format announcement on the encoded path.
 */
package com.tencent.rtmp.ugc.record;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class PlayAudioCapture extends CaptureBase
{
  private com.tencent.rtmp.audio.AudioEncodeThread audioRecordThread = null;
  private int channelCount = 1;
  private boolean formatSent = false;
  /**
   * Receives encoder output from the PCM path; both callbacks drop data while paused and tag it as
   * audio track 1.
   */
  private TXRtmpApi.EncoderCallback rtmpCallback = new TXRtmpApi.EncoderCallback()
  {
    @Override
    public final void onOutputFormatChanged(int paramAnonymousInt, MediaFormat paramAnonymousMediaFormat)
    {
      if (paused) {
        return;
      }
      dispatchFormat(1, paramAnonymousMediaFormat);
    }
    
    @Override
    public final void onOutputBuffer(int paramAnonymousInt, ByteBuffer paramAnonymousByteBuffer, MediaCodec.BufferInfo paramAnonymousBufferInfo)
    {
      if (paused) {
        return;
      }
      // sampleRate is the rate the encode thread was started with by feedPcm.
      dispatchFrame(1, paramAnonymousByteBuffer, paramAnonymousBufferInfo, sampleRate);
    }
  };
  /**
   * This is the default until the first feedPcm creates the encode thread and stores its rate.
   */
  private int sampleRate = 48000;
  
  public PlayAudioCapture(Context paramContext, CaptureBase.CaptureCallback paramCaptureCallback)
  {
    super(paramContext, paramCaptureCallback);
  }
  
  @Override
  public final void start()
  {
    super.start();
    // Each recording announces its format again on its first encoded frame.
    this.formatSent = false;
    TXLog.w("TXPlayAudioCapture", "record:capture audio start sucess");
  }
  
  @Override
  public final void stop()
  {
    try
    {
      super.stop();
      // running is cleared first, so output still arriving from the encode thread while it stops
      // is not dispatched. The field is then nulled so the next feedPcm builds a new thread.
      if (this.audioRecordThread != null)
      {
        this.audioRecordThread.requestStop();
        this.audioRecordThread.join();
        this.audioRecordThread = null;
        TXLog.w("TXPlayAudioCapture", "record:capture audio stop sucess");
      }
    }
    catch (Exception localException)
    {
      TXLog.e("TXPlayAudioCapture", "record:capture audio stop error");
    }
  }
  
  public final void feedAudioFrame(byte[] data, int rate, int channels, long timestampMs)
  {
    // the first call only announces the AAC format
    if (! formatSent)
    {
      int sampleRateIndex  = getSampleRateIndex(rate);
      int audioObjectType = 16; // AAC LC object type (2) in the top five bits
      int aot = audioObjectType | sampleRateIndex >> 1;
      // Example: for 44100 Hz stereo the index is 4, so aot = 16 | 2 = 0x12 and cc = (0 << 7) | (2
      // << 3) = 0x10.
      int cc  = (sampleRateIndex & 1) << 7 | (channels << 3);
      ByteBuffer byteBuffer = ByteBuffer.allocate(2);
      byteBuffer.put(0, (byte)aot);
      byteBuffer.put(1, (byte)cc);
      MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channels);
      mediaFormat.setInteger("channel-count", channels);
      mediaFormat.setInteger("sample-rate", rate);
      mediaFormat.setByteBuffer("csd-0", byteBuffer);
      dispatchFormat(1, mediaFormat);
      formatSent = true;
      // The data passed with that first call is not dispatched.
      return;
    }
    if (data != null)
    {
      MediaCodec.BufferInfo localBufferInfo = new MediaCodec.BufferInfo();
      localBufferInfo.offset = 0;
      localBufferInfo.size = data.length;
      // Milliseconds are scaled to microseconds and kept as they are, because the overridden
      // dispatchFrame does not restamp them.
      localBufferInfo.presentationTimeUs = (1000L * timestampMs);
      dispatchFrame(1, ByteBuffer.wrap(data), localBufferInfo, rate);
    }
  }
  
  public final void feedPcm(final byte[] pcm, final int rate, final int channels)
  {
    post(new Runnable()
    {
      public final void run()
      {
        if (paused) {
          return;
        }
        // Rate and channels are fixed by the first call after a stop; later calls with other
        // values still feed the same encoder.
        if (audioRecordThread == null)
        {
          audioRecordThread = new com.tencent.rtmp.audio.AudioEncodeThread(new WeakReference<>(rtmpCallback));
          audioRecordThread.init(rate, channels);
          sampleRate = rate;
        }
        if (audioRecordThread != null) {
          audioRecordThread.feedPcm(pcm);
        }
      }
    });
  }
  
  // keeps the incoming timestamps instead of replacing them with capture time
  @Override
  protected final void dispatchFrame(int type, ByteBuffer data, MediaCodec.BufferInfo info, int sampleRate)
  {
    if ((running) && (listenerRef != null)) {
      try
      {
        CaptureBase.CaptureCallback localCaptureCallback = listenerRef.get();
        if (localCaptureCallback != null) {
          localCaptureCallback.onFrame(type, data, info, sampleRate);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
}
