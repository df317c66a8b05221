/*
 * Shows the device camera through OpenGL and feeds the same processed frames to a video encoder.
 * startCamera opens the camera into an external texture and builds a filter chain: transform,
 * optional beauty, watermark, sticker and a custom callback. onDrawFrame runs that chain each
 * frame, then draws the result to the encoder input (on a second EGL surface when hardware
 * encoding) and to the screen. Most setters queue Runnables on taskQueue; onDrawFrame drains it on
 * the GL thread, but only while previewing. Camera start and stop go through queueEvent, where
 * requestId lets only the newest start run, and startPending defers a start until
 * onSurfaceChanged. onDrawFrame also paces frames to frameRate and, when autoAdjust is on, turns
 * effects down under load.
 */
package com.tencent.rtmp.video;

import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.ScreenRenderer;
import gl.render.image.filter.core.TextureIds;
import gl.render.image.filter.core.util.TextureCoords;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraPreviewView extends TXGLSurfaceView implements Camera.AutoFocusCallback, GLSurfaceView.Renderer {
    static final String TAG = CameraPreviewView.class.getSimpleName();
    /**
     * Mode handed to the beauty filter's swithFaceBeautyMode each time startCamera builds that
     * filter.
     */
    int beautyMode = 1;
    /**
     * GL-thread work queue, guarded by locking on the queue itself; setTorch takes the same lock.
     * Tasks run only from onDrawFrame while previewing, so anything posted before the camera
     * starts waits for the first previewing frame.
     */
    private final Queue<Runnable> taskQueue;
    /**
     * Starts as EGL_SUCCESS; releaseResources resets it and afterSwapBuffer hands the last swap
     * result back to the base view.
     */
    private int swapResult = EGL10.EGL_SUCCESS;
    private Context appContext;
    /**
     * 4x4 transform, in 16 floats, read from the SurfaceTexture on each paced frame and handed to
     * transformFilter.
     */
    private float[] texMatrix;
    private TXCloudVideoView videoView;
    /**
     * Last output texture of the filter chain; the same texture is drawn into the encoder input
     * and onto the screen.
     */
    private int processedTexture = 0;

    // 初始化参数
    CameraManager.CameraConfig config;
    /**
     * Overwritten from config.hwEncode in startCamera. When true and eglWindow exists, each frame
     * draws the chain on the encoder's EGL surface before switching back to the view's own
     * surface.
     */
    boolean hwEncode = true;

    // 工具对象
    CameraManager cameraHelper = new CameraManager();
    /**
     * Bound to the main looper; used for visibility changes and for the touch-focus indicator on
     * the video view.
     */
    Handler handler;

    // OpenGL
    ScreenRenderer renderFilter;
    /**
     * Input Surface returned by the hardware encoder; eglWindow renders into it.
     */
    private Surface encoderSurface;
    /**
     * -1 means no external camera texture. startCamera creates one only when it is -1, and
     * releaseResources deletes it and sets it back to -1.
     */
    private int textureId = -1;

    // Camera
    SurfaceTexture surfaceTexture;
    /**
     * Set by the task FirstFrameListener posts. Until it is true, onDrawFrame only sleeps, so
     * nothing is drawn before the camera delivers a frame. Releasing the SurfaceTexture clears it
     * again.
     */
    boolean firstFrameShown = false;
    Camera camera;
    /**
     * Same object as config.cameraInfo, so a change through either name is seen by both.
     * startPreviewWithConfig re-points it at the new config's cameraInfo.
     */
    private CameraManager.CameraInfo cameraParams;

    // 状态变量
    boolean degraded = false;
    /**
     * A start was asked for while the surface could not take it; onSurfaceChanged consumes the
     * flag and queues the start.
     */
    private boolean startPending = false;
    /**
     * True from a startPreview call until stopPreview. surfaceCreated uses it to re-arm
     * startPending, so preview resumes on a recreated surface.
     */
    private boolean configured = false;

    // HW Encoder
    private SurfaceH264Encoder encoder;
    /**
     * Held here and copied into config only by startPreview, so a change takes effect at the next
     * start.
     */
    private int orientation = 0;

    // Input
    TXGLSurfaceView.EglHelper eglWindow;
    /**
     * Direct buffer in native byte order, as GL needs; length << 2 gives the byte size at 4 bytes
     * per float.
     */
    private final FloatBuffer vertexBuffer;
    /**
     * Texture coordinates for on-screen layout. startCamera rewrites them for rotation and
     * mirroring, and renderFilter.updateLayout reads them.
     */
    final FloatBuffer texBuffer;
    /**
     * Display rotation in degrees. At 90 or 270 the preview width and height are swapped for
     * layout; startCamera also uses it to pick the texture orientation.
     */
    int rotation = 0;

    // Filters
    CameraEncoderInput encodeFilter;
    MainFilter transformFilter;
    BeautyFilter beautyFilter;
    private WatermarkFilter watermarkFilter;
    WatermarkFilter stickerFilter;

    /**
     * Starts false; the overload step-down in onDrawFrame runs only while it is true.
     */
    private boolean autoAdjust = false;
    private long[] frameTimes = new long[9];
    SurfaceTexture.OnFrameAvailableListener frameListener = new FirstFrameListener(CameraPreviewView.this);
    /**
     * View surface size in pixels, set from onSurfaceChanged through a queued task. Zero until
     * then, and mapToFocusRect returns an empty rect while it is zero.
     */
    int surfaceWidth = 0;
    int surfaceHeight = 0;
    /**
     * Camera preview size, taken from config.cameraInfo in startCamera. The filters render at this
     * size.
     */
    int previewWidth = 0;
    int previewHeight = 0;
    /**
     * Target frames per second used for pacing. It starts at 1 and setFrameRate keeps it within
     * 1..30.
     */
    int frameRate = 1;
    /**
     * Frames shown in the current pacing window, which starts at statsStartTime; 0 means no window
     * yet. Both are reset at each five-second check, on every start and by setFrameRate.
     */
    long frameCount = 0;
    long statsStartTime = 0;

    /**
     * True only between a successful startCamera and closeCamera, switchCamera,
     * OverloadRecoveryTask or a failed restart. Gates task draining and most setters.
     */
    boolean previewing = false;
    /**
     * START once the camera preview is running. A queued start returns early unless this is back
     * at UNINIT.
     */
    int openState = OPEN_CAMERA_STATE_UNINIT;

    /**
     * Whether the beauty filter's USM pass is on. Read when the filter is built and toggled by
     * setSharpenEnabled.
     */
    boolean usmEnabled = false;
    /**
     * Overload threshold as a fraction of frameRate. At 20 fps a measured rate under 15 (0.75 ×
     * 20) counts as overload.
     */
    private float overloadRatio = 0.75f;
    /**
     * Start generation counter, changed only under the view lock. A queued start compares its
     * captured value with this one and gives up if a later start or stopPreview has bumped it.
     */
    private int requestId = 0;

    private static final int OPEN_CAMERA_STATE_UNINIT = 0;
    private static final int OPEN_CAMERA_STATE_START  = 1;

    /**
     * Static, so the overload-with-no-effects error is logged at most once per process.
     */
    private static boolean overloadReported;
    private TXLivePusher.VideoCustomProcessListener customProcessListener;

    /**
     * Kept here so startCamera can re-post the watermark and its alpha on every (re)start.
     */
    Bitmap watermarkBitmap = null;
    float watermarkAlpha = 0.5f;
    private Matrix focusMatrix = new Matrix();
    /**
     * Side of the focus square in pixels: 70 dp, worked out once on first use.
     */
    private int focusSize = 0;

    private TXRtmpApi.EncoderCallback recordListener = null;

    /**
     * Only stored; startPreview copies it into config, so it applies from the next start.
     */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * GLES 2 with an RGBA8888 config, 16-bit depth and no stencil. Continuous rendering keeps
     * onDrawFrame polling even when idle, and sleepBriefly slows that loop down.
     */
    public CameraPreviewView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        appContext = context;
        handler = new Handler(appContext.getMainLooper());
        taskQueue = new LinkedList<>();
        vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(TextureCoords.VERTICES).position(0);
        texBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE.length << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, true)).position(0);

        config = new CameraManager.CameraConfig();
        cameraParams = new CameraManager.CameraInfo();
        // Shares one CameraInfo between config and cameraParams from the start.
        config.cameraInfo = cameraParams;
        texMatrix = new float[16];
        appContext.getApplicationContext();
    }

    /**
     * Stores every option into config under the view lock. If the surface is bound, it queues a
     * GL-thread start; otherwise it sets startPending so onSurfaceChanged starts later.
     */
    public final void startPreview(boolean hwEncodeEnabled, boolean frontCamera, boolean mirrorOutput, Bitmap watermark, int watermarkX, int watermarkY, TXCloudVideoView view, int previewMode, boolean frontFacing, boolean touchFocusEnabled, int captureMode, int fps, int videoBitrate, int gop) {
        synchronized (CameraPreviewView.this) {
            configured = true;
            videoView = view;
            config.watermarkX = watermarkX;
            config.watermarkY = watermarkY;
            config.watermark = watermark;
            config.fps = fps;
            config.videoBitrate = videoBitrate;
            config.gop = gop;
            config.resolution = previewMode;
            config.orientation = orientation;
            config.cameraInfo.touchFocus = touchFocusEnabled;
            config.cameraInfo.frontCamera = frontFacing;
            config.cameraInfo.homeOrientation = captureMode;
            config.context = appContext;
            config.hwEncode = hwEncodeEnabled;
            config.frontCamera = frontCamera;
            config.mirror = mirrorOutput;
            config.overloadFallback = degraded;
            if (isSurfaceBind()) {
                // Example: two quick calls queue runnables holding 1 and 2. When the first runs,
                // requestId is already 2, so it only closes the camera and returns, and the second
                // opens the camera with the newest config.
                requestId++;
                final int request = requestId;
                queueEvent(new Runnable() {
                    public final void run() {
                        // Closes first so a running preview is rebuilt with the new config;
                        // closeCamera does nothing if nothing is previewing.
                        closeCamera();
                        // The view's lock, which the writers of requestId hold.
                        synchronized (CameraPreviewView.this) {
                            if (request != requestId) {
                                return;
                            }
                        }

                        // closeCamera above resets this when it tears down a preview, so a value
                        // other than UNINIT means something still holds the camera open.
                        if (openState != OPEN_CAMERA_STATE_UNINIT) {
                            return;
                        }

                        startCamera();
                    }
                });
            } else {
                startPending = true;
            }

        }
    }

    /**
     * Same flow as startPreview, but config becomes the object returned by options.copy().
     * previewView must be a TXCloudVideoView or the cast throws.
     */
    public final void startPreviewWithConfig(CameraManager.CameraConfig options) {
        synchronized (CameraPreviewView.this) {
            configured = true;
            config = options.copy();
            cameraParams = config.cameraInfo;
            videoView = (TXCloudVideoView) config.previewView;
            config.context = appContext;
            if (isSurfaceBind()) {
                requestId++;
                final int request = requestId;
                queueEvent(new Runnable() {
                    public final void run() {
                        closeCamera();
                        synchronized (CameraPreviewView.this) {
                            if (request != requestId) {
                                return;
                            }
                        }

                        if (openState != OPEN_CAMERA_STATE_UNINIT) {
                            return;
                        }

                        startCamera();
                    }
                });
            } else {
                startPending = true;
            }

        }
    }

    /**
     * Runs on the GL thread and only while previewing; the encoder made at start, its EGL window
     * and surface are released first. Failures are printed, not rethrown, so the preview keeps
     * running.
     */
    public final void reinitEncoder() {
        postTask(new Runnable() {
            public final void run() {
                if (previewing) {
                    try {
                        if (encoder != null) {
                            encoder.signalEndOfStream();
                        }
                        if (encoderSurface != null) {
                            encoderSurface.release();
                        }
                        if (eglWindow != null) {
                            // The encoder's EGL window must be current to release its surface;
                            // makeCurrent afterwards returns GL to the view's surface before a new
                            // encoder and window are built.
                            eglWindow.makeCurrent();
                            eglWindow.release();
                            eglWindow = null;
                            makeCurrent();
                        }
                        initHardwareEncoder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (CameraPreviewView.this) {
            if (configured) {
                startPending = true;
            } else {
                startPending = false;
            }
        }

        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Teardown runs on the GL thread, where the GL objects and camera pipeline live.
        queueEvent(new Runnable() {
            public final void run() {
                closeCamera();
            }
        });
        super.surfaceDestroyed(holder);
    }

    /**
     * Requires both a positive max zoom and isZoomSupported; false when there is no camera.
     */
    public final boolean isZoomSupported() {
        if (this.camera != null) {
            Camera.Parameters parameters;
            if ((parameters = this.camera.getParameters()).getMaxZoom() > 0 && parameters.isZoomSupported()) {
                return true;
            }
        }

        return false;
    }

    public final int getMaxZoom() {
        if (this.camera != null) {
            return this.camera.getParameters().getMaxZoom();
        } else {
            return 0;
        }
    }

    /**
     * Returns false when there is no camera, zoom is unsupported, the value is outside
     * 0..getMaxZoom(), or setParameters throws. Example: with max 30, a zoom of 31 is logged and
     * false is returned.
     */
    public final boolean setZoom(int zoom) {
        boolean success = false;
        if (this.camera != null) {
            Camera.Parameters parameters;
            if ((parameters = this.camera.getParameters()).getMaxZoom() <= 0 || !parameters.isZoomSupported()) {
                TXLog.e(TAG, "camera not support zoom!");
                return success;
            }

            if (zoom >= 0 && zoom <= parameters.getMaxZoom()) {
                try {
                    parameters.setZoom(zoom);
                    this.camera.setParameters(parameters);
                    success = true;
                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                }
            } else {
                TXLog.e(TAG, (new StringBuilder("invalid zoom value : ")).append(zoom).append(", while max zoom is ").append(parameters.getMaxZoom()).toString());
            }
        }

        return success;
    }

    /**
     * Clamps value to -1..1 and scales it by the max compensation, cutting off the fraction.
     * Example: 0.5 with max 12 gives 6. With min -6, -1 gives -12, which fails the range test and
     * leaves compensation unchanged. Parameters are written back in every case.
     */
    public final void setExposureCompensation(float value) {
        if (this.camera != null) {
            if (value > 1.0F) {
                value = 1.0F;
            }

            if (value < -1.0F) {
                value = -1.0F;
            }

            Camera.Parameters parameters;
            int minCompensation = (parameters = this.camera.getParameters()).getMinExposureCompensation();
            int maxCompensation = parameters.getMaxExposureCompensation();
            if (minCompensation != 0 && maxCompensation != 0) {
                float compensation;
                if ((compensation = value * maxCompensation) <= (float) maxCompensation && compensation >= (float) minCompensation) {
                    TXLog.d(TAG, (new StringBuilder("camera setExposureCompensation: ")).append(compensation).toString());
                    parameters.setExposureCompensation((int) compensation);
                }
            } else {
                TXLog.e(TAG, "camera not support setExposureCompensation!");
            }

            try {
                this.camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Clearing configured stops surfaceCreated from re-arming a start. Bumping requestId makes any
     * start still in the queue give up.
     */
    public final void stopPreview() {
        synchronized (CameraPreviewView.this) {
            configured = false;
            ++requestId;
        }

        queueEvent(new Runnable() {
            public final void run() {
                closeCamera();
            }
        });
    }

    /**
     * Clamps into 0..9 on the caller thread, so startCamera and onDrawFrame see the new level at
     * once. The filter update is queued; 9 becomes a filter level of 9 × 0.78 = 7.02.
     */
    public final void setBeautyLevel(final int level) {
        if (level < 0) {
            this.config.beautyLevel = 0;
        } else if (level > 9) {
            this.config.beautyLevel = 9;
        } else {
            this.config.beautyLevel = level;
        }

        postTask(new Runnable() {
            public final void run() {
                if (previewing) {
                    if (beautyFilter != null && level != -1) {
                        beautyFilter.setBeautyLevel(config.beautyLevel * 0.78F);
                        beautyFilter.setBrightnessLevel(config.brightnessLevel);
                    }

                }
            }
        });
    }

    /**
     * Same clamping and queued update as setBeautyLevel. The beauty filter runs each frame while
     * either level is nonzero.
     */
    public final void setBrightnessLevel(final int level) {
        if (level < 0) {
            this.config.brightnessLevel = 0;
        } else if (level > 9) {
            this.config.brightnessLevel = 9;
        } else {
            this.config.brightnessLevel = level;
        }

        postTask(new Runnable() {
            public final void run() {
                if (previewing) {
                    if (beautyFilter != null && level != -1) {
                        beautyFilter.setBeautyLevel(config.beautyLevel * 0.78F);
                        beautyFilter.setBrightnessLevel(config.brightnessLevel);
                    }

                }
            }
        });
    }

    /**
     * The previewing check covers a task queued behind one that stopped the preview in the same
     * drain. Without a hardware encoder, nothing changes.
     */
    public final void setEncoderBitrate(final int bitrate) {
        postTask(new Runnable() {
            public final void run() {
                if (previewing) {
                    if (encoder != null) {
                        encoder.setBitrate(bitrate);
                    }

                }
            }
        });
    }

    /**
     * The range is stored in config and applied only when a hardware encoder exists at run time.
     */
    public final void setBitrateRange(final int minBitrate, final int maxBitrate) {
        postTask(new Runnable() {
            public final void run() {
                if (previewing) {
                    if (encoder != null) {
                        config.maxBitrate = maxBitrate;
                        config.minBitrate = minBitrate;
                        encoder.applyBitrateRange(config);
                    }

                }
            }
        });
    }

    /**
     * The flag changes at once so a rebuild picks it up; the filter toggle is queued. When called
     * from onDrawFrame it runs in the next frame's drain.
     */
    private void setSharpenEnabled(final boolean enabled) {
        this.usmEnabled = enabled;
        postTask(new Runnable() {
            public final void run() {
                if (beautyFilter != null) {
                    beautyFilter.enableUSM(enabled);
                }

            }
        });
    }

    /**
     * Read only by startCamera and by the layout in onSurfaceChanged, so it applies at the next
     * start or surface change.
     */
    public final void setRenderRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Flips both the camera facing and the mirror flag, then does a full release and reopen. If
     * that fails, resources are released and previewing stays false, with openState back at UNINIT
     * so a later start may open the camera again.
     */
    public final void switchCamera() {
        postTask(new Runnable() {
            public final void run() {
                if (previewing) {
                    try {
                        cameraParams.frontCamera = !cameraParams.frontCamera;
                        config.frontCamera = !config.frontCamera;
                        // The flags are flipped before the reopen so startCamera opens the other
                        // camera. previewing is cleared because startCamera throws when it is set.
                        TXRtmpApi.switchCamera(cameraParams.frontCamera);
                        previewing = false;
                        openState = OPEN_CAMERA_STATE_UNINIT;
                        releaseResources();
                        cameraHelper.reset();
                        startCamera();
                    } catch (Exception e) {
                        e.printStackTrace();
                        releaseResources();
                        previewing = false;
                    }
                }

            }
        });
    }

    public final boolean setTorch(boolean enable) {
        synchronized (this.taskQueue) {
            // Locks on the task queue only for a consistent read of previewing with queued work.
            // Returns false when not previewing.
            return !this.previewing ? false : this.cameraHelper.setTorch(this, enable);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // Clears to transparent black.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        // The pipeline draws only 2D quads.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        // The new size is queued so it applies on the GL thread in order with other tasks. Layout
        // happens only if previewing; otherwise startCamera lays out later from surfaceWidth.
        this.postTask(new Runnable() {
            public final void run() {
                CameraPreviewView.this.surfaceHeight = height;
                CameraPreviewView.this.surfaceWidth = width;
                if (previewing) {
                    renderFilter.onOutputSizeChanged(width, height);
                    // At 90 or 270 the preview's width and height are passed swapped: a 1280x720
                    // preview is laid out as 720x1280.
                    if (rotation != 0 && rotation != 180) {
                        renderFilter.updateLayout(previewHeight, previewWidth, surfaceWidth, surfaceHeight, texBuffer, true);
                    } else {
                        renderFilter.updateLayout(previewWidth, previewHeight, surfaceWidth, surfaceHeight, texBuffer, false);
                    }

                }
            }
        });
        synchronized (CameraPreviewView.this) {
            // A start deferred by startPreview or surfaceCreated is queued here. It is fatal if
            // the surface still cannot take it.
            if (startPending) {
                if (!isSurfaceBind()) {
                    throw new RuntimeException("Fatal Error While Start Publishing!");
                }
                startPending = false;

                requestId = requestId + 1;
                final int request = requestId;
                queueEvent(new Runnable() {
                    public final void run() {
                        closeCamera();
                        synchronized (CameraPreviewView.this) {
                            if (request != requestId) {
                                return;
                            }
                        }

                        if (openState != OPEN_CAMERA_STATE_UNINIT) {
                            return;
                        }

                        startCamera();
                    }
                });
            }

        }

        // The size fields here are those already set by drained tasks. onDrawFrame sets its own
        // viewport on every paced frame.
        GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
    }

    /**
     * Short sleep so the continuous render loop does not spin while idle or waiting for a frame
     * slot.
     */
    private static void sleepBriefly() {
        try {
            Thread.sleep(5L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!this.previewing) {
            sleepBriefly();
        } else {
            // Runs every queued task before drawing, so setter changes apply to this frame. A task
            // posted during the drain is also run before the loop ends.
            while (runPendingTask(this.taskQueue)) {
            }

            if (!this.firstFrameShown) {
                sleepBriefly();
            } else {
                long now;
                // hold this frame until its slot at the configured frame rate
                if ((now = System.currentTimeMillis()) - this.statsStartTime < this.frameCount * 1000L / (long) this.frameRate) {
                    sleepBriefly();
                } else {
                    // Example at 20 fps: frame 10's slot is 10 × 1000 / 20 = 500 ms after
                    // statsStartTime, so a call at 480 ms sleeps and returns. With statsStartTime
                    // at 0, the first frame always passes and opens the window.
                    if (this.statsStartTime == 0L) {
                        this.statsStartTime = now;
                    }

                    ++this.frameCount;
                    if (now - this.statsStartTime > 5000L) {
                        // every five seconds, turn effects down one step if the real frame rate falls behind
                        if (this.autoAdjust) {
                            long checkTime = System.currentTimeMillis();
                            // Measured rate against the threshold. Example at 20 fps: 70 frames in
                            // 5200 ms is 13 fps, below 15 (0.75 × 20), so one effect is stepped
                            // down this window.
                            if ((int) (1000L * this.frameCount / (checkTime - this.statsStartTime)) < (int) (this.overloadRatio * this.frameRate)) {
                                boolean adjusted = false;
                                // When the shorter output side is under 400, USM is turned off
                                // first; if it is already off and degraded is set, a rebuild
                                // without degraded is queued and USM is turned back on. Otherwise
                                // the general order applies: USM, then beauty, then brightness,
                                // then a one-time log.
                                if ((this.config.width < this.config.height ? this.config.width : this.config.height) < 400) {
                                    if (this.usmEnabled) {
                                        TXLog.w(TAG, "GPU overload! Auto adjusting.");
                                        this.setSharpenEnabled(false);
                                        adjusted = true;
                                    } else if (this.degraded) {
                                        TXLog.w(TAG, "GPU overload! Auto adjusting.");
                                        this.postTask(new OverloadRecoveryTask(this));
                                        this.setSharpenEnabled(true);
                                        adjusted = true;
                                    }
                                }

                                if (!adjusted) {
                                    if (this.usmEnabled) {
                                        TXLog.w(TAG, "GPU overload! Auto adjusting.");
                                        this.setSharpenEnabled(false);
                                    } else if (this.config.beautyLevel != 0) {
                                        TXLog.w(TAG, "GPU overload! Closing face beauty.");
                                        this.config.beautyLevel = 0;
                                    } else if (this.config.brightnessLevel != 0) {
                                        TXLog.w(TAG, "GPU overload! Closing all functions.");
                                        this.config.brightnessLevel = 0;
                                    } else if (!overloadReported) {
                                        overloadReported = true;
                                        TXLog.e(TAG, (new StringBuilder("CPU/GPU overload with none beauty function. Phone Details:")).append(Build.MANUFACTURER).append("|").append(Build.MODEL).append("|API ").append(Build.VERSION.SDK_INT).toString());
                                    }
                                }
                            }
                        }

                        // The window restarts after every five-second check, whether or not
                        // autoAdjust acted.
                        this.frameCount = 0L;
                        this.statsStartTime = 0L;
                    }

                    if (this.surfaceTexture != null) {
                        // Latches the newest camera frame into textureId and refreshes the matrix
                        // the transform filter needs.
                        this.surfaceTexture.updateTexImage();
                        this.surfaceTexture.getTransformMatrix(this.texMatrix);
                        this.transformFilter.setTexMatrix(this.texMatrix);
                    }

                    // With hardware encoding, the chain and the encoder input are drawn on the
                    // encoder's EGL surface. The swap below submits the frame to the encoder, and
                    // GL then returns to the view's surface for the screen pass.
                    if (this.hwEncode && this.eglWindow != null) {
                        this.eglWindow.makeCurrent();
                    }

                    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    // The chain renders at preview size. Beauty is skipped while both of its
                    // levels are 0, which is how overload handling switches it off.
                    GLES20.glViewport(0, 0, this.previewWidth, this.previewHeight);
                    int inputTexture = this.textureId;
                    this.transformFilter.setTexMatrix(this.texMatrix);
                    int texture = this.transformFilter.onDrawToTexture(inputTexture);
                    if (this.config.beautyLevel != 0 || this.config.brightnessLevel != 0) {
                        texture = this.beautyFilter.onDrawToTexture(texture);
                    }

                    if (this.watermarkFilter != null) {
                        texture = this.watermarkFilter.onDrawToTexture(texture);
                    }

                    if (this.stickerFilter != null) {
                        texture = this.stickerFilter.onDrawToTexture(texture);
                    }

                    if (this.customProcessListener != null) {
                        // The listener receives the chain's texture at preview size; its returned
                        // texture replaces it for the encoder and the screen.
                        texture = this.customProcessListener.onTextureCustomProcess(texture, this.previewWidth, this.previewHeight);
                    }

                    this.processedTexture = texture;
                    // The encoder input is drawn at the configured output size, and the screen
                    // draw then uses the surface size.
                    GLES20.glViewport(0, 0, this.config.width, this.config.height);
                    this.encodeFilter.onDrawFrame(this.processedTexture);
                    if (this.hwEncode && this.eglWindow != null) {
                        this.eglWindow.swapBuffers();
                    }

                    if (this.hwEncode && this.eglWindow != null) {
                        makeCurrent();
                    }

                    GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
                    this.renderFilter.onDrawFrame(this.processedTexture);
                    // Kept so afterSwapBuffer can report this swap's result to the base view.
                    this.swapResult = this.swapBuffer();
                }
            }
        }
    }

    public final void setCustomProcessListener(TXLivePusher.VideoCustomProcessListener listener) {
        this.customProcessListener = listener;
    }

    public final void setFrameRate(final int fps) {
        // Clamped to 1..30: 0 becomes 1 and 60 becomes 30. The pacing window restarts so the new
        // rate is measured from zero.
        this.postTask(new Runnable() {
            public final void run() {
                if (previewing) {
                    frameRate = fps;
                    if (frameRate <= 0) {
                        frameRate = 1;
                    } else if (frameRate > 30) {
                        frameRate = 30;
                    }

                    statsStartTime = 0L;
                    frameCount = 0L;
                }
            }
        });
    }

    @Override
    protected final int afterSwapBuffer() {
        return this.swapResult;
    }

    /**
     * Tears down in dependency order: the camera texture, encoder end of stream, filters and
     * encoder surface, then the encoder EGL window, screen renderer and SurfaceTexture, and
     * finally the custom listener is told. Each step null-checks and clears its field, so a repeat
     * call only resets swapResult and notifies the listener again.
     */
    final void releaseResources() {
        try {
            this.swapResult = EGL10.EGL_SUCCESS;
            int[] textures;
            if (this.textureId != -1) {
                (textures = new int[1])[0] = this.textureId;
                GLES20.glDeleteTextures(1, textures, 0);
                this.textureId = -1;
            }

            if (this.encoder != null) {
                this.encoder.signalEndOfStream();
                this.encoder = null;
            }

            if (this.encodeFilter != null) {
                this.encodeFilter.release();
                this.encodeFilter = null;
            }

            if (this.transformFilter != null) {
                this.transformFilter.destroy();
                this.transformFilter = null;
            }

            if (this.beautyFilter != null) {
                this.beautyFilter.destroy();
                this.beautyFilter = null;
            }

            if (this.watermarkFilter != null) {
                this.watermarkFilter.destroy();
                this.watermarkFilter = null;
            }

            if (this.stickerFilter != null) {
                this.stickerFilter.destroy();
                this.stickerFilter = null;
            }

            if (this.encoderSurface != null) {
                this.encoderSurface.release();
                this.encoderSurface = null;
            }

            // Released with its own surface current; GL moves back to the view's surface only if
            // the base view has one.
            if (this.eglWindow != null) {
                this.eglWindow.makeCurrent();
                this.eglWindow.release();
                this.eglWindow = null;
                if (this.mHasDefaultSurface) {
                    this.makeCurrent();
                }
            }

            if (this.renderFilter != null) {
                this.renderFilter.destroy();
                this.renderFilter = null;
            }

            if (this.surfaceTexture != null) {
                // The listener is detached first so no first-frame task is posted for a released
                // texture. firstFrameShown resets so the next start waits for a fresh frame.
                this.surfaceTexture.setOnFrameAvailableListener(null);
                this.surfaceTexture.release();
                this.surfaceTexture = null;
                this.firstFrameShown = false;
            }

            if (this.customProcessListener != null) {
                this.customProcessListener.onTextureDestoryed();
            }

        } catch (Exception e) {
            // On any failure the remaining references are dropped without further release calls,
            // and the failure is reported with device and encoder settings.
            this.encoder = null;
            this.eglWindow = null;
            this.encodeFilter = null;
            this.transformFilter = null;
            this.beautyFilter = null;
            this.watermarkFilter = null;
            this.encoderSurface = null;
            this.renderFilter = null;
            this.surfaceTexture = null;
            this.firstFrameShown = false;
            this.textureId = -1;
            if (this.mHasDefaultSurface) {
                this.makeCurrent();
            }

            TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Destroy Fail",
                    (new StringBuilder(" Device:")).append(Build.MANUFACTURER).append("|").append(Build.MODEL).append(" bHWEncode:").append(this.hwEncode).append(" Width:").append(this.config.width).append(" Height:").append(this.config.height).append(" videoBitRate:").append(this.config.videoBitrate).append("kbps videoMinBitRate:").append(this.config.minBitrate).append("kbps videoMaxBitRate:").append(this.config.maxBitrate).append("kbps FPS:").append(this.config.fps).append(" GOP:").append(this.config.gop).toString());
            e.printStackTrace();
        }


    }

    /**
     * Needs API 18 or higher and throws below it. The encoder must hand back its input Surface
     * before the EGL window can wrap it. Returns false when no Surface comes back and throws on an
     * EGL error; fields already set stay for releaseResources to clear.
     */
    final boolean initHardwareEncoder() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new RuntimeException((new StringBuilder("API levl is too low (HWEncode need 18, Current ")).append(Build.VERSION.SDK_INT).append(")").toString());
        } else {
            this.encoder = new SurfaceH264Encoder();
            this.eglWindow = new TXGLSurfaceView.EglHelper(new WeakReference<TXGLSurfaceView>(this));
            this.eglWindow.init(getEGLHelper());
            this.encoderSurface = this.encoder.startEncoderWithListener(this.config, this.recordListener);
            if (this.encoderSurface == null) {
                return false;
            } else {
                TXLog.w(TAG, (new StringBuilder("record:init video hw encoder listener:")).append(this.recordListener).toString());
                this.eglWindow.createSurface(this.encoderSurface);
                int eglError;
                if ((eglError = this.eglWindow.egl.eglGetError()) != EGL10.EGL_SUCCESS) {
                    throw new RuntimeException((new StringBuilder(": EGL error: 0x")).append(Integer.toHexString(eglError)).toString());
                } else {
                    return true;
                }
            }
        }
    }

    public final void setHorizontalFlip(final boolean mirror) {
        // Runs on the GL thread. encodeFilter is used without a null check, relying on previewing
        // meaning startCamera built it.
        postTask(new Runnable() {
            public final void run() {
                if (previewing && config != null) {
                    config.mirror = mirror;
                    CameraEncoderInput.CameraInputMessage message;
                    (message = new CameraEncoderInput.CameraInputMessage()).code = 0;
                    encodeFilter.handleMessage(message);
                }

            }
        });
    }

    /**
     * Polls under the queue lock but runs the task outside it, so a task may call postTask and
     * other threads can post meanwhile. Returns false once the queue is empty.
     */
    private static boolean runPendingTask(Queue<Runnable> queue) {
        Runnable task;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return false;
            }

            task = queue.poll();
        }

        if (task == null) {
            return false;
        } else {
            task.run();
            return true;
        }
    }

    /**
     * Tasks run only from onDrawFrame while previewing.
     */
    protected final void postTask(Runnable task) {
        synchronized (this.taskQueue) {
            this.taskQueue.add(task);
        }

    }

    /**
     * Coordinates are read at once because the MotionEvent is not kept. Every event is queued, but
     * only ACTION_DOWN focuses, and only while previewing with touch focus on. Returning false
     * means no further events of the gesture arrive.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        postTask(new Runnable() {
            public final void run() {
                if (previewing && cameraParams.touchFocus && action == MotionEvent.ACTION_DOWN) {
                    focusAt(x, y, CameraPreviewView.this, true);
                }
            }
        });
        return false;
    }

    /**
     * Registered by focusAt through camera.autoFocus; a failed focus is only logged.
     */
    public void onAutoFocus(boolean success, Camera camera) {
        if (!success) {
            Log.e(TAG, "Camera Focus Failed");
        }

    }

    // maps a view rect into the camera's -1000..1000 focus coordinate space
    private Rect mapToFocusRect(int width, int height, Rect rect) {
        if (this.surfaceHeight != 0 && this.surfaceWidth != 0) {
            float scaleX = (float) width / (float) this.surfaceWidth;
            float scaleY = (float) height / (float) this.surfaceHeight;
            // Picks the larger of the two scales so the scaled surface covers the view. Example: a
            // 1080x1920 view over a 1080x1920 surface gives scale 1.
            float scale = scaleX * (float) this.surfaceHeight > (float) height ? scaleX : scaleY;
            float scaledWidth = scale * (float) this.surfaceWidth;
            float scaledHeight = scale * (float) this.surfaceHeight;
            this.focusMatrix.reset();
            // The matrix maps camera units to view pixels: mirror for the front camera, rotate by
            // sensor orientation, scale 2000 units onto the scaled size, and shift to its centre.
            // Inverting it maps the view's centre to (0,0).
            if (this.cameraParams.frontCamera) {
                this.focusMatrix.setScale(-1.0F, 1.0F);
            } else {
                this.focusMatrix.setScale(1.0F, 1.0F);
            }

            this.focusMatrix.postRotate((float) this.cameraParams.orientation);
            this.focusMatrix.postScale(scaledWidth / 2000.0F, scaledHeight / 2000.0F);
            this.focusMatrix.postTranslate(scaledWidth / 2.0F, scaledHeight / 2.0F);
            this.focusMatrix.invert(this.focusMatrix);
            // The rect is shifted by half the cropped margin. Its height is taken from its width,
            // which fits the square rects calcFocusArea makes.
            float left = (scaledWidth - (float) width) / 2.0F + (float) rect.left;
            float top = (scaledHeight - (float) height) / 2.0F + (float) rect.top;
            RectF mapped = new RectF(left, top, left + (float) (rect.right - rect.left), top + (float) (rect.right - rect.left));
            this.focusMatrix.mapRect(mapped);
            return new Rect(Math.round(mapped.left), Math.round(mapped.top), Math.round(mapped.right), Math.round(mapped.bottom));
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    /**
     * Square of focusSize × ratio pixels centred on the touch, moved to stay inside the view.
     * Example at density 3: size 210, or 315 at ratio 1.5; a touch at x=100 gives left 100 − 157 =
     * −57, clamped to 0.
     */
    private Rect calcFocusArea(int x, int y, int width, int height, float ratio) {
        if (this.focusSize == 0) {
            this.focusSize = (int) (70.0F * this.getResources().getDisplayMetrics().density + 0.5F);
        }

        int size = Float.valueOf((float) this.focusSize * ratio).intValue();
        int left = clamp(x - size / 2, width - size);
        int top = clamp(y - size / 2, height - size);
        return new Rect(left, top, left + size, top + size);
    }

    /**
     * The upper bound is checked first, so when max is below 0, max wins over 0.
     */
    private static int clamp(int value, int max) {
        if (value > max) {
            return max;
        } else {
            return value < 0 ? 0 : value;
        }
    }

    /**
     * The bitmap is kept for every later start. The GL filter is rebuilt on the GL thread at
     * preview size, and null just removes the watermark.
     */
    public final void setWatermark(final Bitmap bitmap) {
        this.watermarkBitmap = bitmap;
        postTask(new Runnable() {
            public final void run() {
                if (watermarkFilter != null) {
                    watermarkFilter.destroy();
                    watermarkFilter = null;
                }

                if (bitmap == null) {
                    return;
                }

                watermarkFilter = new WatermarkFilter(bitmap, appContext);
                if (watermarkFilter != null && watermarkFilter.init()) {
                    watermarkFilter.setHasFrameBuffer(true);
                    watermarkFilter.onOutputSizeChanged(previewWidth, previewHeight);
                }

            }
        });
    }

    /**
     * A null path is ignored. The path is kept in config so startCamera rebuilds the sticker. The
     * replacement is null when the image cannot be read, which drops the sticker from the chain.
     */
    public final void setStickerPath(final String path) {
        if (path != null) {
            this.config.filterPath = path;
            postTask(new Runnable() {
                public final void run() {
                    if (stickerFilter != null) {
                        stickerFilter.destroy();
                    }
                    stickerFilter = createStickerFilter(path);
                }
            });
        }
    }

    /**
     * The sticker is the image at the path over the whole frame, in its own framebuffer at preview
     * size; null when the image cannot be read.
     */
    private WatermarkFilter createStickerFilter(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        WatermarkFilter filter = bitmap != null ? new WatermarkFilter(bitmap, appContext) : null;
        if (filter == null || !filter.init()) {
            return null;
        }
        filter.setHasFrameBuffer(true);
        filter.onOutputSizeChanged(previewWidth, previewHeight);
        return filter;
    }

    /**
     * Also kept for restarts. With no filter yet, the value is applied at the next start.
     */
    public final void setWatermarkAlpha(final float alpha) {
        this.watermarkAlpha = alpha;
        postTask(new Runnable() {
            public final void run() {
                if (watermarkFilter != null) {
                    watermarkFilter.setAlpha(alpha);
                }

            }
        });
    }

    /**
     * Assigned on the GL thread so initHardwareEncoder, on the same thread, reads the latest
     * listener; a live encoder is switched too.
     */
    public final void setRecordListener(final TXRtmpApi.EncoderCallback listener) {
        postTask(new Runnable() {
            public final void run() {
                recordListener = listener;
                TXLog.w(TAG, (new StringBuilder("record: set recordlistener :")).append(recordListener).append(" encoder:").append(encoder).toString());
                if (encoder != null) {
                    encoder.setListener(listener);
                }

            }
        });
    }

    /**
     * Queues one extra draw of the encode input with the base view's mTextureId.
     */
    public final void updateTextureFilter() {
        postTask(new Runnable() {
            public final void run() {
                if (encodeFilter != null) {
                    encodeFilter.onDrawFrame(mTextureId);
                }

            }
        });
    }

    /**
     * Acts only while previewing. A start that failed partway has already released through
     * startCamera's catch. openState returns to UNINIT so a later queued start may proceed.
     */
    private void closeCamera() {
        if (previewing) {
            previewing = false;
            camera = null;
            cameraHelper.reset();
            releaseResources();
            firstFrameShown = false;
            openState = OPEN_CAMERA_STATE_UNINIT;
        }
    }

    /**
     * Runs on the GL thread. It acquires and opens the camera, sets texture coordinates, builds
     * the encoder and filter chain in order, attaches the SurfaceTexture and starts preview. Any
     * failure lands in the catch, which releases everything, reports 1103 (hardware) or 1105
     * (software) and hides the view.
     */
    void startCamera() {
        try {
            if (!cameraHelper.acquire(this, config)) {
                throw new RuntimeException("Camera is using while trying open");
            }

            if (cameraHelper.open(this)) {
                // Inverts the rotation into 0..359. Rotation 90 gives 630 % 360 = 270, and 270
                // gives 90. The mirror argument is config.frontCamera, inverted when the open
                // camera faces front.
                switch ((720 - rotation) % 360) {
                    case 90:
                        texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_90, config.cameraInfo.frontCamera ? !config.frontCamera : config.frontCamera, true)).position(0);
                        break;
                    case 180:
                        texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_180, config.cameraInfo.frontCamera ? !config.frontCamera : config.frontCamera, true)).position(0);
                        break;
                    case 270:
                        texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_270, config.cameraInfo.frontCamera ? !config.frontCamera : config.frontCamera, true)).position(0);
                        break;
                    default:
                        texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, config.cameraInfo.frontCamera ? !config.frontCamera : config.frontCamera, true)).position(0);
                        break;
                }

                camera = cameraHelper.getCamera(this);
                previewWidth = config.cameraInfo.previewWidth;
                previewHeight = config.cameraInfo.previewHeight;
                boolean ready = false;
                if (textureId == -1) {
                    textureId = TextureIds.create();
                }

                hwEncode = config.hwEncode;
                frameRate = config.fps;
                statsStartTime = 0L;
                frameCount = 0L;
                // A hardware encoder is made only when both hwEncode and config.encoderEnabled are
                // set; otherwise the encode input reads pixels back for software encoding.
                if (hwEncode && config.encoderEnabled && !initHardwareEncoder()) {
                    throw new Exception("initHardwareEncoder failed");
                }

                encodeFilter = new CameraEncoderInput();
                CameraEncoderInput.CameraInputConfig inputConfig;
                (inputConfig = new CameraEncoderInput.CameraInputConfig()).frameInfo = config;
                boolean initialized;
                if (!encodeFilter.init(inputConfig)) {
                    initialized = false;
                } else {
                    // Software encode: the pixels read back go to the engine as RGBA.
                    encodeFilter.handleEvent(PreviewRenderer.SEND_RGBA);
                    if (transformFilter == null) {
                        transformFilter = new MainFilter();
                        ready = transformFilter.init();
                        // Output is swapped for a sensor turned 90 or 270, so the clip keeps the
                        // upright aspect. Example: 1280x720 at 90 gives 720 / 1280 = 0.5625.
                        int outputWidth = config.cameraInfo.orientation != 90 && config.cameraInfo.orientation != 270 ? previewWidth : previewHeight;
                        int outputHeight = config.cameraInfo.orientation != 90 && config.cameraInfo.orientation != 270 ? previewHeight : previewWidth;
                        transformFilter.onOutputSizeChanged(previewWidth, previewHeight);
                        transformFilter.scaleClipAndRotate(config.cameraInfo.clipX, config.cameraInfo.clipY, config.cameraInfo.orientation, null, (float) outputWidth / outputHeight, false, false);
                    }

                    // Each stage is built only if every earlier init succeeded. A false ready
                    // skips the rest and ends in releaseResources below.
                    if (ready && beautyFilter == null) {
                        beautyFilter = new BeautyFilter();
                        ready = beautyFilter.init(previewWidth, previewHeight);
                        beautyFilter.swithFaceBeautyMode(beautyMode);
                        beautyFilter.setBeautyLevel(config.beautyLevel * 0.78F);
                        beautyFilter.setBrightnessLevel(config.brightnessLevel);
                        beautyFilter.enableUSM(usmEnabled);
                        // Sharpening is weaker, 0.2, above 400 pixels of preview width, and 0.3 at
                        // or below it.
                        if (previewWidth > 400) {
                            beautyFilter.setUSMRatio(0.2F);
                        } else {
                            beautyFilter.setUSMRatio(0.3F);
                        }
                    }

                    if (ready && !TextUtils.isEmpty(config.filterPath) && stickerFilter == null) {
                        stickerFilter = createStickerFilter(config.filterPath);
                    }

                    // Both are queued, so they run in the first drain after previewing becomes
                    // true. The filter is rebuilt first and then given its alpha.
                    setWatermark(watermarkBitmap);
                    setWatermarkAlpha(watermarkAlpha);
                    if (hwEncode) {
                        // Returns GL to the view's surface before the SurfaceTexture and screen
                        // renderer are created.
                        makeCurrent();
                    }

                    if (ready && surfaceTexture == null) {
                        surfaceTexture = new SurfaceTexture(textureId);
                        surfaceTexture.setOnFrameAvailableListener(frameListener);
                    }

                    if (ready && renderFilter == null) {
                        renderFilter = new ScreenRenderer();
                        ready = renderFilter.init();
                        if (surfaceWidth != 0) {
                            renderFilter.onOutputSizeChanged(surfaceWidth, surfaceHeight);
                            if (rotation != 0 && rotation != 180) {
                                renderFilter.updateLayout(previewHeight, previewWidth, surfaceWidth, surfaceHeight, texBuffer, true);
                            } else {
                                renderFilter.updateLayout(previewWidth, previewHeight, surfaceWidth, surfaceHeight, texBuffer, false);
                            }
                        }
                    }

                    // A pending GL error from any setup step also fails the start.
                    if (ready && GLES20.glGetError() == GLES20.GL_NO_ERROR) {
                        initialized = true;
                    } else {
                        releaseResources();
                        initialized = false;
                    }
                }

                if (!initialized) {
                    throw new Exception("initBeforePreview failed");
                }

                // Callers clear previewing before a restart; a start with it still set is treated
                // as an error.
                if (previewing) {
                    throw new RuntimeException("Exception：try start camera while camera is already using");
                }

                if (surfaceTexture != null) {
                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();
                    previewing = true;
                    openState = OPEN_CAMERA_STATE_START;
                    Bundle successBundle;
                    (successBundle = new Bundle()).putString("EVT_DESCRIPTION", "step1:打开摄像头成功");
                    TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1003, successBundle);
                    TXRtmpApi.setVideoCaptureState(true);
                    handler.post(new Runnable() {
                        public final void run() {
                            // The view is shown from the main thread once capture works.
                            if (getVisibility() != View.VISIBLE) {
                                setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // When metering areas are supported, an initial focus at the view centre is
                    // queued, without the on-screen indicator.
                    if (config.cameraInfo.meteringAreaSupported) {
                        postTask(new Runnable() {
                            public final void run() {
                                if (previewing && cameraParams.touchFocus) {
                                    focusAt(getWidth() / 2, getHeight() / 2, CameraPreviewView.this, false);
                                }
                            }
                        });
                    }

                    Log.d(TAG, "openCamera done");
                    return;
                }

                // Reached only without a SurfaceTexture; the throw sends it through the common
                // failure path.
                throw new NullPointerException();
            }

            // open returned false: a camera-open failure event is sent, then the throw also runs
            // the common cleanup and init-failure report.
            Bundle failBundle;
            (failBundle = new Bundle()).putString("EVT_DESCRIPTION",
                    (new StringBuilder("step1:")).append("打开摄像头失败，请确认摄像头权限是否打开").toString());
            TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, -1301, failBundle);
            TXRtmpApi.setVideoCaptureState(false);
            throw new RuntimeException("打开摄像头失败，请确认摄像头权限是否打开");
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
            cameraHelper.reset();
            releaseResources();
            Bundle errorBundle;
            (errorBundle = new Bundle()).putString("EVT_DESCRIPTION",
                    (new StringBuilder("BeautySurfaceView")).append(hwEncode ? "视频硬编码器" : "视频软编码器").append("初始化失败").toString());
            TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail",
                    (new StringBuilder(" Device:")).append(Build.MANUFACTURER).append("|").append(Build.MODEL).append(" bHWEncode:").append(hwEncode).append(" Width:").append(config.width).append(" Height:").append(config.height).append(" videoBitRate:").append(config.videoBitrate).append("kbps videoMinBitRate:").append(config.minBitrate).append("kbps videoMaxBitRate:").append(config.maxBitrate).append("kbps FPS:").append(config.fps).append(" GOP:").append(config.gop).toString());
            if (hwEncode) {
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1103, errorBundle);
            } else {
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1105, errorBundle);
            }

            handler.post(new Runnable() {
                public final void run() {
                    setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Cancels any pending autofocus and reads the parameters, returning quietly if the camera
     * throws. The focus square is 1× and the metering square 1.5×. The indicator is posted to the
     * main thread as left, top and side, and each area gets full weight 1000 in camera units.
     * onAutoFocus receives the result.
     */
    private void focusAt(int x, int y, View view, boolean showIndicator) {
        Camera.Parameters parameters;
        try {
            camera.cancelAutoFocus();
            parameters = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        final Rect focusRect = calcFocusArea(x, y, view.getWidth(), view.getHeight(), 1.0F);
        Rect meteringRect = calcFocusArea(x, y, view.getWidth(), view.getHeight(), 1.5F);
        if (showIndicator && videoView != null) {
            handler.post(new Runnable() {
                public final void run() {
                    videoView.onTouchFocus(focusRect.left, focusRect.top, focusRect.right - focusRect.left);
                }
            });
        }

        if (cameraParams.focusAreaSupported) {
            ArrayList<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(mapToFocusRect(view.getWidth(), view.getHeight(), focusRect), 1000));
            parameters.setFocusAreas(focusAreas);
        }

        if (cameraParams.meteringAreaSupported) {
            ArrayList<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(mapToFocusRect(view.getWidth(), view.getHeight(), meteringRect), 1000));
            parameters.setMeteringAreas(meteringAreas);
        }

        try {
            camera.setParameters(parameters);
            camera.autoFocus(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
