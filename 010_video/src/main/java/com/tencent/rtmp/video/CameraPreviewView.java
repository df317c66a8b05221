/*
 * Shows the camera preview on a GL surface and sends each frame through a filter chain and a
 * beauty filter to an encoder input, with an optional hardware H.264 encoder surface. Starts and
 * stops go through runOnRenderThread. Each carries a taskVersion stamp, so a later start or stop
 * cancels an earlier queued start. Other settings go onto pendingTasks, which onDrawFrame drains
 * before each frame, and only while running. A start that arrives before the surface is ready is
 * replayed by onSurfaceChanged. openCamera builds the pipeline through initBeforePreview, and
 * releaseResources tears it down.
 */
package com.tencent.rtmp.video;

import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.ScreenRenderer;
import gl.render.image.filter.core.TextureIds;
import gl.render.image.filter.core.util.TextureCoords;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements AutoFocusCallback so that touch focus can pass this view to camera.autoFocus; the
 * result is only logged.
 */
public class CameraPreviewView extends BaseRenderView implements Camera.AutoFocusCallback {

    private static final String TAG = CameraPreviewView.class.getSimpleName();

    /**
     * Bumped under this view's lock by every start and stop. A queued start compares the value it
     * captured and quits if a later start or stop has bumped it since.
     */
    private int taskVersion = 0;

    /**
     * In RENDERMODE_WHEN_DIRTY the texture is updated before the pacing check and frames are
     * requested per camera frame; in continuous mode idle frames sleep in throttle.
     */
    int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    /**
     * 4x4 transform read from surfaceTexture and handed to filterChain before it draws.
     */
    private float[] texMatrix;

    /**
     * Set when a start arrives before the surface is ready; onSurfaceChanged clears it and opens
     * the camera.
     */
    private boolean pendingStart = false;

    /**
     * Copied from config.hwEncode at each init; it decides which EGL surface is current while
     * drawing and releasing.
     */
    private boolean hardwareEncode = true;

    /**
     * Target encode rate copied from config.fps; onDrawFrame divides by it, so it must be
     * positive.
     */
    private int fps = 1;

    /**
     * Window surface on the encoder's input Surface; it exists only with hardware encoding.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private Surface previewSurface;
    private SurfaceH264Encoder encoder;

    private MainFilter filterChain;
    private BeautyFilter beautyFilter;

    /**
     * Output of the beauty filter; the same texture is drawn to the encoder input and to the
     * screen.
     */
    private int frameTexture = 0;

    private final FloatBuffer vertexBuffer;
    /**
     * Texture coordinates that openCamera rewrites for rotation and flip, then passed to
     * displayFilter.updateLayout.
     */
    private final FloatBuffer texBuffer;

    private EglCore eglCore;

    Camera camera;
    CameraManager cameraManager = new CameraManager();
    /**
     * The same object as config.cameraInfo (see the constructor), so changes here also change
     * config.
     */
    private CameraManager.CameraInfo cameraParams;
    private CameraManager.CameraConfig config;

    private SurfaceTexture surfaceTexture;
    /**
     * -1 means no texture; created lazily in initBeforePreview and deleted in releaseResources.
     */
    int textureId = -1;

    CameraEncoderInput renderer;

    private Context context;

    Handler handler;

    /**
     * Tasks from other threads, run one at a time at the start of onDrawFrame; the queue also
     * serves as the lock for setTorch.
     */
    final Queue<Runnable> pendingTasks;

    /**
     * True only after openCamera has started the preview; most queued tasks return at once while
     * it is false.
     */
    boolean running = false;
    /**
     * Set by onSurfaceChanged and cleared when a stop hides the view; a start waits for it.
     */
    boolean surfaceReady = false;
    /**
     * Set once the first camera frame arrives; until then onDrawFrame draws nothing.
     */
    boolean previewStarted = false;
    boolean frameDropped = false;

    private SurfaceTexture.OnFrameAvailableListener frameListener = new FrameListener(this);

    private Matrix matrix = new Matrix();
    private TXCloudVideoView focusView;
    /**
     * Side of the focus square in pixels, computed lazily as 70 dp.
     */
    private int focusSize = 0;

    /**
     * Result of the last swapBuffers, reported through getEglError and reset on release.
     */
    private int eglError = EGL14.EGL_SUCCESS;

    /**
     * 1 once the camera is open and previewing, 0 otherwise; a queued start does nothing unless it
     * is 0.
     */
    int stateCode = 0;

    /**
     * frameCount and lastFrameTime pace the encoded frames to fps; both reset at each init.
     */
    private long frameCount = 0;
    private long lastFrameTime = 0;

    /**
     * Render rotation in degrees; 90 or 270 swaps the video width and height in the display layout
     * and chooses the texture rotation in openCamera.
     */
    private int rotation = 0;
    private int beautyLevel = 0;
    private int whiteLevel = 0;

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Visibility changes are posted here, since they must run on the main thread and not on
        // the render thread.
        handler = new Handler(this.context.getMainLooper());
        pendingTasks = new LinkedList<Runnable>();

        // Shifting left by 2 gives 4 bytes per float; direct buffers in native order are what GL
        // reads.
        vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length << 2)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // position(0) rewinds after put so GL reads from the first coordinate.
        vertexBuffer.put(TextureCoords.VERTICES).position(0);

        texBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE.length << 2)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Starts with NORMAL orientation; openCamera replaces these coordinates once rotation and
        // facing are known.
        texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, true)).position(0);

        config = new CameraManager.CameraConfig();
        cameraParams = new CameraManager.CameraInfo();
        // Links the two objects, so camera facing and focus settings written through cameraParams
        // are what the camera manager reads from config.
        config.cameraInfo = cameraParams;

        texMatrix = new float[16];
    }

    public final void startPreview(boolean hardwareEncode, boolean flipHorizontal, boolean mirror, Bitmap watermark, int watermark_x, int watermark_y, TXCloudVideoView videoView, int resolution, final boolean isFront, boolean touchFocus, int homeOrientation, int fps, int bitrate, int gop) {
        // Stops any running pipeline first, keeping queued tasks and visibility; the stop also
        // bumps taskVersion, which cancels a start still queued.
        stopCamera(false, true);

        // config, taskVersion and pendingStart are written under the same lock that
        // onSurfaceChanged and the queued start use.
        synchronized (this) {
            focusView = videoView;
            config.watermarkX = watermark_x;
            config.watermarkY = watermark_y;
            config.watermark = watermark;
            config.fps = fps;
            config.videoBitrate = bitrate;
            config.gop = gop;
            config.resolution = resolution;
            config.cameraInfo.touchFocus = touchFocus;
            config.cameraInfo.frontCamera = isFront;
            config.cameraInfo.homeOrientation = homeOrientation;
            config.context = this.context;
            // Beauty and brightness come from the last setter calls, so levels set before starting
            // still apply.
            config.beautyLevel = beautyLevel;
            config.brightnessLevel = whiteLevel;
            config.hwEncode = hardwareEncode;
            config.flipHorizontal = flipHorizontal;
            config.mirror = mirror;

            // Only when the surface has a size and the render side reports ready; otherwise
            // pendingStart hands the start to onSurfaceChanged.
            if (surfaceReady && isRenderReady()) {
                taskVersion = taskVersion + 1;
                final int version = taskVersion;
                runOnRenderThread(
                        new Runnable() {
                            @Override
                            public final void run() {
                                // The view's lock guards taskVersion, so a stop's bump is seen here.
                                synchronized (CameraPreviewView.this) {
                                    // A newer start or a stop has been issued since this task was
                                    // queued, so this one is stale.
                                    if (version != taskVersion) {
                                        return;
                                    }
                                }
                                // A nonzero state means the camera is already open.
                                if (stateCode != 0) {
                                    return;
                                }

                                applyRenderMode(CameraPreviewView.this.renderMode);
                                openCamera();
                                showAfterFrame();
                            }
                        }
                );
            } else {
                pendingStart = true;
            }
        }
        // In on-demand mode a redraw is requested now as well, whichever branch ran above.
        if (this.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            showAfterFrame();
        }
        // Posted so the view becomes visible on the main thread even when the start was deferred.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                }
            }
        });
    }

    public final boolean isZoomSupported() {
        // Without an open camera, zoom reports unsupported.
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxZoom() > 0 && params.isZoomSupported()) {
                return true;
            }
        }
        return false;
    }

    public final int getMaxZoom() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            return params.getMaxZoom();
        }
        return 0;
    }

    /**
     * Accepts only 0 to getMaxZoom(); out of range or unsupported logs an error, and a failing
     * setParameters is caught, all returning false.
     */
    public final boolean setZoom(int zoom) {
        boolean success = false;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxZoom() > 0 && params.isZoomSupported()) {
                if (zoom >= 0 && zoom <= params.getMaxZoom()) {
                    try {
                        params.setZoom(zoom);
                        camera.setParameters(params);
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    TXLog.e(TAG, "invalid zoom value : " + zoom + ", while max zoom is " + params.getMaxZoom());
                }
            } else {
                TXLog.e(TAG, "camera not support zoom!");
            }
        }
        return success;
    }

    public final void stop() {
        // A full stop clears queued tasks and hides the view, unlike the restart inside
        // startPreview.
        stopCamera(true, false);
    }

    private void stopCamera(boolean clearPending, boolean keepVisible) {
        synchronized (this) {
            // Bumped at once on the calling thread, so a start queued on the render thread but not
            // yet run will see the change and quit.
            taskVersion++;
        }
        runOnRenderThread(new StopCameraTask(this, clearPending, keepVisible));
    }

    public final void setBeautyLevel(int beautyLevel) {
        // Stored at once so a later start picks it up; the queued task applies both levels to the
        // live filter. A value of -1 is stored but not applied to the filter.
        this.beautyLevel = beautyLevel;
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (!running) {
                    return;
                }
                if (beautyFilter != null && beautyLevel != -1) {
                    beautyFilter.setBeautyLevel(CameraPreviewView.this.beautyLevel);
                    beautyFilter.setBrightnessLevel(whiteLevel);
                }
            }
        });
    }

    public final void setWhiteLevel(int whiteLevel) {
        // Same as setBeautyLevel, with -1 likewise stored but not applied.
        this.whiteLevel = whiteLevel;
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (!running) {
                    return;
                }
                if (beautyFilter != null && whiteLevel != -1) {
                    beautyFilter.setBeautyLevel(CameraPreviewView.this.beautyLevel);
                    beautyFilter.setBrightnessLevel(CameraPreviewView.this.whiteLevel);
                }
            }
        });
    }

    public final void setBitrate(int bitrate) {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (!running) {
                    return;
                }
                // encoder exists only with hardware encoding, so with software encoding the
                // bitrate is not changed here.
                if (encoder != null) {
                    encoder.setBitrate(bitrate);
                }
            }
        });
    }

    public final void setBitrateRange(int minBitrate, int maxBitrate) {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (!running) {
                    return;
                }
                // The range is stored in config only when a hardware encoder exists; otherwise the
                // values are dropped.
                if (encoder != null) {
                    config.maxBitrate = maxBitrate;
                    config.minBitrate = minBitrate;
                    encoder.applyBitrateRange(config);
                }
            }
        });
    }

    /**
     * Not applied to the running pipeline; it takes effect at the next openCamera or surface
     * change.
     */
    public final void setRenderRotation(int rot) {
        rotation = rot;
    }

    /**
     * Runs on the render thread. It flips the facing direction and the horizontal flip, tears the
     * whole pipeline down and reopens the camera. If anything fails, resources are released,
     * running stays false and the next start may open the camera again.
     */
    public final void switchCamera() {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (!running) {
                    return;
                }
                try {
                    // cameraParams is config.cameraInfo, so this switches the camera that
                    // openCamera will acquire.
                    cameraParams.frontCamera = !cameraParams.frontCamera;
                    config.beautyLevel = beautyLevel;
                    config.brightnessLevel = whiteLevel;
                    // Toggled together with the facing so the effective flip stays the same.
                    // openCamera inverts the flip for the front camera: front with flip f gives
                    // !f, and back with flip !f also gives !f.
                    config.flipHorizontal = !config.flipHorizontal;
                    TXRtmpApi.switchCamera(cameraParams.frontCamera);
                    // Cleared before reopening because openCamera throws if running is still true.
                    CameraPreviewView.this.running = false;
                    stateCode = 0;
                    releaseResources();
                    // The reset lets the following acquire in openCamera succeed.
                    cameraManager.reset();
                    openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    releaseResources();
                    CameraPreviewView.this.running = false;
                }
            }
        });
    }

    public final boolean setTorch(boolean enable) {
        // Locks the task queue so running is read under the same lock the task queue uses.
        synchronized (pendingTasks) {
            if (!running) {
                return false;
            }
            return cameraManager.setTorch(this, enable);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, final int width, final int height) {
        // Queued tasks drain only while running, so a size change made while stopped is applied
        // after the camera opens. By then running is true and the display layout is updated.
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                surfaceHeight = height;
                surfaceWidth = width;
                if (!running) {
                    return;
                }
                displayFilter.setOutputSize(width, height);
                // Any rotation other than 0 or 180 swaps video width and height for the layout.
                if (rotation != 0 && rotation != 180) {
                    displayFilter.updateLayout(videoHeight, videoWidth, surfaceWidth, surfaceHeight, texBuffer, true);
                } else {
                    displayFilter.updateLayout(videoWidth, videoHeight, surfaceWidth, surfaceHeight, texBuffer, false);
                }
            }
        });
        synchronized (this) {
            surfaceReady = true;
            // Replays a start that startPreview deferred because the surface was not ready.
            if (pendingStart) {
                if (isRenderReady()) {
                    pendingStart = false;
                    taskVersion = taskVersion + 1;
                    final int version = taskVersion;
                    runOnRenderThread(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    synchronized (CameraPreviewView.this) {
                                        if (version != taskVersion) {
                                            return;
                                        }
                                    }
                                    if (stateCode != 0) {
                                        return;
                                    }

                                    applyRenderMode(renderMode);
                                    openCamera();
                                    showAfterFrame();
                                }
                            }
                    );
                } else {
                    // Not ready yet: the view is made visible and pendingStart stays set, so a
                    // later onSurfaceChanged retries. The viewport below is skipped.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            setVisibility(VISIBLE);
                        }
                    });
                    return;
                }
            }
        }

        // Sets the viewport to the surface size in effect when this runs.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    // Opens the camera, builds the render pipeline and starts the preview, reporting the result as push events.
    private void openCamera() {
        try {
            if (cameraManager.acquire(this, config)) {
                if (cameraManager.open(this)) {
                    // Turns the render rotation into the opposite texture rotation: rotation 90
                    // gives (720-90)%360 = 270, 270 gives 90, and 0 gives 0. This holds for
                    // rotations from -360 to 720.
                    switch ((720 - rotation) % 360) {
                        case 90:
                            // For the front camera the configured flip is inverted, so a front
                            // preview with flip false is drawn flipped.
                            texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_90, config.cameraInfo.frontCamera ? !config.flipHorizontal : config.flipHorizontal, true)).position(0);
                            break;
                        case 180:
                            texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_180, config.cameraInfo.frontCamera ? !config.flipHorizontal : config.flipHorizontal, true)).position(0);
                            break;
                        case 270:
                            texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_270, config.cameraInfo.frontCamera ? !config.flipHorizontal : config.flipHorizontal, true)).position(0);
                            break;
                        default:
                            texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, config.cameraInfo.frontCamera ? !config.flipHorizontal : config.flipHorizontal, true)).position(0);
                            break;
                    }
                    camera = cameraManager.getCamera(this);
                    // The pipeline and the SurfaceTexture buffer are sized from config.width and
                    // config.height.
                    videoHeight = config.height;
                    videoWidth = config.width;

                    if (initBeforePreview()) {
                        // Starting while already running is treated as an error and goes to the
                        // catch below.
                        if (!running) {
                            if (surfaceTexture != null) {
                                camera.setPreviewTexture(surfaceTexture);
                                camera.startPreview();
                                running = true;
                                // State 1 makes later queued starts quit until a stop or camera
                                // switch resets it.
                                stateCode = 1;
                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "step1:打开摄像头成功");
                                // Event 1003 reports that the camera opened; capture state is set
                                // to true.
                                TXRtmpApi.onPushEvent(1003, bundle);
                                TXRtmpApi.setVideoCaptureState(true);
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (getVisibility() != VISIBLE) {
                                            setVisibility(VISIBLE);
                                        }
                                    }
                                });
                                Log.d(TAG, "openCamera done");
                                // In on-demand mode nothing draws until asked, so the first frame
                                // is requested here.
                                if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
                                    requestFrame();
                                }
                                return;
                            } else {
                                // Thrown so that a missing preview texture goes through the same
                                // cleanup and failure events as other errors.
                                throw new NullPointerException();
                            }
                        } else {
                            throw new RuntimeException("Exception：try start camera while camera is already using");
                        }
                    } else {
                        throw new Exception("initBeforePreview failed");
                    }
                } else {
                    // open failed: event -1301 is sent and capture state set to false, without the
                    // encoder failure events of the catch below.
                    Bundle bundle = new Bundle();
                    bundle.putString("EVT_DESCRIPTION", "step1:" + "打开摄像头失败，请确认摄像头权限是否打开");
                    TXRtmpApi.onPushEvent(-1301, bundle);
                    TXRtmpApi.setVideoCaptureState(false);
                    // The camera is let go and the view hidden, so that the next start can open it.
                    cameraManager.reset();
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            setVisibility(INVISIBLE);
                        }
                    });
                }
            } else {
                // acquire refused, which is reported like any other start failure.
                throw new RuntimeException("Camera is using while trying open");
            }
        } catch (Exception e) {
            // Every exception above lands here. The camera is dropped and the pipeline released,
            // then code 2005 is reported. Event 1103 or 1105 follows depending on the encoder
            // type, and the view is hidden.
            e.printStackTrace();
            camera = null;
            cameraManager.reset();
            releaseResources();
            Bundle bundle = new Bundle();
            bundle.putString("EVT_DESCRIPTION", "BeautySurfaceView" + (config.hwEncode ? "视频硬编码器" : "视频软编码器") + "初始化失败");
            TXRtmpApi.reportEvt40003(
                    2005,
                    "BeautySurfaceView Init Fail",
                    " Device:" + Build.MANUFACTURER + "|" + Build.MODEL
                            + " bHWEncode:" + config.hwEncode
                            + " Width:" + config.width + " Height:" + config.height
                            + " videoBitRate:" + config.videoBitrate + "kbps"
                            + " videoMinBitRate:" + config.minBitrate + "kbps"
                            + " videoMaxBitRate:" + config.maxBitrate + "kbps"
                            + " FPS:" + config.fps + " GOP:" + config.gop
            );
            if (config.hwEncode) {
                TXRtmpApi.onPushEvent(1103, bundle);
            } else {
                TXRtmpApi.onPushEvent(1105, bundle);
            }
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    setVisibility(INVISIBLE);
                }
            });
        }
    }

    // Creates the encoder surface, filters and preview texture; returns false if any step fails.
    private boolean initBeforePreview() {
        boolean success = false;
        // An existing texture is reused; only releaseResources deletes it.
        if (textureId == -1) {
            textureId = TextureIds.create();
        }
        hardwareEncode = config.hwEncode;
        fps = config.fps;
        // Pacing restarts from zero so the first frame after init passes at once.
        lastFrameTime = 0;
        frameCount = 0;

        if (hardwareEncode) {
            encoder = new SurfaceH264Encoder();
            // The current render context is handed to both EglCore and the encoder config, and
            // frameTexture from this context is later drawn on the encoder surface.
            config.eglContext = EGL14.eglGetCurrentContext();
            eglCore = new EglCore(config.eglContext, 1);
            previewSurface = encoder.startEncoder(config);
            // Returning false makes openCamera throw, and its catch does the releasing.
            if (previewSurface == null) {
                return false;
            }
            eglSurface = eglCore.createWindowSurface(previewSurface);
            // The encoder surface is current while the renderer and filters are created;
            // makeCurrent further down switches back to the view's surface.
            eglCore.makeCurrent(eglSurface);
            int error;
            if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
                // Checked right after making the encoder surface current; the exception is caught
                // in openCamera.
                throw new RuntimeException(": EGL error: 0x" + Integer.toHexString(error));
            }
        }

        renderer = new CameraEncoderInput();
        CameraEncoderInput.CameraInputConfig rendererConfig = new CameraEncoderInput.CameraInputConfig();
        rendererConfig.frameInfo = config;
        // A failed renderer init returns without releasing; openCamera's exception path releases.
        if (!renderer.init(rendererConfig)) {
            return false;
        }
        // Software encode: the pixels read back go to the engine as RGBA.
        renderer.handleEvent(PreviewRenderer.SEND_RGBA);

        // success stays false when filterChain already exists, so the later steps are skipped and the
        // method fails. A reinit therefore needs releaseResources to have nulled these fields
        // first.
        if (filterChain == null) {
            filterChain = new MainFilter();
            success = filterChain.init();
            filterChain.onOutputSizeChanged(config.width, config.height);
            // The aspect ratio follows the sensor orientation: a 1280x720 preview at orientation
            // 90 gives 720/1280 = 0.5625, and at 0 or 180 it gives 1280/720.
            filterChain.scaleClipAndRotate(1, 1, config.cameraInfo.orientation, null, config.cameraInfo.orientation % 180 == 0
                    ? (float) config.cameraInfo.previewWidth / config.cameraInfo.previewHeight : (float) config.cameraInfo.previewHeight / config.cameraInfo.previewWidth, false, false);
        }
        if (success) {
            if (beautyFilter == null) {
                beautyFilter = new BeautyFilter();
                // success takes the beauty init result, yet the levels are set even when init
                // failed.
                success = beautyFilter.init(config.width, config.height);
                beautyFilter.setBeautyLevel(config.beautyLevel);
                beautyFilter.setBrightnessLevel(config.brightnessLevel);
            }
        }

        // Restores the view's own surface so the SurfaceTexture and display filter belong to the
        // on-screen context.
        if (hardwareEncode) {
            makeCurrent();
        }

        if (success) {
            if (surfaceTexture == null) {
                surfaceTexture = new SurfaceTexture(textureId);
                // Width and height are passed swapped as height then width.
                surfaceTexture.setDefaultBufferSize(videoHeight, videoWidth);
                surfaceTexture.setOnFrameAvailableListener(frameListener);
            }
        }

        if (success) {
            if (displayFilter == null) {
                displayFilter = new ScreenRenderer();
                success = displayFilter.init();
                // A zero width means no surface size has reached this view yet; the queued
                // onSurfaceChanged task lays out the display later.
                if (surfaceWidth != 0) {
                    displayFilter.setOutputSize(surfaceWidth, surfaceHeight);
                    if (rotation != 0 && rotation != 180) {
                        displayFilter.updateLayout(videoHeight, videoWidth, surfaceWidth, surfaceHeight, texBuffer, true);
                    } else {
                        displayFilter.updateLayout(videoWidth, videoHeight, surfaceWidth, surfaceHeight, texBuffer, false);
                    }
                }
            }
        }

        // glGetError also catches GL errors that left success true; any error releases everything
        // and fails.
        if (success && GLES20.glGetError() == GLES20.GL_NO_ERROR) {
            return true;
        }
        releaseResources();
        return false;
    }

    /**
     * In continuous mode, frames with nothing to draw sleep 25 ms, so idle drawing runs at most
     * about 40 times a second. In on-demand mode it returns at once.
     */
    private void throttle() {
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            try {
                Thread.sleep(25);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // While stopped nothing drains, so queued tasks wait until the camera is running.
        if (!running) {
            throttle();
            return;
        }
        // Runs every queued task before drawing, including tasks queued by earlier tasks.
        while (drainTask(pendingTasks))
            ;
        // In on-demand mode each requested frame consumes the camera image now, even if pacing
        // then skips drawing it.
        if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            filterChain.setTexMatrix(texMatrix);
        }

        // No camera frame has arrived yet, so there is nothing to draw.
        if (!previewStarted) {
            throttle();
            return;
        }

        // toWait is the time since the first drawn frame, and target the time at which frame
        // number frameCount is due. At 15 fps frame 3 is due 3e9/15 ns = 200 ms in, so earlier
        // calls return.
        long time = System.nanoTime();
        long toWait = time - lastFrameTime;
        long target = frameCount * 1000 * 1000 * 1000 / fps;

        if (toWait < target) {
            throttle();
            return;
        }
        // On the first frame lastFrameTime is 0, so toWait equals the current time and becomes the
        // pacing origin.
        if (lastFrameTime == 0) {
            lastFrameTime = toWait;
        }
        frameCount++;

        // In continuous mode the camera image is consumed only for frames that pass pacing.
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            filterChain.setTexMatrix(texMatrix);
        }

        int texture;

        // The encoder pass draws into the encoder surface first; with software encoding it draws
        // into the current surface.
        if (hardwareEncode) {
            eglCore.makeCurrent(eglSurface);
        }

        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The encoder pass uses the video size, not the view size.
        GLES20.glViewport(0, 0, config.width, config.height);
        texture = textureId;
        filterChain.setTexMatrix(texMatrix);
        texture = filterChain.onDrawToTexture(texture);

        frameTexture = beautyFilter.onDrawToTexture(texture);

        GLES20.glViewport(0, 0, config.width, config.height);
        renderer.draw(frameTexture);

        if (hardwareEncode) {
            // Swapping the encoder surface hands this frame to the hardware encoder.
            eglCore.swapBuffers(eglSurface);
        }

        if (hardwareEncode) {
            makeCurrent();
        }

        // The same filtered texture is then drawn at view size to the screen, and the swap result
        // is kept for getEglError.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        displayFilter.draw(frameTexture);
        eglError = swapBuffers();
    }

    @Override
    protected final int getEglError() {
        return eglError;
    }

    /**
     * Ends the encoder stream first, then destroys the GL objects with the encoder surface
     * current, since they were created there. The encoder EGL objects go after that, and the
     * view's context is restored. The display filter, SurfaceTexture and camera texture are
     * released in both modes, and every field is nulled so initBeforePreview can rebuild.
     */
    final void releaseResources() {
        eglError = EGL14.EGL_SUCCESS;
        if (encoder != null) {
            encoder.signalEndOfStream();
            encoder = null;
        }
        if (hardwareEncode) {
            if (eglCore != null) {
                eglCore.makeCurrent(eglSurface);
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                if (filterChain != null) {
                    filterChain.destroy();
                    filterChain = null;
                }
                if (beautyFilter != null) {
                    beautyFilter.destroy();
                    beautyFilter = null;
                }
                eglCore.releaseSurface(eglSurface);
                eglSurface = EGL14.EGL_NO_SURFACE;
                if (previewSurface != null) {
                    previewSurface.release();
                    previewSurface = null;
                }
                eglCore.release();
                eglCore = null;
                // The view's own surface is made current again if it still exists, otherwise
                // nothing is left current.
                if (eglInitialized) {
                    if (surfaceAvailable) {
                        makeCurrent();
                    } else {
                        detachCurrent();
                    }
                }
            }
        } else {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            if (filterChain != null) {
                filterChain.destroy();
                filterChain = null;
            }
            if (beautyFilter != null) {
                beautyFilter.destroy();
                beautyFilter = null;
            }
        }
        if (displayFilter != null) {
            displayFilter.destroy();
            displayFilter = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
            // previewStarted goes false with the texture, so drawing waits for the first frame of
            // the next session.
            previewStarted = false;
        }
        if (textureId != -1) {
            int[] texs = new int[1];
            texs[0] = textureId;
            GLES20.glDeleteTextures(1, texs, 0);
            textureId = -1;
        }
    }

    /**
     * Acts only in on-demand mode: it makes the view visible on the main thread and requests one
     * frame.
     */
    private void showAfterFrame() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
                    if (getVisibility() != VISIBLE) {
                        setVisibility(VISIBLE);
                    }
                }
                if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
                    requestFrame();
                }
            }
        });
    }

    public final void setMirror(final boolean isMirror) {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (!running) {
                    return;
                }
                if (config == null) {
                    return;
                }
                // Only the renderer's code-0 message follows; what it does with config.mirror is
                // up to the renderer.
                config.mirror = isMirror;
                CameraEncoderInput.CameraInputMessage params = new CameraEncoderInput.CameraInputMessage();
                params.code = 0;
                renderer.handleMessage(params);
            }
        });
    }

    /**
     * Runs at most one task per call and returns whether it ran one. The task runs outside the
     * lock, so other threads can keep queuing while it runs.
     */
    private static boolean drainTask(Queue<Runnable> tasks) {
        Runnable task;
        synchronized (tasks) {
            if (tasks.isEmpty()) {
                return false;
            }
            task = tasks.poll();
        }
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (eglCore != null) {
            eglCore.makeCurrent(eglSurface);
            eglCore.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * The task runs inside onDrawFrame, and only while running is true.
     */
    protected final void queueEvent(Runnable r) {
        synchronized (pendingTasks) {
            pendingTasks.add(r);
        }
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // Values are copied now, because the task runs later on the render thread and the event
        // object may have been reused by then.
        final int action = event.getActionMasked();
        final int touchX = (int) event.getX();
        final int touchY = (int) event.getY();
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                // Only a touch-down focuses, and only when touch focus was enabled at start.
                if (running && cameraParams.touchFocus) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Camera.Parameters params;
                        try {
                            camera.cancelAutoFocus();
                            params = camera.getParameters();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        // The focus square is 70 dp and the metering square 1.5 times that, both
                        // around the touch point and kept inside the view.
                        final Rect focusRect = calcFocusRect(touchX, touchY, getWidth(), getHeight(), 1.f);
                        Rect meteringRect = calcFocusRect(touchX, touchY, getWidth(), getHeight(), 1.5f);

                        if (focusView != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // The focus indicator gets the square's left, top and side in
                                    // view pixels.
                                    focusView.onTouchFocus(focusRect.left, focusRect.top, focusRect.right - focusRect.left);
                                }
                            });
                        }

                        if (cameraParams.focusAreaSupported) {
                            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                            // 1000 is the largest weight Camera.Area accepts.
                            focusAreas.add(new Camera.Area(mapFocusRect(getWidth(), getHeight(), focusRect), 1000));
                            params.setFocusAreas(focusAreas);
                        }
                        if (cameraParams.meteringAreaSupported) {
                            List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                            meteringAreas.add(new Camera.Area(mapFocusRect(getWidth(), getHeight(), meteringRect), 1000));
                            params.setMeteringAreas(meteringAreas);
                        }
                        try {
                            camera.setParameters(params);
                            // The result comes back in onAutoFocus with this view as the callback.
                            camera.autoFocus(CameraPreviewView.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Returns false so the touch is not consumed here.
        return false;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (!success) {
            Log.e(TAG, "Camera Focus Failed");
        }
    }

    /**
     * Maps a rectangle in view pixels to camera area coordinates from -1000 to 1000. A zero
     * surface size yields an empty rectangle.
     */
    private Rect mapFocusRect(int sw, int sh, Rect src) {
        int dw = surfaceWidth;
        int dh = surfaceHeight;
        if (dh == 0 || dw == 0) {
            return new Rect(0, 0, 0, 0);
        }

        float xScale = (float) sw / dw;
        float yScale = (float) sh / dh;

        // Picks the scale that scales the surface to cover the view; dpw by dph is that scaled
        // size.
        float scale = xScale * dh > sh ? xScale : yScale;

        final float dpw = scale * dw;
        final float dph = scale * dh;

        matrix.reset();

        // The forward matrix mirrors for the front camera, rotates by the sensor orientation, and
        // maps 2000 units onto the scaled size, centred. Inverting it maps view to camera: with
        // orientation 0 and dpw 1000, x 0 becomes -1000 and x 500 becomes 0.
        matrix.setScale(cameraParams.frontCamera ? -1 : 1, 1);
        matrix.postRotate(cameraParams.orientation);
        matrix.postScale(dpw / 2000f, dph / 2000f);
        matrix.postTranslate(dpw / 2, dph / 2);

        matrix.invert(matrix);

        // Shifts by half the overflow, so the touch point is measured in the scaled surface rather
        // than the view.
        float left = (dpw - sw) / 2 + src.left;
        float top = (dph - sh) / 2 + src.top;
        RectF rectF = new RectF(left, top, left + (src.right - src.left), top + (src.right - src.left));
        matrix.mapRect(rectF);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * The 0.5 rounds the lazily computed 70 dp size. At density 3 it is 210 px, and a ratio of 1.5
     * gives 315. A touch at x 10 with a 210 px square gives left = clamp(10-105, width-210) = 0.
     */
    private Rect calcFocusRect(int x, int y, int width, int height, float ratio) {
        if (focusSize == 0) {
            float density = getResources().getDisplayMetrics().density;
            focusSize = (int) (density * 70 + 0.5f);
        }

        int focusSize = (new Float(CameraPreviewView.this.focusSize * ratio)).intValue();
        int left = clamp(x - focusSize / 2, width - focusSize);
        int top = clamp(y - focusSize / 2, height - focusSize);

        return new Rect(left, top, left + focusSize, top + focusSize);
    }

    /**
     * max is checked first, so when the square is larger than the view max is negative and is
     * returned unchanged.
     */
    private static int clamp(int x, int max) {
        if (x > max) {
            return max;
        }
        if (x < 0) {
            return 0;
        }
        return x;
    }
}
