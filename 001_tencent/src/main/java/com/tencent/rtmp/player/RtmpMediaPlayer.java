/*
 * Adds hardware decoding to the base player, drawing onto the view's TextureView. start also
 * subscribes dataListener for the URL's video frames; these reach onVideoData and go to an
 * HwVideoDecoder if one exists, otherwise into a cache that holds at most 100 frames. A decoder is
 * created in setHWDec when the TextureView already has a surface, or in onSurfaceTextureAvailable,
 * which also replays and empties the cache; stop and surface destruction release it. setHWDec is
 * the only place that makes this player the view's surface listener, so it has to run after
 * setVideoView for the surface callbacks to arrive.
 */
package com.tencent.rtmp.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.HwVideoDecoder;

import java.util.ArrayList;
import java.util.List;

public class RtmpMediaPlayer extends BaseMediaPlayer {
   /**
    * Null until a surface is available; while null, incoming frames are cached instead of decoded.
    */
   private HwVideoDecoder     hwDecoder;            // 视频解码器

   /**
    * Frames that arrived before a decoder existed, each stored as an Intent with all of its
    * metadata; emptied when hardware decoding is enabled, after a replay and when the surface is
    * destroyed.
    */
   private List<Intent> cachedFrames = new ArrayList<Intent>();

   // Hands the engine's video frames of the playing stream to onVideoData.
   private final TXRtmpApi.RtmpDataListener dataListener = new TXRtmpApi.RtmpDataListener() {
      @Override
      public void onPcmData(String url, byte[] data, int sampleRate, int channels, long pts) {
      }

      @Override
      public void onVideoData(String url, byte[] data, int type, int gopIndex, int frameIndex, int frameAngle, long pts) {
         RtmpMediaPlayer.this.onVideoData(data, type, gopIndex, frameIndex, frameAngle, pts);
      }
   };


   public RtmpMediaPlayer(Context context, boolean bHWDec) {
      super(context, bHWDec);
   }

   @Override
   public void setHWDec(boolean bEnable) {
      // The base call stores mEnableHWDec and sets the view's visibility before the decoder steps
      // below read them.
      super.setHWDec(bEnable);

      if (mVideoView != null) {
         // 硬解模式下清空已缓存的视频帧
         if (mEnableHWDec) {
            cachedFrames.clear();
         }

         // isAvailable means the TextureView already holds a SurfaceTexture, so an existing
         // decoder is pointed at it, or a new one is built at the view's current size.
         if (mVideoView.getHWVideoView().isAvailable()) {
            if (hwDecoder != null) {
               hwDecoder.configureDecoder(mVideoView.getHWVideoView().getSurfaceTexture());
               hwDecoder.setStreamUrl(mPlayUrl);
               TXLog.w("TXCloudVideoView", "config VideoDecoder when surface is available");
            } else {
               hwDecoder = new HwVideoDecoder(this,
                       new Surface(mVideoView.getHWVideoView().getSurfaceTexture()),
                       mVideoView.getHWVideoView().getWidth(),
                       mVideoView.getHWVideoView().getHeight());
               hwDecoder.setStreamUrl(mPlayUrl);
               TXLog.w("TXCloudVideoView", "create VideoDecoder when surface is available");
            }
         }

         if (bEnable) {
            /**
             * 根据hwDecoder是否为空设置硬解视图的可见性
             */
            if (hwDecoder == null){
               mVideoView.getHWVideoView().setVisibility(View.VISIBLE);
            } else {
               mVideoView.getHWVideoView().setVisibility(View.INVISIBLE);
            }
         } else {
            mVideoView.getHWVideoView().setVisibility(View.INVISIBLE);
         }
         // From here on, surface creation and destruction on this view reach this player's
         // overrides.
         mVideoView.setSurfaceTextureListener(this);


         mVideoView.adjustVideoSize();
      }

      // resetState runs only when enabling, after the decoder has been created or reconfigured
      // above.
      if (bEnable && hwDecoder != null) {
         hwDecoder.resetState();
      }
   }

   @Override
   public void setVideoView(TXCloudVideoView videoView) {
      // Unlike the base class, a null view is ignored entirely here. A view left behind stops
      // reporting its surface, whose later destruction would release the new view's decoder.
      if (videoView != null) {
         if (mVideoView != null && mVideoView != videoView) {
            mVideoView.setSurfaceTextureListener(null);
         }
         super.setVideoView(videoView);

         if (hwDecoder != null) {
            if (mPlayUrl != null) {
               hwDecoder.setStreamUrl(mPlayUrl);
            }
         }
      }
   }

   @Override
   public int start(final String playUrl) {
      if (mPlayType == 0) {
         TXLog.d("TXRtmpPlayer", "start play rtmp stream!");
      }

      super.start(playUrl);
      // Subscribed under the new URL; stop removes it under mPlayUrl, which super.start has just
      // set to the same value.
      TXRtmpApi.addRtmpDataListener(playUrl, dataListener);

      if (hwDecoder != null) {
         // An existing decoder is moved to the new stream's URL.
         hwDecoder.setStreamUrl(mPlayUrl);
      }
      return 0;
   }

   @Override
   public void stop() {
      if (mPlayType == 0) {
         TXLog.d("TXRtmpPlayer", "stop play rtmp stream!");
      }

      // super.stop detaches the surface listener first, so a later surface destruction no longer
      // reaches this player.
      super.stop();
      TXRtmpApi.delRtmpDataListener(mPlayUrl);

      // An exception from releasing the decoder is printed and swallowed, so stop still returns
      // normally.
      try{
         if (hwDecoder != null) {
            hwDecoder.releaseDecoder();
            hwDecoder = null;
         }
      } catch (Exception e){
         e.printStackTrace();
      }
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   //                    事件回调接口
   //
   /////////////////////////////////////////////////////////////////////////////
   @Override
   public void onVideoData(final byte data[], final int type, final int gopIndex, final int frameIndex, final int frameAngle, final long timestamp) {
      if (hwDecoder != null) {
         // Only the buffer and frame type go to the decoder; the other frame fields are dropped on
         // this path.
         hwDecoder.decode(data, type);
      } else {
         // 解码器尚未创建时最多缓存100帧
         if (cachedFrames.size() < 100) {
            Intent data_intent = new Intent("com.tencent.rtmp.TXLivePlayer.OnReceiveVideoFrame");
            data_intent.putExtra("buffer", data);
            data_intent.putExtra("frameType", type);
            data_intent.putExtra("gopIndex", gopIndex);
            data_intent.putExtra("frameIndex", frameIndex);
            data_intent.putExtra("frameAngle", frameAngle);
            data_intent.putExtra("timeStamp", timestamp);
            cachedFrames.add(data_intent);
            TXLog.e("TXCloudVideoView", "mHWVideoDecoder is null , cache videoFrame, index[" + cachedFrames.size() + "]");
         } else {
            TXLog.e("TXCloudVideoView", "mHWVideoDecoder is null , cache 100 frame, drop videoFrame");
         }
      }
   }

   /**
    * The view is read when the Runnable runs on the main thread, not when the Intent is queued.
    */
   public final void dispatchIntent(final Intent intent){
      mNotifyHandler.post(new Runnable() {
         @Override
         public void run() {
            mVideoView.handleMessage(intent);
         }
      });
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   //                 (二)SurfaceTextureListener
   //
   /////////////////////////////////////////////////////////////////////////////
   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
      // A decoder left on an earlier surface, such as the last view's, is released before it is
      // replaced.
      if (hwDecoder != null) {
         // The old decoder is released even when it was built on this same surface in setHWDec.
         hwDecoder.releaseDecoder();
      }
      // Sized from the TextureView's current width and height rather than the callback's
      // arguments.
      hwDecoder = new HwVideoDecoder(this, new Surface(surface),
              mVideoView.getHWVideoView().getWidth(),
              mVideoView.getHWVideoView().getHeight());
      hwDecoder.setStreamUrl(mPlayUrl);

      mVideoView.adjustVideoSize();
      TXLog.w("TXCloudVideoView", "onSurfaceTextureAvailable create VideoDecoder, cached videoFrame[" + cachedFrames.size() + "]");
      int index = 0;
      // Cached frames are replayed in arrival order; only the buffer and type reach the decoder.
      while (index < cachedFrames.size()) {
         Intent data_intent = cachedFrames.get(index);
         if (hwDecoder != null && data_intent != null) {
            byte buffer[] = data_intent.getByteArrayExtra("buffer");
            int type = data_intent.getIntExtra("frameType", -1);
            hwDecoder.decode(buffer, type);
            TXLog.e("TXCloudVideoView", "decode cached video frame, index[" + (index+1) + "]");
         }
         index++;
      }

      // Emptied after the replay so these frames cannot be decoded a second time on a later
      // surface.
      cachedFrames.clear();
   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
      TXLog.w("TXCloudVideoView", "onSurfaceTextureDestroyed release decoder");
      // Nulling the decoder sends frames back to the cache until the next surface becomes
      // available.
      if (hwDecoder != null) {
         hwDecoder.releaseDecoder();
         hwDecoder = null;
      }

      cachedFrames.clear();

      // Returning false tells TextureView not to release the SurfaceTexture itself, per the
      // Android contract.
      return false;
   }
}
