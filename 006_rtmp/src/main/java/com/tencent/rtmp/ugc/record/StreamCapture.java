/*
 * Turns start-code-delimited AVC frames from a played stream into video track 0 for recording.
 * start switches recording for the stream URL on through TXRtmpApi.setVideoRecord and marks that
 * codec headers are needed. feedVideoFrame posts each frame through the callback; on the first key
 * frame it splits the leading NAL units into the csd-0 and csd-1 of a video/avc format and
 * announces it. Only after that are frames forwarded, with their own timestamps.
 */
package com.tencent.rtmp.ugc.record;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;

public final class StreamCapture extends CaptureBase
{
  private String streamUrl = "";
  private int width = 0;
  private int height = 0;
  /**
   * needHeaders asks for a format from the next usable key frame, and headersReady lets frames
   * through. Both are cleared on stop, so the next start parses the headers again.
   */
  private boolean needHeaders = false;
  private boolean headersReady = false;
  private long lastTimestamp = 0L;
  /**
   * This is the only value passed as the rate argument of video frames, and nothing in the class
   * changes it.
   */
  private int frameRate = 15;
  private long baseTimestamp = 0L;
  private long lastSentTimestamp = 0L;
  
  public StreamCapture(Context paramContext, CaptureCallback paramCaptureCallback, String paramString, int paramInt1, int paramInt2)
  {
    super(paramContext, paramCaptureCallback);
    this.streamUrl = paramString;
    this.width = paramInt1;
    this.height = paramInt2;
  }
  
  @Override
  public final void start()
  {
    super.start();
    this.needHeaders = true;
    TXRtmpApi.setVideoRecord(this.streamUrl, true);
    TXLog.w("TXPlayStreamCapture", "record:capture stream start sucess");
  }
  
  @Override
  public final void stop()
  {
    try
    {
      // running is cleared first, so no frame dispatched during shutdown reaches the callback.
      super.stop();
      TXRtmpApi.setVideoRecord(this.streamUrl, false);
      this.needHeaders = false;
      this.headersReady = false;
      TXLog.w("TXPlayStreamCapture", "record:capture stream stop sucess");
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      TXLog.e("TXPlayStreamCapture", "record:capture stream stop error");
    }
  }
  
  public final void feedVideoFrame(final byte[] data, final int frameType, final long timestampMs)
  {
    post(new Runnable()
    {
      public final void run()
      {
        if (paused) {
          return;
        }
        // split the first two NAL units of a key frame into csd-0 and csd-1
        if ((needHeaders) && (frameType == 0))
        {
          MediaFormat localMediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
          int csd0Found = 0;
          int csd1Found = 0;
          // csd-0 starts past the frame's leading start code, of 3 or 4 bytes.
          int nalStart = data[2] == 1 ? 3 : 4;
          int startCodeLength = 0;
          // startCodeLength is the length of the start code found at pos. csd-0 runs from nalStart
          // up to the first start code at or after offset 4. csd-1 runs from just past that code to
          // the next one.
          for (int pos = 4; pos + 3 < data.length; pos++)
          {
            // Example: for 00 00 00 01, five bytes A, 00 00 00 01, three bytes B, 00 00 00 01,
            // nalStart is 4. The code at 9 gives csd-0 = bytes 4 to 8, and pos moves to 13 and
            // then 14. The code at 16 gives csd-1 = bytes 13 to 15. A 4-byte code never also
            // matches the 3-byte test at the same pos, because its third byte is 0.
            if ((data[pos] == 0) && (data[(pos + 1)] == 0) && (data[(pos + 2)] == 1)) {
              startCodeLength = 3;
            }
            if ((data[pos] == 0) && (data[(pos + 1)] == 0) && (data[(pos + 2)] == 0) && (data[(pos + 3)] == 1)) {
              startCodeLength = 4;
            }
            if (startCodeLength > 0)
            {
              if (csd0Found != 0)
              {
                ByteBuffer localByteBuffer = ByteBuffer.allocate(pos - nalStart);
                localByteBuffer.put(data, nalStart, pos - nalStart);
                localByteBuffer.flip();
                localMediaFormat.setByteBuffer("csd-1", localByteBuffer);
                csd1Found = 1;
                break;
              }
              ByteBuffer localByteBuffer = ByteBuffer.allocate(pos - nalStart);
              localByteBuffer.put(data, nalStart, pos - nalStart);
              // The muxer takes a buffer from its position to its limit.
              localByteBuffer.flip();
              localMediaFormat.setByteBuffer("csd-0", localByteBuffer);
              csd0Found = 1;
              pos += startCodeLength;
              startCodeLength = 0;
              nalStart = pos;
            }
          }
          // Without both buffers the format is not sent and needHeaders stays set, so the next key
          // frame is tried; until then every frame is dropped because headersReady is false.
          if ((csd0Found != 0) && (csd1Found != 0))
          {
            dispatchFormat(0, localMediaFormat);
            needHeaders = false;
            headersReady = true;
          }
        }
        // The key frame that supplied the headers is itself forwarded in the same run.
        if (headersReady)
        {
          MediaCodec.BufferInfo localBufferInfo = new MediaCodec.BufferInfo();
          localBufferInfo.offset = 0;
          localBufferInfo.size = data.length;
          if (frameType == 0) {
            // frameType 0 marks a key frame, and this flag is what RecordMuxer and UgcPlayRecord
            // test before accepting video.
            localBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
          } else {
            localBufferInfo.flags = 0;
          }
          localBufferInfo.presentationTimeUs = (1000L * timestampMs);
          dispatchFrame(0, ByteBuffer.wrap(data), localBufferInfo, frameRate);
        }
      }
    });
  }
  
  /**
   * Overrides the base so that presentationTimeUs keeps the stream timestamp rather than the time
   * since start.
   */
  @Override
  protected final void dispatchFrame(int type, ByteBuffer data, MediaCodec.BufferInfo info, int frameRate)
  {
    if ((running) && (listenerRef != null)) {
      try
      {
        CaptureBase.CaptureCallback localCaptureCallback = listenerRef.get();
        if (localCaptureCallback != null) {
          localCaptureCallback.onFrame(type, data, info, frameRate);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
}
