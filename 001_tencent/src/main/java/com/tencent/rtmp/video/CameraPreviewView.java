/*
 * Shows a camera preview through OpenGL and, when hardware encoding is on, also renders each frame
 * into a video encoder's input surface. Public calls from the UI thread set fields and queue
 * Runnables. openCamera, closeCamera and releaseResources run on the GL thread, either through
 * queueEvent or through taskQueue, which onDrawFrame drains only while the camera is running. A
 * frame goes from the camera's SurfaceTexture through the OES renderer and BeautyFilter into one
 * texture, which PreviewRenderer draws for the encoder and ScreenRenderer draws on the view. Start
 * and stop requests are ordered by requestId under the view's lock, so a queued start whose id has
 * been superseded returns without opening the camera.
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
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own renderer and autofocus callback, so the GL thread calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame here, and the camera reports focus results to onAutoFocus.
 */
public class CameraPreviewView extends TXGLSurfaceView implements Camera.AutoFocusCallback, GLSurfaceView.Renderer {
    private static final String                         TAG             = CameraPreviewView.class.getSimpleName();
    private              SurfaceTexture                 surfaceTexture;
    /**
     * Set on the GL thread by the task that FrameAvailableListener queues. Cleared by closeCamera
     * and releaseResources, and onDrawFrame skips drawing until it is true.
     */
    boolean frameReady = false;
    private Camera    camera;
    /**
     * Render rotation in degrees. openCamera reduces it with (720 - rotation) % 360 to pick the
     * texture orientation, and 0 or 180 keeps the preview's width and height unswapped in the
     * screen layout.
     */
    private int       rotation     = 0;
    private int       beautyLevel  = 0;
    private int       brightnessLevel = 0;
    private HwVideoEncoder encoder;
    /**
     * Tasks for the GL thread, guarded by synchronizing on the queue itself. onDrawFrame drains it
     * only while running is true, so tasks queued while the camera is closed wait until it opens.
     */
    private final Queue<Runnable> taskQueue;
    /**
     * Result of the last swapBuffer, returned by afterSwapBuffer. releaseResources resets it to
     * EGL_SUCCESS.
     */
    private int eglError  = EGL10.EGL_SUCCESS;
    /**
     * True from a successful startPreview in openCamera until closeCamera, switchCamera or a
     * failed reopen clears it. Most queued tasks return early when it is false.
     */
    private boolean running  = false;
    /**
     * Set to 1 when openCamera completes and back to 0 by closeCamera and switchCamera. A queued
     * start task opens the camera only when it is 0.
     */
    private int     openState = 0;
    private Context        context;
    private float[]                                textureMatrix;
    private CameraManager.CameraConfig cameraConfig;
    private Handler                                mainHandler;
    private TXCloudVideoView                       videoView;
    /**
     * Texture produced by BeautyFilter for the current frame. The encoder path and the screen path
     * both draw from it.
     */
    private int                                    outputTexture   = 0;
    /**
     * Copied from cameraConfig.hwEncode in openCamera. It selects the encoder EGL path in
     * onDrawFrame and the release order in releaseResources.
     */
    private boolean                                hardwareEncode  = true;
    private  CameraManager  cameraManager        = new CameraManager();
    private ScreenRenderer screenRenderer;
    private int            previewWidth         = 0;
    private int            previewHeight        = 0;
    private int            viewWidth            = 0;
    private int            viewHeight           = 0;
    /**
     * frameRate, frameCount and startTime throttle onDrawFrame. frameRate starts at 1 and
     * openCamera replaces it with cameraConfig.fps, resetting the other two to 0.
     */
    private int            frameRate            = 1;
    private long           frameCount           = 0;
    private long           startTime            = 0;
    private EglHelper eglHelper;
    private Surface          inputSurface;
    /**
     * -1 means no external camera texture exists. openCamera creates one and releaseResources
     * deletes it and restores -1.
     */
    int cameraTextureId = -1;
    private CameraManager.CameraInfo cameraInfo;
    private final FloatBuffer                      vertexBuffer;
    private final FloatBuffer                      texCoordBuffer;
    /**
     * Set when a start arrives or a surface is created before the surface is bound.
     * onSurfaceChanged then clears it and queues the camera open.
     */
    private boolean startPending = false;
    PreviewRenderer  previewRenderer;
    private OesTextureRenderer oesRenderer;
    private BeautyFilter textureProcessor;
    /**
     * Incremented under the view's lock by every start and stop. A queued open compares its
     * captured copy and returns when a newer request has replaced it.
     */
    private int requestId      = 0;
    private boolean cameraReady  = false;
    private boolean started      = false;
    /**
     * One listener instance is reused for every SurfaceTexture that openCamera creates.
     * releaseResources detaches it before releasing the texture.
     */
    private SurfaceTexture.OnFrameAvailableListener frameListener = new FrameAvailableListener(this);
    private Matrix focusMatrix = new Matrix();
    /**
     * Side length in pixels of a touch area, computed lazily from the display density on the first
     * touch.
     */
    private int focusAreaSize = 0;

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Asks for an OpenGL ES 2.0 context with RGBA8888 color and a 16-bit depth buffer.
        // Continuous rendering means onDrawFrame is called in a loop, which is why it sleeps when
        // there is nothing to draw.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        this.context = context;
        this.mainHandler = new Handler(this.context.getMainLooper());
        this.taskQueue = new LinkedList<>();
        // GL reads vertex data from direct buffers in native byte order, and each float takes 4
        // bytes, so the buffer holds length * 4 bytes. position(0) rewinds the buffer after the
        // put so GL reads from the start.
        this.vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        this.vertexBuffer.put(TextureCoords.VERTICES).position(0);
        this.texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Starts with the NORMAL orientation. openCamera overwrites these coordinates for the
        // actual rotation and mirroring.
        this.texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, true)).position(0);
        this.cameraConfig = new CameraManager.CameraConfig();
        this.cameraInfo = new CameraManager.CameraInfo();
        // cameraConfig.cameraInfo and cameraInfo are one shared object, so switchCamera's toggle
        // and the touch-focus checks see the same values the config carries.
        this.cameraConfig.cameraInfo = this.cameraInfo;
        this.textureMatrix = new float[16];
    }

    /**
     * Copies every setting into cameraConfig under the view's lock. If the surface is already
     * bound, it queues a close-then-open on the GL thread; otherwise startPending defers the open
     * to onSurfaceChanged. The beauty and brightness levels come from the fields and not from the
     * parameters.
     */
    public final void configureAndStart(boolean hardwareEncode, boolean frontCamera, boolean mirror, Bitmap watermark, int watermarkX, int watermarkY, TXCloudVideoView videoView, int resolution, boolean frontFacing, boolean touchFocusEnabled, int homeOrientation, int nFps, int videoBitrate, int nGop) {
        synchronized (this) {
            this.started = true;
            this.videoView = videoView;
            this.cameraConfig.watermarkX = watermarkX;
            this.cameraConfig.watermarkY = watermarkY;
            this.cameraConfig.watermark = watermark;
            this.cameraConfig.fps = nFps;
            this.cameraConfig.videoBitrate = videoBitrate;
            this.cameraConfig.gop = nGop;
            this.cameraConfig.resolution = resolution;
            this.cameraConfig.cameraInfo.touchFocus = touchFocusEnabled;
            this.cameraConfig.cameraInfo.frontCamera = frontFacing;
            this.cameraConfig.cameraInfo.homeOrientation = homeOrientation;
            this.cameraConfig.context = this.context;
            this.cameraConfig.beautyLevel = this.beautyLevel;
            this.cameraConfig.brightnessLevel = this.brightnessLevel;
            this.cameraConfig.hwEncode = hardwareEncode;
            this.cameraConfig.frontCamera = frontCamera;
            this.cameraConfig.mirror = mirror;
            if (isSurfaceBind()) {
                this.requestId++;
                final int id = this.requestId;
                this.queueEvent(new Runnable() {
                    public final void run() {
                        // Any camera that is already open is closed first, so calling this twice
                        // restarts the camera with the new config instead of failing in
                        // cameraManager.acquire.
                        CameraPreviewView.this.closeCamera();
                        // The view's lock guards requestId, so a later start's or stop's bump is
                        // seen here.
                        synchronized (CameraPreviewView.this) {
                            // a newer start or stop request replaces this one
                            if (id != CameraPreviewView.this.requestId) {
                                return;
                            }
                        }
                        // openState is 0 after closeCamera, so this only skips the open when the
                        // camera is still marked as open.
                        if (CameraPreviewView.this.openState != 0) {
                            return;
                        }
                        CameraPreviewView.this.openCamera();
                    }
                });
            } else {
                this.startPending = true;
            }
        }
    }

    /**
     * A recreated surface re-arms startPending whenever a start is in effect, so the next
     * onSurfaceChanged reopens the camera. After stopPreview it stays cleared.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            if (this.started) {
                this.startPending = true;
            } else {
                this.startPending = false;
            }
        }

        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The close is queued before the superclass tears the surface down, so it is posted to the
        // GL thread while the surface still exists.
        this.queueEvent(new Runnable() {
            public final void run() {
                CameraPreviewView.this.closeCamera();
            }
        });
        super.surfaceDestroyed(holder);
    }

    /**
     * Runs on the caller's thread against the open camera. Zoom counts as supported only when the
     * parameters report support and a maximum above 0.
     */
    public final boolean isZoomSupported() {
        if (this.camera != null) {
            Camera.Parameters params = this.camera.getParameters();
            return params.getMaxZoom() > 0 && params.isZoomSupported();
        } else {
            return false;
        }
    }

    public final int getMaxZoom() {
        return this.camera != null ? this.camera.getParameters().getMaxZoom() : 0;
    }

    /**
     * Returns true only when a camera is open, zoom is supported, zoom lies in 0..getMaxZoom()
     * inclusive and setParameters does not throw. For example, with a maximum of 30, a value of 31
     * is logged and false is returned.
     */
    public final boolean setZoom(int zoom) {
        boolean retValue = false;
        if (this.camera != null) {
            Camera.Parameters params = this.camera.getParameters();
            if (params.getMaxZoom() > 0 && params.isZoomSupported()) {
                if (zoom >= 0 && zoom <= params.getMaxZoom()) {
                    try {
                        params.setZoom(zoom);
                        this.camera.setParameters(params);
                        retValue = true;
                    } catch (Exception e) {
                        retValue = false;
                        e.printStackTrace();
                    }
                } else {
                    TXLog.e(TAG, "invalid zoom value : " + zoom + ", while max zoom is " + params.getMaxZoom());
                }
            } else {
                TXLog.e(TAG, "camera not support zoom!");
            }
        }
        return retValue;
    }

    /**
     * The requestId bump makes any start task still in the queue return before it opens the
     * camera. Clearing started keeps surfaceCreated from re-arming startPending.
     */
    public final void stopPreview() {
        synchronized (this) {
            this.started = false;
            this.requestId++;
        }
        this.queueEvent(new Runnable() {
            public final void run() {
                CameraPreviewView.this.closeCamera();
            }
        });
    }

    /**
     * The task runs on the GL thread and pushes both levels, so the processor ends up with the
     * latest pair. A level of -1 only updates the field.
     */
    public final void setBeautyLevel(final int level) {
        this.beautyLevel = level;
        this.enqueueTask(new Runnable() {
            public final void run() {
                if (!CameraPreviewView.this.running) {
                    return;
                }
                if (CameraPreviewView.this.textureProcessor != null && level != -1) {
                    CameraPreviewView.this.textureProcessor.setBeautyLevel(CameraPreviewView.this.beautyLevel);
                    CameraPreviewView.this.textureProcessor.setBrightnessLevel(CameraPreviewView.this.brightnessLevel);
                }

            }
        });
    }

    /**
     * Works like setBeautyLevel. Both levels are pushed together, so whichever task runs last
     * applies the newest pair.
     */
    public final void setBrightnessLevel(final int level) {
        this.brightnessLevel = level;
        this.enqueueTask(new Runnable() {
            public final void run() {
                if (!CameraPreviewView.this.running) {
                    return;
                }
                if (CameraPreviewView.this.textureProcessor != null && level != -1) {
                    CameraPreviewView.this.textureProcessor.setBeautyLevel(CameraPreviewView.this.beautyLevel);
                    CameraPreviewView.this.textureProcessor.setBrightnessLevel(CameraPreviewView.this.brightnessLevel);
                }

            }
        });
    }

    /**
     * Queued for the GL thread and dropped if the camera has closed by the time it runs, or if no
     * hardware encoder exists.
     */
    public final void setBitrate(final int bitrate) {
        this.enqueueTask(new Runnable() {
            public final void run() {
                if (!CameraPreviewView.this.running) {
                    return;
                }
                if (CameraPreviewView.this.encoder != null) {
                    CameraPreviewView.this.encoder.setBitRate(bitrate);
                }

            }
        });
    }

    /**
     * The bounds are stored in cameraConfig and the whole config is handed to the encoder, so they
     * persist in the config for later use.
     */
    public final void setBitrateRange(final int min, final int max) {
        this.enqueueTask(new Runnable() {
            public final void run() {
                if (!CameraPreviewView.this.running) {
                    return;
                }
                if (CameraPreviewView.this.encoder != null) {
                    CameraPreviewView.this.cameraConfig.maxBitrate = max;
                    CameraPreviewView.this.cameraConfig.minBitrate = min;
                    CameraPreviewView.this.encoder.setBitrateRange(CameraPreviewView.this.cameraConfig);
                }
            }
        });
    }

    public final void setRenderRotation(int orientation) {
        this.rotation = orientation;
    }

    /**
     * Runs on the GL thread. It flips the facing in both the shared cameraInfo and cameraConfig,
     * tells TXRtmpApi, then tears everything down and opens the camera again with the new facing.
     * If anything throws, resources are released and running stays false.
     */
    public final void switchCamera() {
        this.enqueueTask(new Runnable() {
            public final void run() {
                if (!CameraPreviewView.this.running) {
                    return;
                }
                try {
                    CameraPreviewView.this.cameraInfo.frontCamera = !CameraPreviewView.this.cameraInfo.frontCamera;
                    CameraPreviewView.this.cameraConfig.beautyLevel = CameraPreviewView.this.beautyLevel;
                    CameraPreviewView.this.cameraConfig.brightnessLevel = CameraPreviewView.this.brightnessLevel;
                    CameraPreviewView.this.cameraConfig.frontCamera = !CameraPreviewView.this.cameraConfig.frontCamera;
                    TXRtmpApi.switchCamera(CameraPreviewView.this.cameraInfo.frontCamera);
                    // running must be false before openCamera, which throws if it finds the camera
                    // still running; openState goes back to 0 too, so a reopen that fails leaves
                    // the next start free to open the camera.
                    CameraPreviewView.this.running = false;
                    CameraPreviewView.this.openState = 0;
                    CameraPreviewView.this.releaseResources();
                    CameraPreviewView.this.cameraManager.reset();
                    CameraPreviewView.this.openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    CameraPreviewView.this.releaseResources();
                    CameraPreviewView.this.running = false;
                }
            }
        });
    }

    /**
     * Reads running under the taskQueue lock and asks cameraManager to switch the torch directly
     * on the caller's thread. Returns false when the camera is not running.
     */
    public final boolean setTorch(final boolean enabled) {
        synchronized (this.taskQueue) {
            if (!this.running) {
                return false;
            } else {
                return this.cameraManager.setTorch(this, enabled);
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Only sets GL state here. Camera and render objects are created later by openCamera.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        // The size update waits in the queue until the camera runs, because onDrawFrame drains
        // tasks only then. viewWidth and viewHeight are set before the running check, and
        // openCamera uses them to lay out a new ScreenRenderer only when they are nonzero.
        this.enqueueTask(new Runnable() {
            public final void run() {
                CameraPreviewView.this.viewHeight = height;
                CameraPreviewView.this.viewWidth = width;
                if (!CameraPreviewView.this.running) {
                    return;
                }

                CameraPreviewView.this.screenRenderer.setOutputSize(width, height);
                // At 0 or 180 degrees the preview keeps its width and height. At 90 or 270 they
                // are swapped and the last flag tells updateLayout the content is rotated.
                if(CameraPreviewView.this.rotation == 0 || CameraPreviewView.this.rotation == 180) {
                    CameraPreviewView.this.screenRenderer.updateLayout(CameraPreviewView.this.previewWidth, CameraPreviewView.this.previewHeight , CameraPreviewView.this.viewWidth , CameraPreviewView.this.viewHeight,CameraPreviewView.this.texCoordBuffer, false);
                } else {
                    CameraPreviewView.this.screenRenderer.updateLayout(CameraPreviewView.this.previewHeight, CameraPreviewView.this.previewWidth , CameraPreviewView.this.viewWidth , CameraPreviewView.this.viewHeight,CameraPreviewView.this.texCoordBuffer, true);
                }

            }
        });
        // A start that arrived before the surface existed is carried out here, with the same
        // close, id check and open sequence as configureAndStart.
        synchronized (this) {
            if (this.startPending) {
                if (!isSurfaceBind()) {
                    throw new RuntimeException("Fatal Error While Start Publishing!");
                }
                this.startPending = false;
                this.requestId ++;
                final int id = this.requestId;
                this.queueEvent(new Runnable() {
                    public final void run() {
                        CameraPreviewView.this.closeCamera();
                        synchronized (CameraPreviewView.this) {
                            if (id != CameraPreviewView.this.requestId) {
                                return;
                            }
                        }
                        if (CameraPreviewView.this.openState != 0) {
                            return;
                        }
                        CameraPreviewView.this.openCamera();
                    }
                });
            }
        }
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
    }

    /**
     * Sleeps 25 ms so the continuous render loop does not spin while there is no camera or no
     * frame to draw.
     */
    private static void waitFrame() {
        try {
            Thread.sleep(25L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the GL thread in this order: drain tasks, wait for the first frame, throttle to the
     * frame rate, latch the camera image, render to the encoder surface when hardware encoding,
     * then render to the screen and record the swap result.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (!this.running) {
            waitFrame();
            return;
        }

        // Tasks run before the frame is drawn, so settings changes and frameReady take effect on
        // this pass. A task may also close or reopen the camera.
        while (runNextTask(this.taskQueue)) {
        }

        // frameReady stays true until closeCamera or releaseResources clears it, so after the
        // first camera frame every throttled pass calls updateTexImage.
        if (!this.frameReady) {
            waitFrame();
            return;
        }

        // skip frames that arrive ahead of the configured frame rate
        long nano = System.nanoTime() - this.startTime;
        // A frame is drawn only once frameCount / frameRate seconds have passed since startTime.
        // For example, at 15 fps with frameCount 3, the threshold is 3e9 / 15 = 200,000,000 ns,
        // and earlier passes sleep.
        if (nano < 1000L * 1000L * 1000L * this.frameCount / (long) this.frameRate) {
            waitFrame();
            return;
        }

        // While startTime is 0, nano equals the raw nanoTime, so the first frame always passes the
        // check above and its time becomes the reference for later frames.
        if (this.startTime == 0L) {
            this.startTime = nano;
        }

        ++this.frameCount;
        if (this.surfaceTexture != null) {
            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(this.textureMatrix);
            this.oesRenderer.setTransformMatrix(this.textureMatrix);
        }

        if (this.hardwareEncode) {
            // With hardware encoding, the encoder's EGL surface is made current, so the passes
            // below draw into the encoder input. The view's surface is made current again after
            // swapBuffers.
            this.eglHelper.makeCurrent();
        }

        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, this.cameraConfig.width, this.cameraConfig.height);
        int textureId = this.cameraTextureId;
        this.oesRenderer.setTransformMatrix(this.textureMatrix);
        // The camera's external texture is converted through the transform matrix into a regular
        // texture, then BeautyFilter filters it. Its result feeds both the encoder and the screen.
        int oesOutput = this.oesRenderer.draw(textureId);
        this.outputTexture = this.textureProcessor.onDrawToTexture(oesOutput);
        GLES20.glViewport(0, 0, this.cameraConfig.width, this.cameraConfig.height);
        this.previewRenderer.draw(this.outputTexture);

        if (this.hardwareEncode) {
            // Swapping the encoder surface submits the drawn frame to the encoder input.
            this.eglHelper.swapBuffers();
        }

        if (this.hardwareEncode) {
            this.makeCurrent();
        }

        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        this.screenRenderer.draw(this.outputTexture);
        // The swap status is kept for afterSwapBuffer instead of being acted on here.
        this.eglError = this.swapBuffer();
    }

    @Override
    protected final int afterSwapBuffer() {
        return this.eglError;
    }

    /**
     * Runs on the GL thread. It acquires and opens the camera, sets texture coordinates for the
     * rotation, builds the encoder and render objects, then starts the preview. Any failure
     * reports an event, resets the camera manager, releases everything and hides the view on the
     * main thread.
     */
    private void openCamera() {
        try {
            if (!this.cameraManager.acquire(this, this.cameraConfig)) {
                throw new RuntimeException("Camera is using while trying open");
            }

            if (!this.cameraManager.open(this)) {
                Bundle param1 = new Bundle();
                param1.putString("EVT_DESCRIPTION", "step1:" + "打开摄像头失败，请确认摄像头权限是否打开");
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, -1301, param1);
                TXRtmpApi.setVideoCaptureState(false);
                throw new RuntimeException("打开摄像头失败，请确认摄像头权限是否打开");
            }

            // 720 minus the rotation keeps the value positive before the modulo, turning the
            // render rotation into its opposite. For example, 90 gives 630 % 360 = 270, so
            // ROTATION_270 is used. The flip flag is config.frontCamera, inverted when cameraInfo
            // says the front camera is in use.
            switch ((720 - this.rotation) % 360) {
                case 90:
                    this.texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_90,
                            this.cameraConfig.cameraInfo.frontCamera ? !this.cameraConfig.frontCamera : this.cameraConfig.frontCamera, true))
                            .position(0);
                    break;
                case 180:
                    this.texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_180,
                            this.cameraConfig.cameraInfo.frontCamera ? !this.cameraConfig.frontCamera : this.cameraConfig.frontCamera, true))
                            .position(0);
                    break;
                case 270:
                    this.texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_270,
                            this.cameraConfig.cameraInfo.frontCamera ? !this.cameraConfig.frontCamera : this.cameraConfig.frontCamera, true))
                            .position(0);
                    break;
                case 0:
                default:
                    this.texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL,
                            this.cameraConfig.cameraInfo.frontCamera ? !this.cameraConfig.frontCamera : this.cameraConfig.frontCamera, true))
                            .position(0);
            }

            this.camera = this.cameraManager.getCamera(this);
            this.previewHeight = this.cameraConfig.height;
            this.previewWidth = this.cameraConfig.width;
            // The external texture id survives across opens unless releaseResources deleted it, in
            // which case a new one is created.
            if (this.cameraTextureId == -1) {
                this.cameraTextureId = TextureIds.create();
            }
            this.hardwareEncode = this.cameraConfig.hwEncode;
            this.frameRate = this.cameraConfig.fps;
            // Resetting the counters restarts the frame-rate throttle in onDrawFrame for the new
            // camera session.
            this.startTime = 0L;
            this.frameCount = 0L;
            boolean retValue = false;
            // Each stage below runs only while retValue is still true. Breaking out of this block
            // or a failed stage leaves retValue false, which turns into an exception after the
            // block.
            initBeforePreview:
            {
                if (this.hardwareEncode) {
                    // Hardware encoding needs API level 18 (JELLY_BEAN_MR2) or higher, so older
                    // devices fail here and take the error path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        throw new RuntimeException("API levl is too low (HWEncode need 18, Current "
                                + Build.VERSION.SDK_INT + ")");
                    }

                    this.encoder = new HwVideoEncoder();
                    this.eglHelper = new EglHelper(new WeakReference<>(this));
                    this.eglHelper.init(this.getEGLHelper());
                    // The encoder supplies the Surface that the helper then wraps as an EGL
                    // surface. A null Surface leaves retValue false.
                    this.inputSurface = this.encoder.startEncoding(this.cameraConfig);
                    if (this.inputSurface == null) {
                        break initBeforePreview;
                    }

                    this.eglHelper.createSurface(this.inputSurface);
                    int error = this.eglHelper.egl.eglGetError();
                    if (error != EGL10.EGL_SUCCESS) {
                        throw new RuntimeException(": EGL error: 0x" + Integer.toHexString(error));
                    }
                }

                this.previewRenderer = new PreviewRenderer();
                PreviewRenderer.InitParams initParams = new PreviewRenderer.InitParams();
                initParams.config = this.cameraConfig;
                if (this.previewRenderer.init(initParams)) {
                    int texWidth;
                    int texHeight;
                    if (this.oesRenderer == null) {
                        this.oesRenderer = new OesTextureRenderer();
                        retValue = this.oesRenderer.init();
                        // For orientations other than 90 and 270, the texture dimensions are
                        // swapped relative to the config. For example, a 720x1280 config with
                        // orientation 90 passes a ratio of 1280 / 720 to setCameraParams.
                        if (this.cameraConfig.cameraInfo.orientation != 90 && this.cameraConfig.cameraInfo.orientation != 270) {
                            texHeight = this.cameraConfig.width;
                            texWidth = this.cameraConfig.height;
                        } else {
                            texHeight = this.cameraConfig.height;
                            texWidth = this.cameraConfig.width;
                        }
                        this.oesRenderer.setInputSize(this.cameraConfig.width, this.cameraConfig.height);
                        this.oesRenderer.setCameraParams(this.cameraConfig.cameraInfo.previewWidth, this.cameraConfig.cameraInfo.previewHeight, this.cameraConfig.cameraInfo.orientation,
                                (float) texHeight / (float) texWidth);
                    }

                    if (retValue && this.textureProcessor == null) {
                        this.textureProcessor = new BeautyFilter();
                        retValue = this.textureProcessor.init(this.cameraConfig.width, this.cameraConfig.height);
                        this.textureProcessor.setBeautyLevel(this.cameraConfig.beautyLevel);
                        this.textureProcessor.setBrightnessLevel(this.cameraConfig.brightnessLevel);
                    }

                    // With hardware encoding, the view's own surface is made current again,
                    // matching the order in onDrawFrame, before the SurfaceTexture and screen
                    // renderer are created.
                    if (this.hardwareEncode) {
                        this.makeCurrent();
                    }

                    if (retValue && this.surfaceTexture == null) {
                        this.surfaceTexture = new SurfaceTexture(this.cameraTextureId);
                        this.surfaceTexture.setDefaultBufferSize(this.previewHeight, this.previewWidth);
                        // New camera frames now trigger FrameAvailableListener, which queues the
                        // task that sets frameReady.
                        this.surfaceTexture.setOnFrameAvailableListener(this.frameListener);
                    }

                    if (retValue && this.screenRenderer == null) {
                        this.screenRenderer = new ScreenRenderer();
                        retValue = this.screenRenderer.init();
                        if (this.viewWidth != 0) {
                            this.screenRenderer.setOutputSize(this.viewWidth, this.viewHeight);
                            if(this.rotation == 0 || this.rotation == 180) {
                                this.screenRenderer.updateLayout(this.previewWidth, this.previewHeight , this.viewWidth , this.viewHeight,this.texCoordBuffer, false);
                            } else {
                                this.screenRenderer.updateLayout(this.previewHeight, this.previewWidth , this.viewWidth , this.viewHeight,this.texCoordBuffer, true);
                            }
                        }
                    }

                    // A GL error left by any step counts as a failure, and everything built so far
                    // is released before the exception path.
                    if (retValue && GLES20.glGetError() == GLES20.GL_NO_ERROR) {
                        retValue = true;
                    } else {
                        this.releaseResources();
                        retValue = false;
                    }
                }
            }

            if (!retValue) {
                throw new Exception("initBeforePreview failed");
            } else if (this.running) {
                throw new RuntimeException("Exception：try start camera while camera is already using");
            } else if (this.surfaceTexture != null) {
                this.camera.setPreviewTexture(this.surfaceTexture);
                this.camera.startPreview();
                this.running = true;
                // openState 1 makes later queued start tasks skip reopening until closeCamera
                // resets it.
                this.openState = 1;
                Bundle param1 = new Bundle();
                param1.putString("EVT_DESCRIPTION", "step1:打开摄像头成功");
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1003, param1);
                TXRtmpApi.setVideoCaptureState(true);
                // Visibility may only change on the main thread. The failure path below hides the
                // view the same way.
                this.mainHandler.post(new Runnable() {
                    public final void run() {
                        if (CameraPreviewView.this.getVisibility() != VISIBLE) {
                            CameraPreviewView.this.setVisibility(VISIBLE);
                        }

                    }
                });
                Log.d(TAG, "openCamera done");
            } else {
                throw new NullPointerException();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // camera is cleared and the manager reset before releasing, so a later start can
            // acquire the camera again. openState is not set here and keeps whatever value it had
            // before.
            this.camera = null;
            this.cameraManager.reset();
            this.releaseResources();
            Bundle params = new Bundle();
            // The event names the hardware or software encoder according to hardwareEncode. The
            // report string includes the configured size, bitrates, fps and GOP.
            params.putString("EVT_DESCRIPTION", "BeautySurfaceView" + (this.hardwareEncode ? "视频硬编码器" : "视频软编码器") + "初始化失败");
            TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail",
                    " Device:" + Build.MANUFACTURER + "|" + Build.MODEL + " bHWEncode:" + this.hardwareEncode + " Width:" + this.cameraConfig.width +
                            " Height:" + this.cameraConfig.height + " videoBitRate:" + this.cameraConfig.videoBitrate
                            + "kbps videoMinBitRate:" + this.cameraConfig.minBitrate + "kbps videoMaxBitRate:"
                            + this.cameraConfig.maxBitrate + "kbps FPS:" + this.cameraConfig.fps + " GOP:" + this.cameraConfig.gop);
            if (this.hardwareEncode) {
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1103, params);
            } else {
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1105, params);
            }

            this.mainHandler.post(new Runnable() {
                public final void run() {
                    CameraPreviewView.this.setVisibility(INVISIBLE);
                }
            });
        }
    }

    /**
     * Does nothing unless the camera is running. After a failed open, the error path has already
     * released everything, so a later close is a no-op.
     */
    private void closeCamera() {
        if (this.running) {
            this.running = false;
            this.camera = null;
            this.cameraReady = false;
            this.cameraManager.reset();
            this.releaseResources();
            this.frameReady = false;
            this.openState = 0;
        }
    }

    /**
     * Ends the encoder first. With hardware encoding, the render objects are destroyed while the
     * encoder helper's context is current, and the view's surface is made current again afterward.
     * The screen renderer, SurfaceTexture and camera texture are then released. Each member is
     * nulled, so calling this twice releases nothing twice.
     */
    private void releaseResources() {
        this.eglError = EGL10.EGL_SUCCESS;

        if (this.encoder != null) {
            this.encoder.signalEndOfStream();
            this.encoder = null;
        }

        if (this.hardwareEncode) {
            if (this.eglHelper != null) {
                this.eglHelper.makeCurrent();
                if (this.previewRenderer != null) {
                    this.previewRenderer.release();
                    this.previewRenderer = null;
                }

                if (this.oesRenderer != null) {
                    this.oesRenderer.destroy();
                    this.oesRenderer = null;
                }

                if (this.textureProcessor != null) {
                    this.textureProcessor.destroy();
                    this.textureProcessor = null;
                }

                if (this.inputSurface != null) {
                    this.inputSurface.release();
                    this.inputSurface = null;
                }

                this.eglHelper.release();
                this.eglHelper = null;
                // The view's surface is made current again only when the superclass reports that
                // it has one.
                if (this.mHasDefaultSurface) {
                    this.makeCurrent();
                }
            }
        } else {
            if (this.previewRenderer != null) {
                this.previewRenderer.release();
                this.previewRenderer = null;
            }

            if (this.oesRenderer != null) {
                this.oesRenderer.destroy();
                this.oesRenderer = null;
            }

            if (this.textureProcessor != null) {
                this.textureProcessor.destroy();
                this.textureProcessor = null;
            }
        }

        if (this.screenRenderer != null) {
            this.screenRenderer.destroy();
            this.screenRenderer = null;
        }

        if (this.surfaceTexture != null) {
            // The listener is detached before release, so no more frame tasks are queued for this
            // texture.
            this.surfaceTexture.setOnFrameAvailableListener(null);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
            this.frameReady = false;
        }

        if (this.cameraTextureId != -1) {
            int[] textures = new int[1];
            textures[0] = this.cameraTextureId;
            GLES20.glDeleteTextures(1, textures, 0);
            this.cameraTextureId = -1;
        }

    }

    /**
     * Stores the flag in cameraConfig, the same object the preview renderer was initialised with,
     * then asks the renderer to update with mode 0 on the GL thread.
     */
    public final void updateMirror(final boolean mirror) {
        this.enqueueTask(new Runnable() {
            public final void run() {
                if (!CameraPreviewView.this.running) {
                    return;
                }

                if (CameraPreviewView.this.cameraConfig == null) {
                    return;
                }

                CameraPreviewView.this.cameraConfig.mirror = mirror;
                PreviewRenderer.UpdateParams updateParams = new PreviewRenderer.UpdateParams();
                updateParams.mode = 0;
                CameraPreviewView.this.previewRenderer.update(updateParams);
            }
        });
    }

    /**
     * Removes one task under the queue lock and runs it after the lock is released, so other
     * threads calling enqueueTask are not blocked while a task runs. Returns false once the queue
     * is empty, which ends the drain loop in onDrawFrame.
     */
    private static boolean runNextTask(Queue<Runnable> queue) {
        Runnable task = null;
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

    protected final void enqueueTask(Runnable runnable) {
        synchronized (this.taskQueue) {
            this.taskQueue.add(runnable);
        }
    }

    /**
     * Captures the coordinates now and focuses on the GL thread only for ACTION_DOWN while running
     * with touch focus enabled. Returning false leaves the event unconsumed, so Android stops
     * sending the rest of the gesture here.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        final int action = motionEvent.getActionMasked();
        final int x = (int) motionEvent.getX();
        final int y = (int) motionEvent.getY();
        this.enqueueTask(new Runnable() {
            public final void run() {
                if (CameraPreviewView.this.running && CameraPreviewView.this.cameraInfo.touchFocus
                        && action == MotionEvent.ACTION_DOWN) {
                    CameraPreviewView.this.focusOnTouch(x, y, CameraPreviewView.this);
                }
            }
        });
        return false;
    }

    /**
     * Cancels any running autofocus and reads the parameters, giving up if either call throws. It
     * sets a focus area at 1x size and a metering area at 1.5x, each with weight 1000, and
     * restarts autofocus with this view as the callback.
     */
    private void focusOnTouch(int x, int y, View view) {
        Camera.Parameters parameters;
        try {
            this.camera.cancelAutoFocus();
            parameters = this.camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final Rect focusArea = this.computeTouchArea(x, y, view.getWidth(), view.getHeight(), 1.0F);
        final Rect meteringArea = this.computeTouchArea(x, y, view.getWidth(), view.getHeight(), 1.5F);
        if (this.videoView != null) {
            this.mainHandler.post(new Runnable() {
                public final void run() {
                    // The video view gets the focus square's left, top and side length on the main
                    // thread.
                    CameraPreviewView.this.videoView.onTouchFocus(focusArea.left, focusArea.top, focusArea.right - focusArea.left);
                }
            });
        }

        if (this.cameraInfo.focusAreaSupported) {
            List<Camera.Area> list = new ArrayList<>();
            list.add(new Camera.Area(this.computeFocusRect(view.getWidth(), view.getHeight(), focusArea), 1000));
            parameters.setFocusAreas(list);
        }

        if (this.cameraInfo.meteringAreaSupported) {
            List<Camera.Area> list = new ArrayList<>();
            list.add(new Camera.Area(this.computeFocusRect(view.getWidth(), view.getHeight(), meteringArea), 1000));
            parameters.setMeteringAreas(list);
        }

        try {
            this.camera.setParameters(parameters);
            this.camera.autoFocus(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a failed focus is logged. A successful one needs no action.
     */
    public void onAutoFocus(boolean success, Camera camera) {
        if (!success) {
            Log.e(TAG, "Camera Focus Failed");
        }

    }

    // maps a view rectangle into the camera's -1000..1000 area coordinates
    private Rect computeFocusRect(int width, int height, Rect touchArea) {
        if (this.viewHeight != 0 && this.viewWidth != 0) {
            float scaleX = (float) width / (float) this.viewWidth;
            float scale = (float) height / (float) this.viewHeight;
            // Chooses the scale that makes the view size cover the given width and height. The
            // overflow is centred by the offsets computed below.
            if (scaleX * (float) this.viewHeight > (float) height) {
                scale = scaleX;
            }

            float scaledWidth = scale * (float) this.viewWidth;
            float scaledHeight = scale * (float) this.viewHeight;
            this.focusMatrix.reset();
            // Builds the camera-to-view transform (mirror for the front camera, rotate by the
            // sensor orientation, scale 2000 units to the scaled size, move the origin to the
            // centre), and then inverts it so that view points map into camera area units.
            this.focusMatrix.setScale(this.cameraInfo.frontCamera ? -1.0F : 1.0F, 1.0F);
            this.focusMatrix.postRotate((float) this.cameraInfo.orientation);
            this.focusMatrix.postScale(scaledWidth / 2000.0F, scaledHeight / 2000.0F);
            this.focusMatrix.postTranslate(scaledWidth / 2.0F, scaledHeight / 2.0F);
            this.focusMatrix.invert(this.focusMatrix);
            float left = (scaledWidth - width) / 2.0F + (float) touchArea.left;
            float top = (scaledHeight - height) / 2.0F + (float) touchArea.top;
            // The touch area is square, so its width is used for both sides.
            RectF mapped = new RectF(left, top, left + (float) (touchArea.right - touchArea.left), top + (float) (touchArea.right - touchArea.left));
            this.focusMatrix.mapRect(mapped);
            return new Rect(Math.round(mapped.left), Math.round(mapped.top), Math.round(mapped.right), Math.round(mapped.bottom));
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    /**
     * Centres a square of focusAreaSize * size on the touch point and clamps its top-left corner
     * into the view. For example, at density 3.0 the base side is 210 px, and a touch at x = 50
     * gives 50 - 105 = -55, which is clamped to 0.
     */
    private Rect computeTouchArea(int touchX, int touchY, int width, int height, float size) {
        if (this.focusAreaSize == 0) {
            this.focusAreaSize = (int) (this.getResources().getDisplayMetrics().density * 70.0F + 0.5F);
        }

        int areaSize = Float.valueOf((float) this.focusAreaSize * size).intValue();
        int left = clamp(touchX - areaSize / 2, width - areaSize);
        int top = clamp(touchY - areaSize / 2, height - areaSize);
        return new Rect(left, top, left + areaSize, top + areaSize);
    }

    /**
     * Checks the upper bound first and then the lower, returning a value between 0 and max when
     * max is 0 or more.
     */
    private static int clamp(int value, int max) {
        if (value > max) {
            return max;
        } else {
            return value < 0 ? 0 : value;
        }
    }
}
