/*
 * Connects one playback stream in the TXRtmpApi engine to a TXCloudVideoView and an app listener.
 * start registers this object for the URL's callbacks, starts the engine, then saves the URL and
 * sets the playing flag; stop, pause, resume and isPlaying all go back to the engine through that
 * saved mPlayUrl, so start must run before they reach a real stream. Engine callbacks arrive in
 * onPlayEvent and onNetStatus, and both are reposted to a main-looper Handler, so view changes and
 * the app listener run on the UI thread. The surface-texture callbacks are empty here and exist
 * for subclasses to override.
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
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class BaseMediaPlayer implements TextureView.SurfaceTextureListener, ITXLivePlayListener {
   private static final String TAG = "TXMediaPlayer";

   protected TXCloudVideoView mVideoView;
   protected Context          mAppContext;
   protected Handler          mNotifyHandler;
   protected ITXLivePlayListener mListener;

   /**
    * Passed unchanged to TXRtmpApi.startPlay; 0 until setPlayType changes it.
    */
   protected int mPlayType    = 0;
   /**
    * Empty until the first start, which assigns it only after startPlay returns; every later
    * engine call uses it as the stream key.
    */
   protected String mPlayUrl          = "";
   protected int mCurrentPlaybackTime = 0;
   /**
    * Set by start and resume, cleared by stop and pause, and also cleared by event -2301 when an
    * app listener is present.
    */
   protected boolean mIsPlaying       = false;

   /**
    * Sampled once per onNetStatus callback to add a CPU figure to the status bundle.
    */
   protected CpuUsageMonitor mVcSystemInfo = new CpuUsageMonitor();
   protected boolean    mEnableHWDec  = false;

   public BaseMediaPlayer(Context context, boolean bHWDec) {
      mAppContext = context;
      mListener = null;
      mEnableHWDec = bHWDec;

      // Bound to the context's main looper, so posted callbacks run on the UI thread whichever
      // thread the engine calls from.
      mNotifyHandler = new Handler(mAppContext.getMainLooper());
   }

   public void setPlayType(int type) {
      mPlayType = type;
   }

   public void setPlayListener(ITXLivePlayListener listener) {
      mListener = listener;
      if (listener != null) {
         // Registered under the URL known right now; start() registers it under its own URL.
         TXRtmpApi.addPlayListener(mPlayUrl, this);
      } else {
         TXRtmpApi.delPlayListener(mPlayUrl);
      }
   }

   public void setConnectRetryInterval(int interval_sec) {
   }

   public void setConnectRetryCount(int count) {
   }

   public void setHWDec(boolean enableHWDec) {
      mEnableHWDec = enableHWDec;

      // With no view attached only the flag is stored; onPlayEvent still reads it to pick which
      // event shows the view.
      if (mVideoView != null) {
         TXRtmpApi.enableHardwareDecode(mPlayUrl, enableHWDec);

         mVideoView.enableHardwareDecode(enableHWDec);
         mVideoView.setVisibility(enableHWDec ? View.VISIBLE : View.INVISIBLE);
      }
   }

   public void resetSurfaceListener() {
   }

   /**
    * A null argument keeps the current view, which is then shown again and given the current URL.
    */
   public void setVideoView(TXCloudVideoView videoView) {
      if (videoView != null) {
         mVideoView = videoView;
      }

      if (mVideoView != null) {
         mVideoView.setVisibility(View.VISIBLE);

         if (mPlayUrl != null) {
            mVideoView.setStreamUrl(mPlayUrl);
         }
      }
   }

   /**
    * The view gets the URL before the engine starts, and the engine listener is added only if an
    * app listener already exists; the return value is always 0.
    */
   public int start(String playUrl) {
      if (mVideoView != null) {
         mVideoView.setVisibility(View.VISIBLE);
         mVideoView.setStreamUrl(playUrl);
      }

      if (mListener != null) {
         TXRtmpApi.addPlayListener(playUrl, this);
      }
      TXRtmpApi.startPlay(playUrl, mPlayType);
      mIsPlaying = true;
      mPlayUrl = playUrl;

      return 0;
   }

   /**
    * Detaching the surface listener first keeps a subclass from getting surface callbacks after
    * the engine stream is stopped.
    */
   public void stop() {
      mIsPlaying = false;

      if (mVideoView != null) {
         mVideoView.setSurfaceTextureListener(null);
      }
      TXRtmpApi.delPlayListener(mPlayUrl);
      TXRtmpApi.stopPlay(mPlayUrl);
   }

   /**
    * Same as stop, except that nothing reaches the engine when the player is not marked as
    * playing.
    */
   public void pause() {
      if (mIsPlaying) {
         stop();
      }
      mIsPlaying = false;
   }

   /**
    * Restarts with the last saved URL through start, so any subclass work in start runs again.
    */
   public void resume() {
      if (mVideoView != null) {
         mVideoView.onResume();
      }

      if (!mIsPlaying) {
         start(mPlayUrl);
      }
      mIsPlaying = true;
   }

   public void clearLastFrame(boolean clear) {
      if (mVideoView != null) {
         mVideoView.clearLastFrame(clear);
      }
   }

   public void setRenderMode(int mode) {
      if (mVideoView != null) {
         mVideoView.setRenderMode(mode);
         mVideoView.refreshLastFrame();
      }
   }

   public void setRenderRotation(int rotation) {
      if (mVideoView != null) {
         mVideoView.setRenderRotation(rotation);
         mVideoView.refreshLastFrame();
      }
   }

   /**
    * Seeking is not handled at this level; the call only logs the play type.
    */
   public void seek(long seek_pos) {
      Log.e(TAG, "play type[" + mPlayType + "] not support seek");
   }

   public boolean isPlaying() {
      // Both the local flag and the engine have to report playing; either one alone gives false.
      if (mIsPlaying && TXRtmpApi.isPlaying(mPlayUrl)) {
         return true;
      }
      return false;
   }

   public void setMute(boolean bMute) {
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   //                    事件回调接口
   //
   /////////////////////////////////////////////////////////////////////////////
   public void onVideoData(final byte data[], final int type, final int gopIndex, final int frameIndex, final int frameAngle, final long timestamp) {

   }

   @Override
   public void onPlayEvent(final int EvtID, final Bundle param) {
      // With hardware decoding the view is made visible on event 2004, otherwise on event 2003;
      // the app listener then gets every event.
      mNotifyHandler.post(new Runnable() {
         @Override
         public void run() {
            if (null != mVideoView) {
               if (mEnableHWDec) {
                  if (EvtID == 2004) {
                     mVideoView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (EvtID == 2003) {
                     mVideoView.setVisibility(View.VISIBLE);
                  }
               }
            }

            if (mListener != null) {
               // Clearing the flag here lets a later resume call start again, but only when an app
               // listener is set.
               if (EvtID == -2301) {
                  mIsPlaying = false;
               }
               mListener.onPlayEvent(EvtID, param);
            }
         }
      });
   }

   @Override
   public void onNetStatus(final Bundle status) {
      mNotifyHandler.post(new Runnable() {
         @Override
         public void run() {
            // The CPU figure is written into the bundle before it is forwarded, even when no
            // listener is registered.
            status.putString("CPU_USAGE", mVcSystemInfo.getCpuUsage());

            if (mListener != null) {
               mListener.onNetStatus(status);
            }
         }
      });
   }

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
      return false;
   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

   }
}
