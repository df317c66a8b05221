/*
 * Hosts video rendering for playback and camera preview by stacking a software-rendered view, a
 * TextureView fed by a hardware decoder, and a log overlay that starts hidden, all inside one
 * FrameLayout. Encoded frames, video size changes, first-frame notices and camera switches arrive
 * as broadcasts on a receiver registered in the constructor. Encoded frames go to the decoder once
 * the TextureView's surface exists, and up to five are held until then. enableHardwareDecode
 * chooses which path setRenderMode, setRenderRotation and setMirror act on. The host must forward
 * onResume and onPause, and must call onDestroy to unregister the receiver and release the
 * decoder.
 */
package com.tencent.rtmp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.video.HwVideoDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频显示类
 * <p>
 * 播放和视频通话都通过该类作为填充视频数据的容器
 *
 */
public class TXCloudVideoView extends FrameLayout {
    private final static String TAG = "TXCloudVideoView";
    private SoftwareVideoView mSWVideoView;
    private TextureView mHWVideoView;
    private SurfaceView mCameraView;
    private FocusIndicatorView mFocusIndicatorView;

    private boolean mHWDecode = false;
    private int mHWViewWidth = 0;
    private int mHWViewHeight = 0;
    /**
     * Frame size assumed until an OnVideoSizeChange broadcast supplies the real one. The decoder
     * is created with it, and onSizeChanged refits with it.
     */
    private int mHWVideoWidth = 640;
    private int mHWVideoHeight = 480;
    /**
     * Video size after adjustVideoSize fits it inside the TextureView while keeping its aspect
     * ratio. It stays 0 until both the view and video sizes are known, and the hardware scale code
     * returns early while it is 0.
     */
    private int mHWVideoShowWidth = 0;
    private int mHWVideoShowHeight = 0;
    /**
     * 1 fits the whole frame inside the view (letterbox) and 0 scales it up to cover the view,
     * cropping the overflow.
     */
    private int mCurrentRenderMode = 1;
    private int mCurrentRenderRotation = 0;
    /**
     * Last scale applied to the TextureView. Its sign records horizontal mirroring, and every
     * recompute carries that sign forward.
     */
    private float mScaleRatio = 1;
    private TXLogView mTXLogView;

    /**
     * Monitor that getSurfaceView waits on. onStop and onDestroy notify it so that wait can end
     * before its timeout.
     */
    private Object mInitLock = new Object();
    private HwVideoDecoder mHWVideoDecoder;
    private Context mContext;
    /**
     * Frame broadcasts that arrive before the decoder exists, capped at five. They are replayed in
     * arrival order once the surface is available, then cleared.
     */
    private List<Intent> mVideoDataCache = new ArrayList<Intent>();
    private boolean mShowLog = false;

    public TXCloudVideoView(Context context) {
        this(context, null);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSWVideoView = new SoftwareVideoView(context, attrs);
        this.addView(mSWVideoView);

        mHWVideoView = new TextureView(context);
        this.addView(mHWVideoView);
        mHWVideoView.setSurfaceTextureListener(mSurfaceTextureListener);
        mTXLogView = new TXLogView(mContext);
        addView(mTXLogView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mTXLogView.setVisibility(View.GONE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tencent.rtmp.TXLivePlayer.OnReceiveVideoFrame");
        intentFilter.addAction("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
        intentFilter.addAction("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame");
        intentFilter.addAction("com.tencent.rtmp.video.TXVideoRecorder.OnSwitchCamera");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so other apps cannot deliver
            // these actions to it.
            mContext.registerReceiver(mBroadCastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadCastReceiver, intentFilter);
        }
        TXLog.i(TAG, "video data broadcastRecv has create, so can recv video data");
        // Starts in software mode, with the software view visible and the TextureView invisible.
        enableHardwareDecode(false);
        new Handler(context.getMainLooper());
    }

    /**
     * 无论是用于播放视频还是用于采集本地画面预览的TXCloudVideoView，都需要在页面的onResume中
     * 调用该接口
     */
    public void onResume() {
        if (mSWVideoView != null) {
            mSWVideoView.onResume();
        }
        if (mCameraView != null) {
            mCameraView.invalidate();
        }
    }

    /**
     * 无论是用于播放视频还是用于采集本地画面预览的TXCloudVideoView，都需要在页面的onPause中
     * 调用该接口
     */
    public void onPause() {
        if (mSWVideoView != null) {
            mSWVideoView.onPause();
        }
    }

    public void onStop() {
        // Wakes a thread blocked in getSurfaceView. notify releases at most one waiter.
        synchronized (mInitLock) {
            mInitLock.notify();
        }
    }

    /**
     * 注销视频数据广播接收，并释放硬解码器
     */
    public void onDestroy() {
        // Pairs with the registration in the constructor. A second call throws
        // IllegalArgumentException because the receiver is no longer registered.
        mContext.unregisterReceiver(mBroadCastReceiver);
        if (mHWVideoDecoder != null) {
            mHWVideoDecoder.releaseDecoder();
        }
        synchronized (mInitLock) {
            mInitLock.notify();
        }
    }

    /**
     * 在软解的情况下，渲染画面的前后镜像需要自己处理，通过该接口来告知渲染控件是否要进行前后镜像处理
     */
    public void setCameraFront(boolean bFront) {
        mSWVideoView.setMirror(bFront);
    }

    /**
     * 通过该接口来告知，当前渲染控件是用于软解渲染还是用于硬解渲染，这个接口调用将影响setRenderMode和setRenderRotation接口的使用
     */
    public void enableHardwareDecode(boolean bHWDecode) {
        if (mSWVideoView != null) {
            mSWVideoView.setHardwareDecode(bHWDecode);
            mSWVideoView.setVisibility(bHWDecode ? View.INVISIBLE : View.VISIBLE);
        }
        if (mHWVideoView != null) {
            if (bHWDecode) {
                // With no decoder yet, the TextureView is shown. With a decoder it stays invisible
                // after the reset until the OnFirstVideoFrame broadcast makes it visible again.
                if (mHWVideoDecoder == null) {
                    mHWVideoView.setVisibility(View.VISIBLE);
                } else {
                    mHWVideoView.setVisibility(View.INVISIBLE);
                }
            } else {
                mHWVideoView.setVisibility(View.INVISIBLE);
            }
        }
        if (bHWDecode && mHWVideoDecoder != null) {
            mHWVideoDecoder.reset();
        }
        // Stored last. setRenderMode, setRenderRotation and setMirror read this flag to pick the
        // hardware or software path.
        mHWDecode = bHWDecode;
    }

    /**
     * 该接口告知渲染控件渲染图像的排布：0 为铺满全屏排布，1 为等比例适应排布
     */
    public void setRenderMode(int mode) {
        mCurrentRenderMode = mode;
        if (mHWDecode) {
            if (mHWVideoView != null) {
                float xRatio;
                float yRatio;
                float scaleRatio = 1;
                // In fit mode at 0 or 180 degrees, a scale of 1 keeps the letterbox that
                // adjustVideoSize already applied. At 90 or 270 the fitted content is turned
                // sideways, so its width is compared against the view height and its height
                // against the view width.
                if (mCurrentRenderMode == 1) {

                    if (mCurrentRenderRotation == 0 || mCurrentRenderRotation == 180) {
                        scaleRatio = 1;
                    } else if (mCurrentRenderRotation == 270 || mCurrentRenderRotation == 90) {
                        if (mHWVideoShowWidth == 0 || mHWVideoShowHeight == 0) {
                            return;
                        }
                        // Example: a 1080x1920 view with a 640x480 video gives a fitted size of
                        // 1080x810. Then xRatio = 1920/1080 ≈ 1.78 and yRatio = 1080/810 ≈ 1.33,
                        // and taking the smaller, 1.33, makes the rotated picture 1080 wide and
                        // 1440 tall, which fits the view.
                        xRatio = (float) mHWViewHeight / (float) mHWVideoShowWidth;
                        yRatio = (float) mHWViewWidth / (float) mHWVideoShowHeight;
                        scaleRatio = xRatio > yRatio ? yRatio : xRatio;
                    }

                } else if (mCurrentRenderMode == 0) {
                    if (mHWVideoShowWidth == 0 || mHWVideoShowHeight == 0) {
                        return;
                    }
                    if (mCurrentRenderRotation == 0 || mCurrentRenderRotation == 180) {

                        // Cover mode takes the larger ratio. For the same 1080x810 fitted size in
                        // a 1080x1920 view, xRatio = 1920/810 ≈ 2.37 and yRatio = 1, so the scale
                        // is 2.37 and the picture fills the height while the sides are cropped.
                        xRatio = (float) mHWViewHeight / (float) mHWVideoShowHeight;
                        yRatio = (float) mHWViewWidth / (float) mHWVideoShowWidth;
                        scaleRatio = xRatio < yRatio ? yRatio : xRatio;

                    } else if (mCurrentRenderRotation == 270 || mCurrentRenderRotation == 90) {
                        xRatio = (float) mHWViewHeight / (float) mHWVideoShowWidth;
                        yRatio = (float) mHWViewWidth / (float) mHWVideoShowHeight;
                        scaleRatio = xRatio < yRatio ? yRatio : xRatio;
                    }
                }
                // A negative previous scale means the picture is mirrored, so the new magnitude
                // keeps that sign. Negative scaleX flips horizontally, while scaleY uses the
                // absolute value so the picture is never flipped vertically.
                if (mScaleRatio < 0) {
                    scaleRatio = -scaleRatio;
                }
                mHWVideoView.setScaleX(scaleRatio);
                mHWVideoView.setScaleY(Math.abs(scaleRatio));
                mScaleRatio = scaleRatio;
            }
        } else {
            if (mSWVideoView != null) {
                mSWVideoView.setRenderMode(mode);
            }
        }
    }

    /**
     * 该接口告知渲染控件渲染画面的旋转角度（0，90，180，270）
     */
    public void setRenderRotation(int rotation) {
        mCurrentRenderRotation = rotation;
        if (mHWDecode) {
            if (mHWVideoView != null) {
                float xRatio;
                float yRatio;
                float scaleRatio = 1;
                if (rotation == 0 || rotation == 180) {
                    // View rotation is clockwise in degrees, so 360 - rotation turns the picture
                    // counter-clockwise by the requested angle. 360 is the same as 0.
                    mHWVideoView.setRotation(360 - rotation);

                    if (mCurrentRenderMode == 1) {
                        scaleRatio = 1;
                    } else if (mCurrentRenderMode == 0) {
                        if (mHWVideoShowWidth == 0 || mHWVideoShowHeight == 0) {
                            return;
                        }
                        xRatio = (float) mHWViewHeight / (float) mHWVideoShowHeight;
                        yRatio = (float) mHWViewWidth / (float) mHWVideoShowWidth;
                        scaleRatio = xRatio < yRatio ? yRatio : xRatio;
                    }
                } else if (rotation == 270 || rotation == 90) {
                    // Returning here also skips setRotation, so a 90 or 270 rotation is not
                    // applied until the sizes are known. onSizeChanged and the size-change
                    // broadcast call this method again later.
                    if (mHWVideoShowWidth == 0 || mHWVideoShowHeight == 0) {
                        return;
                    }
                    mHWVideoView.setRotation(360 - rotation);

                    xRatio = (float) mHWViewHeight / (float) mHWVideoShowWidth;
                    yRatio = (float) mHWViewWidth / (float) mHWVideoShowHeight;
                    if (mCurrentRenderMode == 1) {
                        scaleRatio = xRatio > yRatio ? yRatio : xRatio;
                    } else if (mCurrentRenderMode == 0) {
                        scaleRatio = xRatio < yRatio ? yRatio : xRatio;
                    }

                }
                if (mScaleRatio < 0) {
                    scaleRatio = -scaleRatio;
                }
                mHWVideoView.setScaleX(scaleRatio);
                mHWVideoView.setScaleY(Math.abs(scaleRatio));
                mScaleRatio = scaleRatio;
            }
        } else {
            if (mSWVideoView != null) {
                mSWVideoView.setRenderRotation(rotation);
            }
        }
    }

    public SurfaceView getSurfaceView() {
        // Waits at most 2000 ms for mCameraView, ending sooner when onStop or onDestroy notifies.
        // The method then returns whatever the field holds, which may still be null.
        synchronized (mInitLock) {
            if (mCameraView == null) {
                try {
                    mInitLock.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mCameraView;
    }

    public TextureView getTextureView() {
        return mHWVideoView;
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Reads the view's current size so that adjustVideoSize can compute the fitted size
            // even before onSizeChanged has run.
            mHWViewWidth = mHWVideoView.getWidth();
            mHWViewHeight = mHWVideoView.getHeight();
            // The decoder takes the assumed or last-broadcast video size, and a Surface wrapping
            // this texture as its output.
            mHWVideoDecoder = new HwVideoDecoder(mContext, new Surface(surface), mHWVideoWidth, mHWVideoHeight);
            adjustVideoSize(mHWVideoWidth, mHWVideoHeight);
            TXLog.i(TAG, "create VideoDecoder");
            // Replays the frames cached while no decoder existed, in arrival order. Clearing the
            // cache afterwards stops them being decoded twice.
            for (int i = 0; i < mVideoDataCache.size(); i++) {
                Intent intent = mVideoDataCache.get(i);
                if (mHWVideoDecoder != null && intent != null) {
                    mHWVideoDecoder.decodeFrame(intent.getByteArrayExtra("buffer"),
                            intent.getIntExtra("frameType", -1));
                    TXLog.i(TAG, "decode one cache video frame");
                }
            }
            mVideoDataCache.clear();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The decoder is released and nulled, so frame broadcasts that arrive later go back to
            // the cache until a new surface appears.
            if (mHWVideoDecoder != null) {
                mHWVideoDecoder.releaseDecoder();
                mHWVideoDecoder = null;
            }
            mVideoDataCache.clear();
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each frame carries its encoded bytes under "buffer" and its type under "frameType".
            // When the extra is missing, the type defaults to -1.
            if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.TXLivePlayer.OnReceiveVideoFrame")) {
                if (mHWVideoDecoder != null) {
                    mHWVideoDecoder.decodeFrame(intent.getByteArrayExtra("buffer"),
                            intent.getIntExtra("frameType", -1));
                } else {
                    // Only the first five frames are kept while the decoder is missing, and later
                    // ones are dropped. The replay in onSurfaceTextureAvailable then starts from
                    // the oldest frame.
                    if (mVideoDataCache.size() < 5) {
                        mVideoDataCache.add(intent);
                        TXLog.w(TAG, "mHWVideoDecoder is null , so cache one videoFrame");
                    } else {
                        TXLog.w(TAG, "mHWVideoDecoder is null , total cache 5 frame is full so drop");
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange")) {
                // Missing extras default to 0, which makes adjustVideoSize return early and keeps
                // the previous fit.
                int videoWidth = intent.getIntExtra("width", 0);
                int videoHeight = intent.getIntExtra("height", 0);
                mHWVideoWidth = videoWidth;
                mHWVideoHeight = videoHeight;
                // The fitted size must be recomputed before mode and rotation, because both read
                // mHWVideoShowWidth and mHWVideoShowHeight.
                adjustVideoSize(videoWidth, videoHeight);
                setRenderMode(mCurrentRenderMode);
                setRenderRotation(mCurrentRenderRotation);
            } else if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame")) {
                if (mHWVideoView != null) {
                    mHWVideoView.setVisibility(View.VISIBLE);
                }
            } else if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.video.TXVideoRecorder.OnSwitchCamera")) {
                // Only the software view's mirroring follows a camera switch, and the hardware
                // path's scale sign is left unchanged.
                boolean bFront = intent.getBooleanExtra("bFront", false);
                setCameraFront(bFront);
            }
        }
    };

    private void adjustVideoSize(int width, int height) {
        // Any zero dimension leaves the fitted size and transform unchanged, because the aspect
        // math would divide by zero.
        if (mHWVideoView == null || width == 0 || height == 0) {
            return;
        }
        if (mHWViewWidth == 0 || mHWViewHeight == 0) {
            return;
        } else {
            // The aspect ratio is height over width. For 640x480 it is 0.75, and a 1080x1920 view
            // holds (int)(1080 × 0.75) = 810 < 1920, so the content is 1080x810, centred with a
            // yoffset of (1920 − 810)/2 = 555.
            double aspectRatio = (double) height / (double) width;
            // 将视频content按比例缩放填充的container里面
            if (mHWViewHeight > (int) (mHWViewWidth * aspectRatio)) {
                mHWVideoShowWidth = mHWViewWidth;
                mHWVideoShowHeight = (int) (mHWViewWidth * aspectRatio);
            } else {
                // In the else case the view is relatively wider. For a 1920x1080 view, (int)(1920
                // × 0.75) = 1440 > 1080, so the content is (int)(1080/0.75) = 1440 wide by 1080
                // tall, with an xoffset of 240.
                mHWVideoShowWidth = (int) (mHWViewHeight / aspectRatio);
                mHWVideoShowHeight = mHWViewHeight;
            }
            float xoffset = (mHWViewWidth - mHWVideoShowWidth) / 2f;
            float yoffset = (mHWViewHeight - mHWVideoShowHeight) / 2f;
            float xscale = (float) mHWVideoShowWidth / mHWViewWidth;
            float yscale = (float) mHWVideoShowHeight / mHWViewHeight;
            // setScale overwrites whatever getTransform copied into the matrix, so each call
            // builds the transform from scratch: first the scale to the fitted size, then the
            // centring offset.
            Matrix transform = new Matrix();
            mHWVideoView.getTransform(transform);
            transform.setScale(xscale, yscale);
            transform.postTranslate(xoffset, yoffset);
            mHWVideoView.setTransform(transform);
        }
    }

    /**
     * 设置渲染时是否清除上一帧画面
     */
    public void clearLastFrame(boolean clear) {
        if (mSWVideoView != null) {
            mSWVideoView.clearLastFrame(clear);
        }
    }

    /**
     * 清除最近缓存的视频帧
     */
    public void clearVideoDataCache() {
        mVideoDataCache.clear();
    }

    /**
     * 软解渲染时，强制刷新渲染图像
     */
    public void refreshLastFrame() {
        if (mSWVideoView != null) {
            mSWVideoView.refreshLastFrame();
        }
    }

    /**
     * 将触摸响应的Listener对象直接赋给 {@link SoftwareVideoView#setGLOnTouchListener}。
     */
    public void setGLOnTouchListener(OnTouchListener l) {
        if (mSWVideoView != null) {
            mSWVideoView.setGLOnTouchListener(l);
        }
    }

    /**
     * 显示随摄像头点击位置的闪烁点
     */
    public void onTouchFocus(int x, int y, int resId) {
        // The focus indicator is created on first use and added last, so it draws above the video
        // and log views.
        if (mFocusIndicatorView == null) {
            mFocusIndicatorView = new FocusIndicatorView(getContext());
            mFocusIndicatorView.setVisibility(View.VISIBLE);
            addView(mFocusIndicatorView);
        }
        mFocusIndicatorView.showFocus(x, y, resId);
    }

    /**
     * 空实现，不做任何处理
     */
    public void setGlRender(String name) {
        if (mSWVideoView != null) {
        }
    }

    /**
     * 手动控制画面的镜像
     */
    public void setMirror(boolean isMirror) {
        // In hardware mode the magnitude of the current scale is kept and only its sign is set, so
        // mirroring survives later mode or rotation changes. In software mode the request goes
        // straight to the software view.
        if (mHWDecode) {
            if (mHWVideoView != null) {
                mScaleRatio = Math.abs(mScaleRatio);
                if (isMirror) {
                    mScaleRatio = -mScaleRatio;
                }
                mHWVideoView.setScaleX(mScaleRatio);
                mHWVideoView.setScaleY(Math.abs(mScaleRatio));
            }
        } else {
            if (mSWVideoView != null) {
                mSWVideoView.setMirror(isMirror);
            }
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Stores the new size, then refits and reapplies rotation and mode, in that order, because
        // both read the fitted size. The software view is asked to redraw its last frame at the
        // new size.
        mHWViewWidth = width;
        mHWViewHeight = height;
        adjustVideoSize(mHWVideoWidth, mHWVideoHeight);
        setRenderRotation(mCurrentRenderRotation);
        setRenderMode(mCurrentRenderMode);
        if (mSWVideoView != null) {
            mSWVideoView.refreshLastFrame();
        }
    }

    public void disableLog(boolean disable) {
        // A value of false enables the ten-tap gesture in onTouchEvent that shows the log view.
        mDisableLog = disable;
        mTXLogView.disableLog(disable);
    }

    public void clearLog() {
        if (mTXLogView != null) {
            mTXLogView.clearLog();
        }
    }

    public void setLogText(Bundle status, Bundle event, int eventId) {
        mTXLogView.setLogText(status, event, eventId);
    }

    private long mClickTime = 0;
    private int mClickCount = 0;
    private boolean mDisableLog = true;  //取消打开事件日志功能

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mDisableLog) {
                    // Each down within 500 ms of the previous one counts a tap. The first tap
                    // measures 0 ms against itself and counts as 1. A longer gap resets both
                    // values to 0 without counting that tap, and the log view opens from the tenth
                    // quick tap onward.
                    if (mClickTime == 0) {
                        mClickTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - mClickTime < 500) {
                        mClickTime = System.currentTimeMillis();
                        mClickCount++;
                    } else {
                        mClickTime = 0;
                        mClickCount = 0;
                    }
                    if (mClickCount >= 10) {
                        mTXLogView.show(true);
                    }
                }
                break;
            default:
                break;
        }
        // The result of the superclass is returned, so this handler never consumes touches itself.
        return super.onTouchEvent(event);
    }
}
