/*
 * Records from the device camera and microphone by pairing a CameraCapture with a MicCapture. Both
 * are created with this recorder as their callback, so the formats and frames they produce come
 * back into the inherited recording path. Every control call, from start and stop to preview,
 * camera switching and image effects, is wrapped in a Runnable and handed to postToRecordThread
 * instead of running on the caller's thread.
 */
package com.tencent.rtmp.ugc.record;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.ui.TXCloudVideoView;

public final class CameraRecord extends RecordBase
{
  /**
   * Both captures are built once in the constructor, and no method replaces them.
   */
  private MicCapture micCapture;
  private CameraCapture cameraCapture;
  
  public CameraRecord(Context paramContext, RecordParams paramRecordParams)
  {
    super(paramContext);
    this.cameraCapture = new CameraCapture(paramContext, this, paramRecordParams);
    this.micCapture = new MicCapture(paramContext, this);
  }
  
  @Override
  public final void startRecording()
  {
    // The base state is started on the calling thread first; the captures start only when the
    // posted task runs, with video ahead of audio.
    super.startRecording();
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        cameraCapture.start();
        micCapture.start();
      }
    });
  }
  
  @Override
  public final void stopRecording(boolean paramBoolean)
  {
    // Capture shutdown is queued, while super.stopRecording runs right away on the caller's
    // thread. An exception ends the task, so if the camera stop throws, the mic stop is skipped.
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        try
        {
          if (cameraCapture != null) {
            cameraCapture.stop();
          }
          if (micCapture != null) {
            micCapture.stop();
          }
          return;
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
      }
    });
    super.stopRecording(paramBoolean);
  }
  
  public final void startPreview(final TXCloudVideoView paramTXCloudVideoView)
  {
    // A null view is rejected at once on the caller's thread with an error log, and nothing is
    // posted.
    if (paramTXCloudVideoView == null)
    {
      TXLog.e("TXUGCCameraRecord", "startCameraPreview error when view is null");
      return;
    }
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (cameraCapture != null) {
          cameraCapture.startPreview(paramTXCloudVideoView);
        }
      }
    });
  }
  
  public final void stopCameraCapture()
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (cameraCapture != null)
        {
          // The preview is stopped before the capture itself.
          cameraCapture.stopPreview();
          cameraCapture.stop();
        }
      }
    });
  }
  
  public final void switchCamera(final boolean frontCamera)
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (cameraCapture != null) {
          cameraCapture.switchCamera(frontCamera);
        }
      }
    });
  }
  
  public final void setMirror(final boolean paramBoolean)
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (cameraCapture != null) {
          cameraCapture.setMirror(paramBoolean);
        }
      }
    });
  }
  
  public final void setBeautyAndWhitening(final int beautyLevel, final int whiteningLevel)
  {
    // The levels are forwarded unchanged; no range is checked here.
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (cameraCapture != null) {
          cameraCapture.setBeautyAndWhitening(beautyLevel, whiteningLevel);
        }
      }
    });
  }
  
  public final void setWatermark(final Bitmap paramBitmap)
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (cameraCapture != null) {
          cameraCapture.setWatermark(paramBitmap);
        }
      }
    });
  }
  
  public final void setFilter(final String paramString)
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (cameraCapture != null) {
          cameraCapture.setFilterPath(paramString);
        }
      }
    });
  }
  
  public final void setFilterMix(final float filterMix)
  {
    postToRecordThread(new Runnable()
    {
      public final void run()
      {
        if (cameraCapture != null) {
          cameraCapture.setFilterMix(filterMix);
        }
      }
    });
  }
}
