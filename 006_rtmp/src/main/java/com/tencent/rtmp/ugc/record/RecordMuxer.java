/*
 * Writes encoded video and audio into an MPEG-4 file on its own thread. setTrackFormat adds one
 * track per type and starts the muxer once both a video and an audio track exist. addSample queues
 * samples and wakes the thread, and run waits on lock until the muxer has started, then writes the
 * queue one sample at a time in arrival order. requestStop ends the loop and waits for the file to
 * be finalized. Track type 0 is video, and any other value goes to the audio track.
 */
package com.tencent.rtmp.ugc.record;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.tencent.rtmp.TXLog;

import java.nio.ByteBuffer;
import java.util.Vector;

public final class RecordMuxer extends Thread
{
  private MediaFormat audioFormat;
  private MediaFormat videoFormat;
  /**
   * -1 means the track has not been added; the muxer starts only when both are non-negative.
   */
  private int audioTrack = -1;
  private int videoTrack = -1;
  private MediaMuxer muxer;
  /**
   * Guards track setup and the muxer start, and is the monitor the writer thread waits on;
   * frameQueue has its own monitor.
   */
  private final Object lock = new Object();
  private Vector<MuxSample> frameQueue;
  
  public RecordMuxer(String paramString)
  {
    super("TXMediaMuxer");
    this.frameQueue = new Vector<>();
    try
    {
      // If creation fails, muxer stays null: no track is ever added and the writer thread keeps
      // waiting until requestStop.
      this.muxer = new MediaMuxer(paramString, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      TXLog.w("TXMediaMuxer", "record:muxer init muxer sucess " + this.muxer);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  private volatile boolean stopRequested = false;
  private volatile boolean videoKeyFrameSeen = false;
  private boolean started = false;
  private boolean released = false;
  
  public final void requestStop()
  {
    this.stopRequested = true;
    synchronized (this.lock)
    {
      this.lock.notify();
    }
    try
    {
      // Blocks the caller until run has finalized the file; join on a thread that was never
      // started returns at once.
      join();
      return;
    }
    catch (Exception localException) {}
  }
  
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public final void addSample(MuxSample paramMuxSample)
  {
    synchronized(frameQueue)
    {
      if (frameQueue == null) { return; }
      
      // nothing is queued until the first video key frame has arrived
      if(! videoKeyFrameSeen)
      {
        if(paramMuxSample.trackType == 0)
        {
          // The flags must equal BUFFER_FLAG_KEY_FRAME exactly, so a video sample with any other
          // flag bit set is dropped as well.
          if(paramMuxSample.info.flags != MediaCodec.BUFFER_FLAG_KEY_FRAME)
          {
            TXLog.w("TXMediaMuxer", "record:muxer add video frame not start from iframe : " + paramMuxSample.info.flags);
            return;
          }
          
          TXLog.w("TXMediaMuxer", "record:muxer add first video frame ");
          videoKeyFrameSeen = true;
        }
        
        // Audio that arrives before the first key frame is dropped rather than held, so the file
        // opens on a video key frame.
        if(paramMuxSample.trackType == 1)
        {
          TXLog.w("TXMediaMuxer", "record:muxer add audio frame when video not add ");
          return;
        }
      }
      
      // Samples queued before the muxer starts are held and written once it does.
      frameQueue.add(paramMuxSample);
    }
    synchronized(lock)
    {
      // Wakes the writer whether it is waiting for the start or for data.
      lock.notify();
    }
  }
  
  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public final void run()
  {
    for (;;)
    {
      if(stopRequested)
      {
        TXLog.w("TXMediaMuxer", "record:muxer stop muxer " + muxer + "when muxer has started " + started);
        // stop and release run only when the muxer was started; samples still in frameQueue at
        // this point are never written.
        if ((muxer != null) && (started)) {
          try
          {
            muxer.stop();
            TXLog.w("TXMediaMuxer", "record:muxer stop muxer sucess");
          }
          catch (Exception localException1)
          {
            localException1.printStackTrace();
            TXLog.w("TXMediaMuxer", "record:muxer stop fail");
          }
          try
          {
            muxer.release();
            TXLog.w("TXMediaMuxer", "record:muxer release muxer sucess");
          }
          catch (Exception localException2)
          {
            TXLog.w("TXMediaMuxer", "record:muxer release muxer fail");
            localException2.printStackTrace();
          }
        }
        started = false;
        muxer = null;
        audioTrack = -1;
        videoTrack = -1;
        videoKeyFrameSeen = false;
        
        return;
      }
      
      if(! started)
      {
        synchronized(lock)
        {
          try
          {
            // A stop requested since the check above has already notified, so it is not waited for.
            if (! stopRequested) {
              lock.wait();
            }
          }
          catch (InterruptedException localInterruptedException2)
          {
            localInterruptedException2.printStackTrace();
          }
        }
      }
      else if(frameQueue.isEmpty())
      {
        synchronized(lock)
        {
          try
          {
            if (! stopRequested) {
              lock.wait();
            }
          }
          catch (InterruptedException localInterruptedException3)
          {
            localInterruptedException3.printStackTrace();
          }
        }
      }
      else
      {
        MuxSample localMuxSample;
        synchronized(frameQueue)
        {
          // The head is removed under the queue's monitor, because addSample appends under the
          // same monitor.
          localMuxSample = frameQueue.remove(0);
        }
        if (localMuxSample != null)
        {
          int writeTrack;
          if (localMuxSample.trackType == 0) {
            writeTrack = videoTrack;
          } else {
            writeTrack = audioTrack;
          }
          try
          {
            // A failed write is printed, and the loop moves on to the next sample.
            muxer.writeSampleData(writeTrack, localMuxSample.data, localMuxSample.info);
          }
          catch (Exception localException3)
          {
            localException3.printStackTrace();
          }
        }
      }
    }
  }
  
  public static final class MuxSample
  {
    int trackType;
    ByteBuffer data;
    MediaCodec.BufferInfo info;
    
    /**
     * The sample is copied: an encoder reuses its buffer and buffer info once it has handed them
     * on, before the muxer thread writes them.
     */
    public MuxSample(int paramInt, ByteBuffer paramByteBuffer, MediaCodec.BufferInfo paramBufferInfo)
    {
      this.trackType = paramInt;
      // Example: offset 4 and size 100 copy source bytes 4 to 103 into a new 100-byte buffer, and
      // the copied info gets offset 0, size 100, and the same time and flags. Working on a
      // duplicate leaves the source buffer's own position and limit untouched.
      ByteBuffer source = paramByteBuffer.duplicate();
      source.limit(paramBufferInfo.offset + paramBufferInfo.size);
      source.position(paramBufferInfo.offset);
      this.data = ByteBuffer.allocate(paramBufferInfo.size);
      this.data.put(source);
      this.data.flip();
      this.info = new MediaCodec.BufferInfo();
      this.info.set(0, paramBufferInfo.size, paramBufferInfo.presentationTimeUs, paramBufferInfo.flags);
    }
  }
  
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public final void setTrackFormat(int paramInt, MediaFormat paramMediaFormat)
  {
    if (paramInt == 0)
    {
      // Only the first format for each track type is used; later ones are ignored, so a format
      // change after setup never reaches the file.
      if (this.videoFormat == null)
      {
        this.videoFormat = paramMediaFormat;
        synchronized (this.lock)
        {
          if (this.muxer != null)
          {
            this.videoTrack = this.muxer.addTrack(paramMediaFormat);
            TXLog.w("TXMediaMuxer", "record:muxer set video mediaformat : " + this.videoTrack);
          }
        }
      }
    }
    else if (this.audioFormat == null)
    {
      this.audioFormat = paramMediaFormat;
      synchronized (this.lock)
      {
        if (this.muxer != null)
        {
          this.audioTrack = this.muxer.addTrack(paramMediaFormat);
          TXLog.w("TXMediaMuxer", "record:muxer set audio mediaformat : " + this.audioTrack);
        }
      }
    }
    // the muxer starts once both the video and the audio track are known
    synchronized (this.lock)
    {
      if (this.started) {
        return;
      }
      try
      {
        if ((this.videoTrack >= 0) && (this.audioTrack >= 0))
        {
          // The start is attempted on every call until it succeeds, and the notify releases the
          // writer thread waiting for it.
          this.muxer.start();
          this.started = true;
          TXLog.w("TXMediaMuxer", "record:muxer start muxer sucess " + this.muxer);
          this.lock.notify();
        }
      }
      catch (Exception localException)
      {
        TXLog.w("TXMediaMuxer", "record:muxer start muxer fail " + localException.toString());
        localException.printStackTrace();
      }
    }
  }
}
