/*
 * Captures microphone PCM at 48000 Hz, mono, 16-bit, encodes it in software and delivers the
 * result as audio track 1. start opens the recorder and encoder and announces an AAC format with a
 * hand-built csd-0. Each PCM buffer then arrives in recordCallback, which posts the work through
 * the callback and dispatches each non-null encoded frame. stop tears both down again.
 */
package com.tencent.rtmp.ugc.record;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.audio.TXAudioSoftEncoder;

import java.nio.ByteBuffer;

public final class MicCapture extends CaptureBase
{
  private TXAudioRecorder.RecordListener recordCallback = new TXAudioRecorder.RecordListener()
  {
    @Override
    public final void onRecordPcm(final byte[] data)
    {
      // PCM is moved off the recorder's callback through post, so pcmListener feeding and encoding
      // run wherever the consumer runs posted tasks.
      post(new Runnable()
      {
        public final void run()
        {
          if (pcmListener != null) {
            pcmListener.feedPcm(data);
          }
          if ((encoder != null) && (encoder != null))
          {
            // A null result means no encoded frame came out of this buffer, and nothing is
            // dispatched for it.
            final byte[] arrayOfByte = encoder.encode(data);
            if (arrayOfByte != null)
            {
              final MediaCodec.BufferInfo localBufferInfo = new MediaCodec.BufferInfo();
              localBufferInfo.offset = 0;
              localBufferInfo.size = arrayOfByte.length;
              // The base dispatchFrame replaces the timestamp with time since start(), so
              // presentationTimeUs is left unset here.
              dispatchFrame(1, ByteBuffer.wrap(arrayOfByte), localBufferInfo, 48000);
            }
          }
        }
      });
    }
  };
  private TXAudioRecorder recorder;
  TXAudioSoftEncoder encoder;
  com.tencent.rtmp.audio.AudioEncodeThread pcmListener;
  
  public MicCapture(Context paramContext, CaptureBase.CaptureCallback paramCaptureCallback)
  {
    super(paramContext, paramCaptureCallback);
  }
  
  @Override
  public final void start()
  {
    super.start();
    try
    {
      this.recorder = new TXAudioRecorder();
      this.recorder.setAudioParam(48000, 1, 16);
      this.recorder.setRecordListener(this.recordCallback);
      this.recorder.start();
      this.encoder = new TXAudioSoftEncoder();
      this.encoder.init(48000, 1, 16);
      // two-byte AAC AudioSpecificConfig for the csd-0 entry
      int sampleRateIndex = getSampleRateIndex(48000);
      int channelCount = 1;
      int audioObjectType = 16; // AAC LC object type (2) in the top five bits
      // At 48000 Hz the index is 3, so aot = 16 | 1 = 0x11 and cc = (1 << 7) | (1 << 3) = 0x88.
      // The low bit of the rate index spills into the top of the second byte, followed by the
      // channel count.
      int aot = audioObjectType | sampleRateIndex >> 1;
      int cc  = (sampleRateIndex & 1) << 7 | (channelCount << 3);
      ByteBuffer csd0 = ByteBuffer.allocate(2);
      csd0.put(0, (byte)aot);
      csd0.put(1, (byte)cc);
      MediaFormat localMediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1);
      localMediaFormat.setInteger("channel-count", 1);
      localMediaFormat.setInteger("sample-rate", 48000);
      localMediaFormat.setByteBuffer("csd-0", csd0);
      // The format is dispatched only after the recorder and encoder have started. If any step
      // throws, the error is logged and no format is announced, although super.start has already
      // set running.
      dispatchFormat(1, localMediaFormat);
      TXLog.w("TXMicCapture", "record:capture mic start sucess");
      return;
    }
    catch (Exception localException) {
      localException.printStackTrace();
      TXLog.e("TXMicCapture", "record:capture mic start error");
    }
  }
  
  @Override
  public final void stop()
  {
    try
    {
      if (this.recorder != null)
      {
        this.recorder.stop();
        this.recorder.setRecordListener(null);
        this.recorder = null;
      }
      if (this.encoder != null)
      {
        this.encoder.unInit();
        this.encoder = null;
      }
      TXLog.w("TXMicCapture", "record:capture mic stop sucess");
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      TXLog.w("TXMicCapture", "record:capture mic stop error");
    }
    // running is cleared only after the teardown, even when the teardown throws.
    super.stop();
  }
}
