/*
 * Plays a stream with hardware decoding onto the texture surface of a TXCloudVideoView, holding
 * incoming frames while no decoder exists. Encoded frames reach onVideoData: with a decoder they
 * are decoded at once, otherwise they are stored in cachedFrames. A decoder is built either in
 * setHWDec, when the view's surface is already available, or in onSurfaceTextureAvailable, which
 * then replays the cache in order. stop and onSurfaceTextureDestroyed release the decoder.
 * setHWDec registers this player as the view's surface listener so those callbacks arrive.
 */
package com.tencent.rtmp.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.HardwareVideoDecoder;

import java.util.ArrayList;
import java.util.List;

public class HardwareDecodePlayer extends RtmpBasePlayer {
   /**
    * Each Intent holds one frame's buffer and metadata. The list is emptied when hardware decoding
    * is enabled, on a type-0 frame with no decoder, after a replay and on surface destruction.
    */
   private List<Intent> cachedFrames = new ArrayList<>();
   /**
    * Null until a surface has been seen; releaseDecoder sets it back to null after release.
    */
   protected HardwareVideoDecoder hwDecoder;

   public HardwareDecodePlayer(Context context, boolean useHardwareDecode) {
      super(context, useHardwareDecode);
   }

   @Override
   public void setHWDec(boolean enable) {
      super.setHWDec(enable);
      if(this.mVideoView != null) {
         if(this.mEnableHWDec) {
            // Enabling discards frames cached under an earlier setting.
            this.cachedFrames.clear();
         }

         // An existing decoder is pointed at the view's current texture and URL instead of being
         // rebuilt.
         if(this.mVideoView.getHWVideoView().isAvailable()) {
            if(this.hwDecoder != null) {
               this.hwDecoder.setSurface(this.mVideoView.getHWVideoView().getSurfaceTexture());
               this.hwDecoder.setStreamUrl(this.mPlayUrl);
               TXLog.w("TXCloudVideoView", "config VideoDecoder when surface is available");
            } else {
               // The decoder is sized from the view's current width and height.
               this.hwDecoder = new HardwareVideoDecoder(this, new Surface(this.mVideoView.getHWVideoView().getSurfaceTexture()), this.mVideoView.getHWVideoView().getWidth(), this.mVideoView.getHWVideoView().getHeight());
               this.hwDecoder.setStreamUrl(this.mPlayUrl);
               if(enable) {
                  Bundle bundle = new Bundle();
                  bundle.putString("EVT_DESCRIPTION", "启动硬解");
                  TXRtmpApi.onPushEvent(this.mPlayUrl, false, 2008, bundle);
               }

               TXLog.w("TXCloudVideoView", "create VideoDecoder when surface is available");
            }
         }

         // The hardware view is shown only when enabling with no decoder yet; in every other case
         // it is hidden.
         if(enable) {
            if(this.hwDecoder == null) {
               this.mVideoView.getHWVideoView().setVisibility(View.VISIBLE);
            } else {
               this.mVideoView.getHWVideoView().setVisibility(View.INVISIBLE);
            }
         } else {
            this.mVideoView.getHWVideoView().setVisibility(View.INVISIBLE);
         }

         // Registering here routes later surface creation and destruction to this player.
         this.mVideoView.setSurfaceTextureListener(this);
         this.mVideoView.adjustVideoSize();
      }

      // A decoder that already exists is reset whenever hardware decoding is turned on.
      if(enable && this.hwDecoder != null) {
         this.hwDecoder.reset();
      }

   }

   @Override
   public void setVideoView(TXCloudVideoView view) {
      if(view != null) {
         // A view left behind stops reporting its surface, whose later destruction would release
         // the new view's decoder.
         if(this.mVideoView != null && this.mVideoView != view) {
            this.mVideoView.setSurfaceTextureListener(null);
         }
         super.setVideoView(view);
         // super.setVideoView has just bound the view to mPlayUrl; the decoder gets the same URL.
         if(this.hwDecoder != null && this.mPlayUrl != null) {
            this.hwDecoder.setStreamUrl(this.mPlayUrl);
         }
      }

   }

   /**
    * Safe to call with no decoder. An exception from release is printed and swallowed, so stop and
    * surface teardown still go on.
    */
   private void releaseDecoder() {
      try {
         if(this.hwDecoder != null) {
            this.hwDecoder.release();
            this.hwDecoder = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public int start(String url) {
      if(this.mPlayType == 0) {
         TXLog.d("TXRtmpPlayer", "start play rtmp stream!");
      }

      // super.start sets mPlayUrl to url first, so the decoder receives the new URL; the result is
      // 0 whatever happens.
      super.start(url);
      if(this.hwDecoder != null) {
         this.hwDecoder.setStreamUrl(this.mPlayUrl);
      }

      return 0;
   }

   @Override
   public void stop() {
      if(this.mPlayType == 0) {
         TXLog.d("TXRtmpPlayer", "stop play rtmp stream!");
      }

      // super.stop detaches the surface listener before the decoder is released; cached frames are
      // kept.
      super.stop();
      this.releaseDecoder();
   }

   @Override
   public void onVideoData(byte[] buffer, int frameType, int width, int height, int angle, long packetTimestamp) {
      if(this.mEnableHWDec) {
         if(this.hwDecoder != null) {
            this.hwDecoder.decodeFrame(buffer, frameType);
         } else {
            // The cache restarts at each type-0 frame: with 3 frames held, a new type-0 frame
            // reports 3 as consumed, empties the list and becomes entry 1.
            if(frameType == 0) {
               TXRtmpApi.notifyVideoFrameConsumed(this.mPlayUrl, this.cachedFrames.size());
               TXLog.e("TXCloudVideoView", "mHWVideoDecoder is null, drop " + this.cachedFrames.size() + " video frames");
               this.cachedFrames.clear();
            }

            // Keep the frame until a decoder exists
            Intent frame = new Intent("com.tencent.rtmp.TXLivePlayer.OnReceiveVideoFrame");
            frame.putExtra("buffer", buffer);
            frame.putExtra("frameType", frameType);
            frame.putExtra("gopIndex", width);
            frame.putExtra("frameIndex", height);
            frame.putExtra("frameAngle", angle);
            frame.putExtra("timeStamp", packetTimestamp);
            this.cachedFrames.add(frame);
            TXLog.e("TXCloudVideoView", "mHWVideoDecoder is null , cache videoFrame[" + frameType + "], index[" + this.cachedFrames.size() + "]");
         }

      }
   }

   /**
    * Runs the view's handleMessage on the main-looper handler; mVideoView is read when the task
    * runs, not when it is posted.
    */
   public final void postIntent(final Intent intent) {
      this.mNotifyHandler.post(new Runnable() {
         @Override
         public final void run() {
            HardwareDecodePlayer.this.mVideoView.handleMessage(intent);
         }
      });
   }

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
      // Releases a decoder left on an earlier surface, such as the last view's, creates the
      // decoder on the new surface, then replays cached frames in arrival order.
      this.releaseDecoder();
      this.hwDecoder = new HardwareVideoDecoder(this, new Surface(texture), this.mVideoView.getHWVideoView().getWidth(), this.mVideoView.getHWVideoView().getHeight());
      this.hwDecoder.setStreamUrl(this.mPlayUrl);
      if(this.mEnableHWDec) {
         Bundle bundle = new Bundle();
         bundle.putString("EVT_DESCRIPTION", "启动硬解");
         TXRtmpApi.onPushEvent(this.mPlayUrl, false, 2008, bundle);
      }

      this.mVideoView.adjustVideoSize();
      TXLog.w("TXCloudVideoView", "onSurfaceTextureAvailable create VideoDecoder, cached videoFrame[" + this.cachedFrames.size() + "]");

      for(int index = 0; index < this.cachedFrames.size(); ++index) {
         Intent frame = this.cachedFrames.get(index);
         if(this.hwDecoder != null && frame != null) {
            HardwareVideoDecoder decoder = this.hwDecoder;
            byte[] frameBuffer = frame.getByteArrayExtra("buffer");
            int frameType = frame.getIntExtra("frameType", -1);
            frame.getIntExtra("gopIndex", -1);
            frame.getIntExtra("frameIndex", -1);
            frame.getIntExtra("frameAngle", -1);
            frame.getLongExtra("timeStamp", -1L);

            decoder.decodeFrame(frameBuffer, frameType);
            TXLog.e("TXCloudVideoView", "decode cached video frame, index[" + (index + 1) + "]");
         } else {
            // A frame that is not decoded is still reported as consumed, one at a time.
            TXRtmpApi.notifyVideoFrameConsumed(this.mPlayUrl, 1);
         }
      }

      // Emptied after the loop so no frame is decoded twice on a later surface.
      this.cachedFrames.clear();
   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
      TXLog.w("TXCloudVideoView", "onSurfaceTextureDestroyed release decoder");
      this.releaseDecoder();
      this.cachedFrames.clear();
      // Returning false tells TextureView not to release the SurfaceTexture itself.
      return false;
   }
}
