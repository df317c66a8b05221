/*
 * Base live player that drives the native TXRtmpApi by stream URL and relays its callbacks to an
 * app listener. start, stop, pause and resume keep mIsPlaying in step with the native play state,
 * and start and stop also end any recording. Native play events and network status are posted
 * through a main-looper handler before they touch the view or the listener. Recording is held in
 * mRecording and mVideoRecord: startRecord builds the recorder through initVideoRecorder, the
 * record* methods feed it frames, and stopRecord or certain play events finish it. Video data and
 * surface callbacks are empty here, for subclasses to override.
 */
package com.tencent.rtmp.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.record.RecordBase;
import com.tencent.rtmp.ugc.record.UgcPlayRecord;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class RtmpBasePlayer implements TextureView.SurfaceTextureListener, ITXLivePlayListener {
   protected TXCloudVideoView mVideoView;
   protected Context mAppContext;
   protected ITXLivePlayListener mListener;
   protected int mPlayType = 0;
   /**
    * Starts empty, so a listener set before start is registered under an empty URL; start
    * registers again under the real one.
    */
   protected String mPlayUrl = "";
   protected int mCurrentPlaybackTime = 0;
   protected boolean mIsPlaying = false;
   private static final String TAG = "TXMediaPlayer";
   protected boolean mEnableHWDec = false;
   protected Handler mNotifyHandler;
   protected CpuUsageMonitor mVcSystemInfo = new CpuUsageMonitor();
   private final int MAX_CONNECT_RETRY_COUNT = 10;
   private final int DEFAULT_CONNECT_RETRY_COUNT = 3;
   private final int MIN_CONNECT_RETRY_COUNT = 1;
   private final int MAX_CONNECT_RETRY_INTERVAL_S = 30;
   private final int MIN_CONNECT_RETRY_INTERVAL_S = 3;
   protected int mConnectRetryCount;
   protected int mConnectRetryLeftCount;
   protected int mConnectRetryInterval;
   private boolean mRecording;
   private UgcPlayRecord mVideoRecord;
   TXRecordCommon.ITXVideoRecordListener mVideoRecordListener;

   public RtmpBasePlayer(Context context, boolean enableHWDec) {
      this.mConnectRetryCount = DEFAULT_CONNECT_RETRY_COUNT;
      this.mConnectRetryLeftCount = DEFAULT_CONNECT_RETRY_COUNT;
      this.mConnectRetryInterval = 3;
      this.mRecording = false;
      this.mAppContext = context;
      this.mListener = null;
      this.mEnableHWDec = enableHWDec;
      // Every listener, record and view callback posted through this handler runs on the main
      // thread.
      this.mNotifyHandler = new Handler(this.mAppContext.getMainLooper());
   }

   public void setPlayType(int playType) {
      this.mPlayType = playType;
   }

   /**
    * Registration is keyed by the current mPlayUrl, so after start has changed the URL, a null
    * listener removes the registration for the new URL.
    */
   public void setPlayListener(ITXLivePlayListener listener) {
      this.mListener = listener;
      if(this.mListener != null) {
         TXRtmpApi.addPlayListener(this.mPlayUrl, this);
      } else {
         TXRtmpApi.delPlayListener(this.mPlayUrl);
      }

   }

   public void setRecordListener(TXRecordCommon.ITXVideoRecordListener iTXVideoRecordListener) {
      this.mVideoRecordListener = iTXVideoRecordListener;
   }

   /**
    * Accepts 1 to 10; anything else falls back to 3. For example 10 stays 10, while 0 or 11
    * becomes 3.
    */
   public void setConnectRetryCount(int count) {
      if(count <= MAX_CONNECT_RETRY_COUNT && count > 0) {
         this.mConnectRetryCount = count;
      } else {
         Log.e("TXMediaPlayer", "rtmpsdk flv set ConnectRetryCount out of range! set cout is " + count);
         this.mConnectRetryCount = DEFAULT_CONNECT_RETRY_COUNT;
      }

   }

   /**
    * Accepts 3 to 30 seconds inclusive; anything else falls back to 3. For example 2 or 31 becomes
    * 3.
    */
   public void setConnectRetryInterval(int interval) {
      if(interval <= MAX_CONNECT_RETRY_INTERVAL_S && interval >= MIN_CONNECT_RETRY_INTERVAL_S) {
         this.mConnectRetryInterval = interval;
      } else {
         Log.e("TXMediaPlayer", "rtmpsdk flv set ConnectRetryInterval out of range! set interval is " + interval);
         this.mConnectRetryInterval = 3;
      }

   }

   public void setHWDec(boolean enable) {
      this.mEnableHWDec = enable;
      // Without a view only the flag changes; the native layer is not told until a later call with
      // a view present.
      if(this.mVideoView != null) {
         TXRtmpApi.enableHardwareDecode(this.mPlayUrl, enable);
         this.mVideoView.enableHardwareDecode(enable);
         if(enable) {
            this.mVideoView.setVisibility(View.VISIBLE);
         }
      }
   }

   public void setVideoView(TXCloudVideoView view) {
      // A null argument keeps the previous view, which is still made visible and bound to the URL
      // again.
      if(view != null) {
         this.mVideoView = view;
      }

      if(this.mVideoView != null) {
         this.mVideoView.setVisibility(View.VISIBLE);
         if(this.mPlayUrl != null) {
            this.mVideoView.setStreamUrl(this.mPlayUrl);
         }
      }

   }

   public void onVideoData(byte[] buffer, int frameType, int width, int height, int angle, long packetTimestamp) { }

   public int start(String url) {
      if(this.mVideoView != null) {
         this.mVideoView.setVisibility(View.VISIBLE);
         this.mVideoView.setStreamUrl(url);
      }

      TXRtmpApi.addPlayListener(url, this);
      TXRtmpApi.startPlay(url, this.mPlayType);
      this.mIsPlaying = true;
      this.mPlayUrl = url;
      // A new start never continues an earlier recording: one under way is finalized, as stop()
      // does. It always returns 0.
      if(this.mRecording && this.mVideoRecord != null) {
         this.mVideoRecord.stopRecording(true);
      }
      this.mRecording = false;
      return 0;
   }

   public void stop() {
      this.mIsPlaying = false;
      if(this.mVideoView != null) {
         // Detaching the listener first means surface callbacks no longer reach a stopped player.
         this.mVideoView.setSurfaceTextureListener(null);
      }

      TXRtmpApi.stopPlay(this.mPlayUrl);
      if(this.mRecording && this.mVideoRecord != null) {
         this.mVideoRecord.stopRecording(true);
         this.mRecording = false;
      }
   }

   /**
    * Pausing is a full stop; resume restarts from mPlayUrl.
    */
   public void pause() {
      if(this.mIsPlaying) {
         this.stop();
      }

      this.mIsPlaying = false;
   }

   /**
    * The view's onResume always runs, but start is called only when not already playing.
    */
   public void resume() {
      if(this.mVideoView != null){
         this.mVideoView.onResume();
      }

      if(!this.mIsPlaying) {
         this.start(this.mPlayUrl);
      }

      this.mIsPlaying = true;
   }

   public void clearLastFrame(boolean clear) {
      if(this.mVideoView != null) {
         this.mVideoView.clearLastFrame(clear);
      }
   }

   public void setRenderMode(int mode) {
      if(this.mVideoView != null) {
         this.mVideoView.setRenderMode(mode);
         this.mVideoView.refreshLastFrame();
      }
   }

   public void setRenderRotation(int rotation) {
      if(this.mVideoView != null) {
         this.mVideoView.setRenderRotation(rotation);
         this.mVideoView.refreshLastFrame();
      }

   }

   public void setMute(boolean mute) { }

   public void seek(long position) {
      Log.e(TAG, "play type[" + this.mPlayType + "] not support seek");
   }

   public boolean isPlaying() {
      // True only when both the local flag and the native layer report playback for mPlayUrl.
      return this.mIsPlaying && TXRtmpApi.isPlaying(this.mPlayUrl);
   }

   /**
    * Frames are fed only while recording; failures are printed and dropped so playback continues.
    */
   public void recordAac(byte[] audioFrame, int sampleRate, int channels, long timestamp) {
      if(this.mRecording && this.mVideoRecord != null) {
         try {
            this.mVideoRecord.feedAudioFrame(audioFrame, sampleRate, channels, timestamp);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public void recordPcm(byte[] audioFrame, int sampleRate, int channels, long timestamp) {
      if(this.mRecording && this.mVideoRecord != null) {
         try {
            this.mVideoRecord.feedPcm(audioFrame, sampleRate, channels, timestamp);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public void recordH264(byte[] videoFrame, int frameType, int width, int height, int angle, long timestamp) {
      if(this.mRecording && this.mVideoRecord != null) {
         try {
            this.mVideoRecord.feedVideoFrame(videoFrame, frameType, timestamp);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Returns -1 when a recording is already under way, -2 when initVideoRecorder fails or leaves
    * no recorder, and 0 once recording has started.
    */
   public int startRecord(int type) {
      if(this.mRecording) {
         TXLog.e("TXMediaPlayer", "startRecord: there is existing uncompleted record task");
         return -1;
      } else if(this.initVideoRecorder(type) == 0 && this.mVideoRecord != null) {
         this.mVideoRecord.setRecordListener(new RecordBase.RecordListener() {
            @Override
            public final void onProgress(long millisecond) {
               RtmpBasePlayer.this.mNotifyHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     if(RtmpBasePlayer.this.mVideoRecordListener != null) {
                        RtmpBasePlayer.this.mVideoRecordListener.onRecordProgress(millisecond);
                     }

                  }
               });
            }

            @Override
            public final void onFinish(final int errCode, final String videoPath, final String coverPath) {
               TXLog.d("TXMediaPlayer", "record video result: err = " + errCode);
               RtmpBasePlayer.this.mNotifyHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     TXRecordCommon.TXRecordResult recordResult = new TXRecordCommon.TXRecordResult();
                     // Only errCode 0 yields retCode 0 with file paths; any other code gives
                     // retCode -1 and leaves the paths unset.
                     if(errCode == 0) {
                        recordResult.retCode = 0;
                        recordResult.descMsg = "record success";
                        recordResult.videoPath = videoPath;
                        recordResult.coverPath = coverPath;
                     } else {
                        recordResult.retCode = -1;
                        recordResult.descMsg = "record video failed";
                     }

                     if(RtmpBasePlayer.this.mVideoRecordListener != null) {
                        RtmpBasePlayer.this.mVideoRecordListener.onRecordComplete(recordResult);
                     }

                  }
               });
            }
         });
         this.mVideoRecord.startRecording();
         this.mRecording = true;
         return 0;
      } else {
         TXLog.e("TXMediaPlayer", "startRecord: init videoRecord failed");
         return -2;
      }
   }

   /**
    * Returns -1 when not recording, -2 when no recorder exists and 0 after finishing; the recorder
    * is dropped, so the next startRecord builds a new one.
    */
   public int stopRecord() {
      if(!this.mRecording) {
         TXLog.e("TXMediaPlayer", "stopRecord: no recording task exist");
         return -1;
      } else if(this.mVideoRecord == null) {
         TXLog.e("TXMediaPlayer", "stopRecord: uninited videoRecorder");
         return -2;
      } else {
         this.mVideoRecord.stopRecording(true);
         this.mVideoRecord = null;
         this.mRecording = false;
         return 0;
      }
   }

   private int initVideoRecorder(int type) {
      // Default size 480x640, used when the native layer returns null or fewer than two values.
      int width = 480;
      int height = 640;
      int[] videoSize = TXRtmpApi.getVideoSizeByStreamUrl(this.mPlayUrl);
      if(videoSize != null && videoSize.length >= 2) {
         width = videoSize[0];
         height = videoSize[1];
      }

      // Only type 1 is supported. It returns 0 even when the context is null, leaving mVideoRecord
      // null, which startRecord then turns into -2.
      switch(type) {
         case 1:
            this.mVideoRecord = this.mAppContext == null ? null : new UgcPlayRecord(this.mAppContext, this.mPlayUrl, width, height);
            return 0;
         default:
            return -1;
      }
   }

   /**
    * No-op surface callbacks; a subclass overrides them to manage its own decoder.
    */
   public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { }

   public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
      return false;
   }

   public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }

   public void onSurfaceTextureUpdated(SurfaceTexture texture) { }

   @Override
   public void onPlayEvent(final int eventCode, final Bundle param) {
      this.mNotifyHandler.post(new Runnable() {
         @Override
         public final void run() {
            if(null != RtmpBasePlayer.this.mVideoView){
               if (RtmpBasePlayer.this.mEnableHWDec) {
                  if (eventCode == 2004) {
                     RtmpBasePlayer.this.mVideoView.setVisibility(View.VISIBLE);
                  }
               }else if (eventCode == 2003) {
                  RtmpBasePlayer.this.mVideoView.setVisibility(View.VISIBLE);
               }
            }

            if (eventCode == 2106) {
               RtmpBasePlayer.this.stop();
               RtmpBasePlayer.this.setHWDec(false);
               RtmpBasePlayer.this.start(RtmpBasePlayer.this.mPlayUrl);
            } else {
               if (RtmpBasePlayer.this.mRecording && RtmpBasePlayer.this.mVideoRecord != null && (eventCode == -2301 || eventCode == 2103)) {
                  RtmpBasePlayer.this.stopRecord();
               }

               if (RtmpBasePlayer.this.mListener != null) {
                  // mIsPlaying is cleared on -2301 only in this branch, that is when a listener is
                  // set.
                  if (eventCode == -2301) {
                     RtmpBasePlayer.this.mIsPlaying = false;
                  }

                  RtmpBasePlayer.this.mListener.onPlayEvent(eventCode, param);
               }
            }
         }
      });
   }

   @Override
   public void onNetStatus(final Bundle bundle) {
      this.mNotifyHandler.post(new Runnable() {
         @Override
         public final void run() {
            // The caller's bundle is changed in place to add the CPU usage before it is forwarded.
            bundle.putString("CPU_USAGE", RtmpBasePlayer.this.mVcSystemInfo.getCpuUsage());
            if(RtmpBasePlayer.this.mListener != null) {
               RtmpBasePlayer.this.mListener.onNetStatus(bundle);
            }

         }
      });
   }
}
