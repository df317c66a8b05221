/*
 * A FrameLayout that stacks three children (a software render view, a TextureView for
 * hardware-decoded video and a camera preview view) and switches which one is visible.
 * Hardware-mode layout happens in two stages. adjustVideoSizeInternal fits the video's aspect
 * ratio inside the layout through the TextureView's transform matrix and records the fitted size.
 * setRenderMode and setRenderRotation then work out a rotation and a scale from that fitted size,
 * and the sign of mScaleRatio carries the mirror state. onSizeChanged and the video-size message
 * in handleMessage both rerun these stages, so the layout size and the video size can arrive in
 * either order. In software mode the same calls are passed on to the software view.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.rtmp.video.CameraPreviewView;

public class TXCloudVideoView extends FrameLayout {
   private static final String TAG = "TXCloudVideoView";
   private Context                       mContext;
   private Handler			      mHandler;
   private SoftwareVideoView             mSWVideoView;
   private TextureView                   mHWVideoView;
   private SurfaceView                   mCameraView;
   private CameraPreviewView             mBeautyView;
   private FocusIndicatorView            mFocusIndicatorView;
   private boolean                       mUseBeautyView = false;
   private boolean                       mHWDecode      = false;

   /**
    * Layout size recorded in onSizeChanged; while either is 0, adjustVideoSizeInternal returns
    * without fitting.
    */
   private int                           mHWViewWidth   = 0;
   private int                           mHWViewHeight  = 0;
   /**
    * Default video size, replaced by the TextureView's own size in adjustVideoSize or by the
    * decoder's size message.
    */
   private int                           mHWVideoWidth  = 640;
   private int                           mHWVideoHeight = 480;

   /**
    * Fitted picture size inside the layout; while 0, the scale paths that need it return early.
    */
   private int                           mHWVideoShowWidth = 0;
   private int                           mHWVideoShowHeight = 0;

   /**
    * Only modes 0 and 1 change the hardware scale; 1 is the default.
    */
   private int                           mCurrentRenderMode  = 1;
   private int                           mCurrentRenderRotation = 0;
   /**
    * The magnitude is the last applied scale and a negative sign means mirrored; the scale methods
    * carry the sign forward.
    */
   private float			      mScaleRatio = 1.0f;

   /**
    * getSurfaceView waits on this lock, and onStop and onDestroy notify it to wake that waiter
    * early.
    */
   private Object                        mInitLock = new Object();

   private String                        mStreamUrl = "";

   public TXCloudVideoView(Context context) {
      this(context, null);
   }

   public TXCloudVideoView(Context context, AttributeSet attrs) {
      super(context, attrs);
      mContext = context;
		// Used only by setUseBeautyView to move its visibility changes onto the main thread.
		mHandler=new Handler(context.getMainLooper());

      // FrameLayout draws later children above earlier ones, so the preview view sits on top, then
      // the TextureView, then the software view.
      mSWVideoView = new SoftwareVideoView(context, attrs);
      addView(mSWVideoView);

      mHWVideoView = new TextureView(context);
      addView(mHWVideoView);

      mBeautyView = new CameraPreviewView(context, attrs);
      addView(mBeautyView);
      mBeautyView.setVisibility(View.INVISIBLE);

      // Starts in software mode, with the software view shown and the TextureView hidden.
      enableHardwareDecode(false);
   }

   public void onResume() {
      if (mSWVideoView != null) {
         mSWVideoView.onResume();
      }
      if (mCameraView != null) {
         mCameraView.invalidate();
      }
   }

   public void onPause() {
      if (mSWVideoView != null) {
         mSWVideoView.onPause();
      }
   }

   public void onStop(boolean isCreateNew) {
      synchronized(mInitLock) {
         mInitLock.notify();
      }
   }

   public void onDestroy() {
      synchronized(mInitLock) {
         mInitLock.notify();
      }
   }

   public void setStreamUrl(String url) {
      mStreamUrl = url;
      if (mSWVideoView != null) {
         mSWVideoView.setStreamUrl(url);
      }
   }

   public CameraPreviewView getBeautySurfaceView() {
      return mBeautyView;
   }
   
   
   /**
    * The flag and visibility change run later on the main thread, so this can be called from any
    * thread.
    */
   public void setUseBeautyView(final boolean bUseView) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mUseBeautyView = bUseView;
				mSWVideoView.setVisibility(bUseView ? View.INVISIBLE : View.VISIBLE);
				mBeautyView.setVisibility(bUseView ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
   

   public void setCameraFront(boolean isFrontCamera) {
      mSWVideoView.setMirror(isFrontCamera);
   }

   /**
    * The TextureView is hidden even when enabling; handleMessage shows it again when the
    * first-frame message arrives.
    */
   public void enableHardwareDecode(boolean bEnable) {
      if (mSWVideoView != null) {
         mSWVideoView.setHardwareDecode(bEnable);
         mSWVideoView.setVisibility(bEnable ? INVISIBLE : VISIBLE);
      }

      if (mHWVideoView != null) {
         mHWVideoView.setVisibility(View.INVISIBLE);
      }

      mHWDecode = bEnable;
   }

   /**
    * Mode 1 keeps the matrix fit (scale 1 at 0/180), and at 90/270 takes the smaller swapped ratio
    * so the turned picture fits. Mode 0 takes the larger ratio so the picture fills. Example:
    * layout 1080x1920 and fitted 1080x810 in mode 0 at 0 degrees gives max(1920/810, 1080/1080) =
    * 2.37.
    */
   public void setRenderMode(int mode) {
      mCurrentRenderMode = mode;

      if (mHWDecode) {
         if (mHWVideoView != null) {
            float scaleRatio = 1.0f;

            if (mCurrentRenderMode == 1) {
               if (0 == mCurrentRenderRotation || 180 == mCurrentRenderRotation) {
                  scaleRatio  = 1.0f;
               } else if(270 == mCurrentRenderRotation || 90 == mCurrentRenderRotation) {

                  // Leaves early without touching the view; the new mode is stored already and is
                  // applied on the next size change.
                  if (mHWVideoShowWidth == 0 || mHWVideoShowHeight == 0) {
                     return ;
                  }

                  float scaleX = (float)mHWViewHeight/mHWVideoShowWidth;
                  float scaleY = (float)mHWViewWidth/mHWVideoShowHeight;
                  scaleRatio = scaleX>scaleY?scaleY:scaleX;
               }
            } else if (mCurrentRenderMode == 0) {
               if (mHWVideoShowWidth == 0 || mHWVideoShowHeight == 0) {
                  return ;
               }

               if (0 == mCurrentRenderRotation || 180 == mCurrentRenderRotation) {
                  float scaleX = (float)mHWViewHeight/mHWVideoShowHeight;
                  float scaleY = (float)mHWViewWidth/mHWVideoShowWidth;
                  scaleRatio = scaleX<scaleY?scaleY:scaleX;
               } else if(270 == mCurrentRenderRotation || 90 == mCurrentRenderRotation) {
                  float scaleX = (float)mHWViewHeight/mHWVideoShowWidth;
                  float scaleY = (float)mHWViewWidth/mHWVideoShowHeight;
                  scaleRatio = scaleX<scaleY?scaleY:scaleX;
               }
            }

            // A negative previous ratio means mirrored, so the new ratio keeps that sign; Y always
            // uses the magnitude, so only X flips.
            if(mScaleRatio < 0)
            	scaleRatio = -scaleRatio;
            
            mHWVideoView.setScaleX(scaleRatio);
            mHWVideoView.setScaleY(Math.abs(scaleRatio));
            mScaleRatio = scaleRatio;
         }
      } else if (mSWVideoView != null) {
         mSWVideoView.setRenderMode(mode);
      }
   }

   /**
    * The view rotates by 360 minus the angle, so 90 becomes 270 and 0 becomes 360. An angle other
    * than 0, 90, 180 or 270 sets no rotation and applies scale 1.
    */
   public void setRenderRotation(int rotation) {
      mCurrentRenderRotation = rotation;

      if (mHWDecode) {
         if (mHWVideoView != null) {
            float scaleRatio = 1.0f;

            if (0 == mCurrentRenderRotation || 180 == mCurrentRenderRotation) {
               mHWVideoView.setRotation(360 - mCurrentRenderRotation);

               if (mCurrentRenderMode == 1) {
                  scaleRatio = 1.0f;
               } else if (mCurrentRenderMode == 0) {
                  if (mHWVideoShowWidth == 0 || mHWVideoShowHeight == 0) {
                     return ;
                  }

                  float scaleX = (float)mHWViewHeight/mHWVideoShowHeight;
                  float scaleY = (float)mHWViewWidth/mHWVideoShowWidth;
                  scaleRatio = scaleX<scaleY?scaleY:scaleX;
               }
            } else if(270 == mCurrentRenderRotation || 90 == mCurrentRenderRotation) {

               // At 90/270 with no fitted size, even the rotation is left unchanged.
               if (mHWVideoShowWidth == 0 || mHWVideoShowHeight == 0) {
                  return ;
               }

               mHWVideoView.setRotation(360 - mCurrentRenderRotation);

               // Example: layout 1080x1920 with fitted 1080x810 gives scaleX 1920/1080 = 1.78 and
               // scaleY 1080/810 = 1.33; mode 1 uses 1.33 and mode 0 uses 1.78.
               float scaleX = (float)mHWViewHeight/mHWVideoShowWidth;
               float scaleY = (float)mHWViewWidth/mHWVideoShowHeight;

               if (mCurrentRenderMode == 1) {
                  scaleRatio = scaleX>scaleY?scaleY:scaleX;
               } else if (mCurrentRenderMode == 0) {
                  scaleRatio = scaleX<scaleY?scaleY:scaleX;
               }
            }


            if(mScaleRatio < 0)
            	scaleRatio = -scaleRatio;
            
            mHWVideoView.setScaleX(scaleRatio);
            mHWVideoView.setScaleY(Math.abs(scaleRatio));
            mScaleRatio = scaleRatio;
         }
      } else {
         // In software mode the rotation goes to both the software view and the camera preview
         // view.
         if (mSWVideoView != null) {
            mSWVideoView.setRenderRotation(rotation);
         }
         if (mBeautyView != null) {
            mBeautyView.setRenderRotation(rotation);
         }
      }
   }

   /**
    * Blocks the caller for up to 2000 ms while no camera view exists, then returns what is there,
    * possibly null; an interrupt is printed and swallowed.
    */
   public SurfaceView getSurfaceView() {
      synchronized(mInitLock) {
         if (mCameraView == null) {
            try {
               mInitLock.wait(2000);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         return mCameraView;
      }
   }

   public TextureView getHWVideoView() {
      return mHWVideoView;
   }

   public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
      if (mHWVideoView != null) {
         mHWVideoView.setSurfaceTextureListener(listener);
      }
   }

   /**
    * Treats the TextureView's current size as the video size, overwriting any earlier value.
    */
   public void adjustVideoSize() {
      mHWVideoWidth = mHWVideoView.getWidth();
      mHWVideoHeight = mHWVideoView.getHeight();

      adjustVideoSizeInternal(mHWVideoWidth, mHWVideoHeight);
   }

   private void adjustVideoSizeInternal(int width, int height) {
      if (mHWVideoView == null || width == 0 || height == 0) {
         return;
      }
      if ((mHWViewWidth == 0) || (mHWViewHeight == 0)) {
         return;
      }
      // Example: layout 1080x1920 and video 640x480 give a ratio of 0.75; 1920 > 810, so the
      // fitted size is 1080x810 with translateY (1920-810)/2 = 555 and scaleY 810/1920 ≈ 0.42.
      double videoAspectRatio = (double) height / width;
      if (mHWViewHeight > (int) (mHWViewWidth * videoAspectRatio)) {
         // limited by narrow width; restrict height
         mHWVideoShowWidth = mHWViewWidth;
         mHWVideoShowHeight = (int) (mHWViewWidth * videoAspectRatio);
      } else {
         // limited by short height; restrict width
         mHWVideoShowHeight = mHWViewHeight;
         // Example: layout 1920x1080 with the same video, 1080 is not greater than 1440, so the
         // height is kept and the width becomes 1080/0.75 = 1440.
         mHWVideoShowWidth = (int) (mHWViewHeight / videoAspectRatio);
      }

      float translateX = (mHWViewWidth - mHWVideoShowWidth) / 2.0f;
      float translateY = (mHWViewHeight - mHWVideoShowHeight) / 2.0f;
      float scaleX = (float)(mHWVideoShowWidth)/(float)(mHWViewWidth);
      float scaleY = (float)(mHWVideoShowHeight)/(float)(mHWViewHeight);

      Matrix matrix = new Matrix();
      mHWVideoView.getTransform(matrix);
      // The scale is applied first and then translated, so the picture is centred in the layout at
      // its fitted size.
      matrix.setScale(scaleX, scaleY);
      matrix.postTranslate(translateX, translateY);
      mHWVideoView.setTransform(matrix);
   }

   public void clearLastFrame(boolean clearLastFrame) {
      if (mSWVideoView != null) {
         mSWVideoView.clearLastFrame(clearLastFrame);
      }

      // Passing true hides the whole container as GONE; passing false does not restore its
      // visibility.
      if (clearLastFrame) {
         this.setVisibility(GONE);
      }
   }

   public void refreshLastFrame() {
      if (mSWVideoView != null) {
         mSWVideoView.refreshLastFrame();
      }
   }

   public void setGLOnTouchListener(OnTouchListener onTouchListener) {
      if (mSWVideoView != null) {
         mSWVideoView.setGLOnTouchListener(onTouchListener);
      }
   }

   public void onTouchFocus(int x, int y, int size) {
      // Created and added once, on top of the other children; later touches reuse it.
      if (mFocusIndicatorView == null) {
         mFocusIndicatorView = new FocusIndicatorView(getContext());
         mFocusIndicatorView.setVisibility(View.VISIBLE);
         addView(mFocusIndicatorView);
      }
      mFocusIndicatorView.showFocus(x, y, size);
   }

   public void disableLog(boolean disable) {
   }

   public void clearLog() {
   }

   public void setGlRender(String url) {
   }

   public void setMirror(boolean isMirror) {
      if (mHWDecode) {
         if (mHWVideoView != null) {
            // Keeps the current scale and only sets its sign, so mirroring survives later rotation
            // or mode changes.
            mScaleRatio = Math.abs(mScaleRatio);

            if(isMirror)
            	mScaleRatio = -mScaleRatio;
            
            mHWVideoView.setScaleX(mScaleRatio);
            mHWVideoView.setScaleY(Math.abs(mScaleRatio));
         }
      } else {
         if (mSWVideoView != null) {
            mSWVideoView.setMirror(isMirror);
         }
      }
   }
    
	public void setLogText(Bundle bundle1, Bundle bundle2, int type) {
	}

   @Override
   public void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);

      // The new layout size is stored before refitting, because adjustVideoSizeInternal and the
      // scale paths read these fields.
      mHWViewWidth = w;
      mHWViewHeight = h;

      // Refits with the last known video size, then reapplies rotation and mode on the new fitted
      // size.
      adjustVideoSizeInternal(mHWVideoWidth, mHWVideoHeight);
      setRenderRotation(mCurrentRenderRotation);
      setRenderMode(mCurrentRenderMode);
      if (mSWVideoView != null) {
         mSWVideoView.refreshLastFrame();
      }
   }

   public void handleMessage(Intent intent) {
      // Actions are matched ignoring case; any other action is ignored.
      if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange")) {
         int width = intent.getIntExtra("width", 0);
         int height = intent.getIntExtra("height", 0);
         // Stored so that a later onSizeChanged refits with the decoded size instead of the
         // default.
         mHWVideoWidth = width;
         mHWVideoHeight = height;
         adjustVideoSizeInternal(width, height);

         setRenderMode(mCurrentRenderMode);
         setRenderRotation(mCurrentRenderRotation);
      } else if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame")) {
         if (mHWVideoView != null) {
            mHWVideoView.setVisibility(View.VISIBLE);
         }
      } else if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.video.TXVideoRecorder.OnSwitchCamera")) {
         // A missing extra counts as the back camera.
         boolean bFrontCamera = intent.getBooleanExtra("bFront", false);

         setCameraFront(bFrontCamera);
      }
   }

}
