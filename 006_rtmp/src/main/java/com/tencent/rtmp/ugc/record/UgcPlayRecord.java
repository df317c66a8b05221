/*
 * Records a stream while it is played: video frames go through a StreamCapture, and audio, either
 * encoded or as PCM, goes through a PlayAudioCapture. Each entry point first hops onto the record
 * thread. Both captures call back into onFrame here, which rebases timestamps on the first video
 * key frame, queues each sample into the inherited muxer and reports progress to the listener.
 */
package com.tencent.rtmp.ugc.record;

import android.content.Context;
import android.media.MediaCodec;

import com.tencent.rtmp.TXLog;

import java.nio.ByteBuffer;

public final class UgcPlayRecord extends RecordBase
{
  private PlayAudioCapture audioCapture = null;
  /**
   * This is overwritten with 0 at each start; onFrame then derives it from the first audio frame
   * with a positive rate.
   */
  private long frameDurationUs = 23000L;
  private StreamCapture streamCapture = null;
  private long startTimestampUs = 0L;
  
  public UgcPlayRecord(Context paramContext, String paramString, int paramInt1, int paramInt2)
  {
    super(paramContext);
    paramContext = paramContext.getApplicationContext();
    this.streamCapture = new StreamCapture(paramContext, this, paramString, paramInt1, paramInt2);
    this.audioCapture = new PlayAudioCapture(paramContext, this);
  }
  
  @Override
  public final void startRecording()
  {
    TXLog.w("TXUGCPlayRecord", "record: start record play");
    super.startRecording();
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        audioCapture.start();
        streamCapture.start();
        // Clearing the start timestamp makes each recording rebase on its own first key frame.
        startTimestampUs=0;
        frameDurationUs=0;
      }
    });
  }
  
  @Override
  public final void stopRecording(boolean paramBoolean)
  {
    TXLog.w("TXUGCPlayRecord", "record: stop record play");
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        audioCapture.stop();
        streamCapture.stop();
      }
    });
    super.stopRecording(paramBoolean);
  }
  
  @Override
  public final void onFrame(int type, ByteBuffer data, MediaCodec.BufferInfo info, int sampleRate)
  {
      if (type == 1)
      {
        // Example: at 48000 Hz this gives 1024000000 / 48000 = 21333 µs, truncated by integer
        // division.
        if ((sampleRate > 0) && (frameDurationUs == 0L))
        {
          // duration of one 1024-sample AAC frame in microseconds
          frameDurationUs = (1024000000 / sampleRate);
        }
      }
      // timestamps are rebased on the first video key frame
      if (startTimestampUs == 0L)
      {
        // Until a video sample flagged exactly as a key frame arrives, every sample of both types
        // is dropped.
        if ((type != 0) || (info.flags != MediaCodec.BUFFER_FLAG_KEY_FRAME)) {
          return;
        }
        startTimestampUs = info.presentationTimeUs;
        TXLog.w("TXUGCPlayRecord", "record: data[" + type + "] ts " + info.presentationTimeUs + " set start ts " + startTimestampUs);
      }   
      // Example: with the key frame at 5,000,000 µs, audio stamped 4,980,000 is dropped, and video
      // at 5,040,000 is written at 40,000.
      if ((startTimestampUs > 0L) && (info.presentationTimeUs < startTimestampUs))
      {
        TXLog.w("TXUGCPlayRecord", "record: data[" + type + "] ts " + info.presentationTimeUs + "< start ts " + startTimestampUs);
        return;
      }  
      // This changes the caller's BufferInfo in place; MuxSample then copies it.
      info.presentationTimeUs -= startTimestampUs;
      if (muxer != null) {
        muxer.addSample(new RecordMuxer.MuxSample(type, data, info));
      }
      if (listener == null) {
        return;
      }
      // Progress counts video only and fires once at least 200 ms have passed since the last
      // report; with lastTimestampUs 0, a frame at 200,000 µs reports 200 ms.
      if ((type == 0) && (info.presentationTimeUs >= 200000L + lastTimestampUs))
      {
        lastTimestampUs = info.presentationTimeUs;
        listener.onProgress(info.presentationTimeUs / 1000L);
      }
  }
  
  public final void feedAudioFrame(final byte[] data, final int samplerate, final int channelcount, final long timestampMs)
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (audioCapture != null) {
          audioCapture.feedAudioFrame(data, samplerate, channelcount, timestampMs);
        }
      }
    });
  }
  
  public final void feedPcm(final byte[] data, final int sampleRate, final int channels, final long timestamp)
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (audioCapture != null) {
          // The timestamp argument is not forwarded to the capture.
          audioCapture.feedPcm(data, sampleRate, channels);
        }
      }
    });
  }
  
  public final void feedVideoFrame(final byte[] data, final int frameType, final long timestampMs)
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (streamCapture != null) {
          streamCapture.feedVideoFrame(data, frameType, timestampMs);
        }
      }
    });
  }
}
