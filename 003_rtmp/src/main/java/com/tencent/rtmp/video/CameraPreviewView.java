/*
 * Shows the camera preview in an OpenGL view and feeds the same processed frames to a video
 * encoder. Public calls such as startPreview, the beauty and bitrate setters and touch focus do
 * not drive the camera directly: they store settings and queue Runnables, either through
 * queueEvent or onto eventQueue, and onDrawFrame drains eventQueue only while running is true. An
 * open goes through CameraManager and then prepareRender, which builds the textures, filters,
 * encode surface and a GLRenderThread pipeline, and blocks until onStatus reports. Each drawn
 * frame flows from the camera SurfaceTexture through frameRenderer, beautyFilter and filter to the
 * screen, and is then handed to the pipeline. eventSerial, pendingStart and surfaceReady order
 * starts against stops and surface creation, and lock carries the blocking replies for setTorch
 * and prepareRender.
 */
package com.tencent.rtmp.video;

import render.gl.image.filter.core.ImageFilter;
import gl.render.image.filter.core.ImageOrientation;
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
import android.opengl.GLES20;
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
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Passed as this to camera.autoFocus, to CameraManager and to the pipeline; onStatus and
 * onCameraEvent are the entry points that end the waits in prepareRender and setTorch.
 */
public class CameraPreviewView extends FilterGLView implements Camera.AutoFocusCallback, CameraManager.CameraListener, GLRenderThread.RenderCallback
{
    private static final String TAG = CameraPreviewView.class.getSimpleName();

    /**
     * Set from CameraManager after a successful open and nulled by the stop task and by failed
     * opens; the zoom calls read it on the caller's thread without a lock.
     */
    Camera              camera;
    /**
     * True from a successful open until the stop task or switchCamera; onDrawFrame, setTorch and
     * most queued setters do nothing while it is false. The stop task changes it under the
     * eventQueue monitor.
     */
    boolean             running         = false;
    /**
     * Bound to the main looper, so visibility changes and the focus indicator run on the main
     * thread whichever thread posts them.
     */
    Handler             mainHandler;
    /**
     * 0 while no camera is open and 1 after an open succeeds; the queued opens in startPreview and
     * onSurfaceChanged return early unless it is 0, and only the stop task sets it back to 0.
     */
    int                 state           = 0;
    private boolean     initialized;
    private Context     context;

    /**
     * -1 means no texture; prepareRender creates it and releaseResources deletes it and restores
     * -1. previewTexture is built on it and receives the camera frames.
     */
    private int         cameraTextureId = -1;
    /**
     * Texture behind encodeTexture for the software-encode surface; -1 when none exists.
     */
    private int         encodeTextureId = -1;
    private SurfaceTexture previewTexture;
    private SurfaceTexture encodeTexture;
    /**
     * Becomes true, through a queued task, once the first camera frame reaches previewTexture;
     * until then onDrawFrame skips the whole draw and encode path. Cleared when previewTexture is
     * released or the camera stops.
     */
    boolean             frameAvailable  = false;
    /**
     * Cleared by onCameraEvent command 3, or command 2 without data, to release setTorch; set true
     * again after each reply is read so the next setTorch waits for its own.
     */
    private boolean     waitingResult   = true;
    /**
     * Monitor for the two blocking handshakes: setTorch waits on it for waitingResult and
     * prepareRender for waitingSurface.
     */
    private Object      lock            = new Object();

    /**
     * Tasks for the thread that runs onDrawFrame; every access holds this queue's monitor, and
     * onDrawFrame drains it while running. Tasks queued while running is false stay here until
     * running is true again or a clearing stop drops them.
     */
    final Queue<Runnable>   eventQueue;

    /**
     * Holds the level from setBeautyLevel, handed to beautyFilter.setBeautyLevel and copied into
     * config at start and at camera switch; offsetY does the same for setWhiteningLevel and
     * setBrightnessLevel.
     */
    int                 offsetX         = 0;
    int                 offsetY         = 0;

    /**
     * Makes onDrawFrame post pipeline.setDrawing(true) once per setup, on the first frame after
     * frameAvailable; releaseResources clears it.
     */
    boolean             firstFrameDrawn;
    boolean             cameraStarting;
    /**
     * Created afresh by each prepareRender and stopped and nulled by releaseResources; onDrawFrame
     * hands it each processed texture.
     */
    GLRenderThread      pipeline        = null;
    /**
     * Generation counter, read and changed only under the view's monitor: each start and stop
     * increments it, and a queued open runs only if the value it captured is still current.
     * Example: startPreview queues an open holding serial 5, stopPreview then makes it 6, so that
     * open returns without touching the camera.
     */
    private int         eventSerial     = 0;
    private int         rotation        = 0;            //横竖屏

    /**
     * The same object as config.cameraParams, so changes made here, such as the flip in
     * switchCamera, are visible through config.
     */
    private CameraManager.CameraParams  cameraParams;
    /**
     * Encode settings filled by startPreview and passed to CameraManager.acquire, the encoder and
     * the pipeline filter; its width and height become the frame size at each open.
     */
    private CameraManager.EncodeParams  config;
    private DefaultVideoInput.EncoderInfo encoderInfo;
    /**
     * Created only when config.hwEncode is set, so with software encoding it stays null and the
     * bitrate calls do nothing.
     */
    private HwH264Encoder   encoder;
    /**
     * Filled from previewTexture.getTransformMatrix each frame and passed to frameRenderer.
     */
    private float[]     transformMatrix;

    /**
     * Set when startPreview arrives before the surface is ready; onSurfaceChanged then runs the
     * deferred open and clears it.
     */
    boolean             pendingStart;
    /**
     * Cleared by onStatus status 3 to end prepareRender's wait, then set back to true after the
     * wait so the next prepareRender blocks again.
     */
    private boolean     waitingSurface  = true;
    /**
     * Shared reply slot: onStatus stores whether the pipeline result was non-negative, command 3
     * stores the torch result and the torch task also writes it; prepareRender and setTorch each
     * read it after their wait ends.
     */
    boolean             cameraResult    = false;
    /**
     * Last task queued by setTorch, kept so a clearing stop can tell whether a torch call is still
     * waiting and answer it.
     */
    private Runnable    torchTask;
    /**
     * True from onSurfaceChanged until a stop that hides the view; decides whether startPreview
     * opens at once or defers through pendingStart.
     */
    boolean             surfaceReady    = false;

    /**
     * Direct buffers in native byte order, as GLES needs for client-side vertex data; the texture
     * coordinate buffer is rewritten at each open to match rotation and mirroring.
     */
    private final FloatBuffer cameraVertexBuffer;
    private final FloatBuffer cameraTexCoordBuffer;

    /**
     * Draws the camera's external texture into a regular texture using transformMatrix; the first
     * stage of each frame.
     */
    private OesTextureRenderer frameRenderer;

    BeautyFilter beautyFilter;          //美化滤镜

    /**
     * SurfaceTexture may call this on another thread, so it does not set frameAvailable itself but
     * queues the change for the draw thread; it requests a redraw for every frame.
     */
    private SurfaceTexture.OnFrameAvailableListener frameListener       = new SurfaceTexture.OnFrameAvailableListener()
    {
        public final void onFrameAvailable(SurfaceTexture surfaceTexture)
        {
            // While frameAvailable is still false several frames may each queue a task; that is
            // harmless since every one only sets true.
            if (!frameAvailable)
            {
                enqueue(new Runnable() {
                    @Override
                    public final void run() {
                        frameAvailable = true;
                    }
                });
            }
            requestRender();
        }
    };
    /**
     * Counts frames drawn since the last stop; the first four reach the screen and
     * pipeline.setTextureId but not pipeline.requestDraw.
     */
    private int         frameCounter    = 0;
    /**
     * Side of the focus square in pixels, computed once from the display density; 0 means not yet
     * computed.
     */
    private int								focusSize                   = 0;
    /**
     * Reset and rebuilt in each mapFocusRect call.
     */
    private Matrix                          focusMatrix					= new Matrix();
    /**
     * View passed to startPreview that draws the focus indicator; when null no indicator is shown.
     */
    private TXCloudVideoView                touchFocusView;

    /**
     * Builds the GL buffers and the settings objects only; no camera, texture or encoder exists
     * until an open runs prepareRender.
     */
    public CameraPreviewView(Context context, AttributeSet attr)
    {
        super(context, attr);

        this.context = context;
        mainHandler = new Handler(this.context.getMainLooper());

        // A plain LinkedList, not thread-safe on its own, which is why enqueue, pollAndRun and
        // stopCamera lock it.
        eventQueue = new LinkedList<>();

        // Buffer sizes are element count times SIZEOF_FLOAT bytes; position(0) rewinds after each
        // put so GL reads from the start.
        cameraVertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length * SIZEOF_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        cameraVertexBuffer.put(TextureCoords.VERTICES).position(0);
        cameraTexCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE.length * SIZEOF_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Initial coordinates, replaced at each open by the rotation and mirror chosen there.
        cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, true)).position(0);

        config = new CameraManager.EncodeParams();
        cameraParams = new CameraManager.CameraParams();
        // Shares one CameraParams object between config and this view.
        config.cameraParams = cameraParams;
        encoderInfo = new DefaultVideoInput.EncoderInfo();
        // 4x4 matrix, since SurfaceTexture.getTransformMatrix fills 16 floats.
        transformMatrix = new float[16];
    }

    // 开始摄像头预览
    public final void startPreview(boolean hwEncode, boolean mirror, Bitmap bitmap, int bitmapX, int bitmapY, TXCloudVideoView touchFocusView, int captureMode, boolean frontCamera, boolean touchFocus, int focusMode, int fps, int videoBitrate, int gop)
    {
        // Queues a teardown of any running camera first, keeping the queue and the surface flag so
        // the open below can still be queued at once; it also bumps eventSerial, cancelling opens
        // queued by earlier calls.
        stopCamera(false, true);

        // Settings are written under the view's monitor, the same one the open tasks and
        // onSurfaceChanged use for eventSerial and pendingStart.
        synchronized (this)
        {
            this.touchFocusView = touchFocusView;
            config.hwEncode = hwEncode;
            config.mirror = mirror;
            config.customFlag = false;
            config.bitmapX = bitmapX;
            config.bitmapY = bitmapY;
            config.videoBitrate = videoBitrate;
            config.gop = gop;
            config.fps = fps;
            config.captureMode = captureMode;
            config.bitmap = bitmap;
            cameraParams.touchFocus = touchFocus;
            cameraParams.frontCamera = frontCamera;
            cameraParams.focusMode = focusMode;
            config.context = context;
            config.offsetX = offsetX;
            config.offsetY = offsetY;
            // With a ready surface the open is queued now with a fresh serial; otherwise
            // onSurfaceChanged performs it later.
            if (surfaceReady)
            {
                final int serial = ++eventSerial;

                queueEvent(new Runnable()
                {
                    public final void run()
                    {
                        synchronized(CameraPreviewView.this)
                        {
                            // The serial check drops this open if stopCamera or a newer start
                            // bumped eventSerial after it was queued, under the view's lock.
                            if (serial != eventSerial)
                            {
                                return;
                            }
                        }

                        // A camera opened and not yet stopped leaves state at 1, so a second open
                        // in a row returns here.
                        if (state != 0) {
                            return;
                        }

                        // acquire failing throws into the catch block below, while open failing
                        // only reports -1301, marks capture off and returns without the cleanup in
                        // the catch.
                        try {
                            if (!CameraManager.getInstance().acquire(CameraPreviewView.this, config)) {
                                throw new RuntimeException("Camera is using while trying open");
                            }
                            if (!CameraManager.getInstance().open(CameraPreviewView.this)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "step1:打开摄像头失败，请确认摄像头权限是否打开");
                                TXRtmpApi.onPushEvent(-1301, bundle);
                                TXRtmpApi.setVideoCaptureState(false);
                                showPreview();
                                return;
                            }

                            // Maps rotation to the rotation applied to the texture coordinates;
                            // adding 720 keeps the value non-negative for any rotation below 720.
                            // Example: rotation 90 gives 630 % 360 = 270, so ROTATION_270; 270
                            // gives 90; 0 and 180 map to themselves; values off the 90-degree grid
                            // fall to NORMAL. The mirror argument is the negation of config.mirror
                            // for the front camera and config.mirror itself for the back camera.
                            switch ((720 - rotation) % 360) {
                                case 90:
                                    cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_90, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                            true)).position(0);
                                    break;

                                case 180:
                                    cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_180, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                            true)).position(0);
                                    break;

                                case 270:
                                    cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_270, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                            true)).position(0);
                                    break;

                                case 0:
                                default:
                                    cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                            true)).position(0);
                                    break;
                            }

                            // The frame size is read from config after acquire and open;
                            // prepareRender and the display area both use it.
                            camera = CameraManager.getInstance().getCamera(CameraPreviewView.this);
                            frameHeight = config.height;
                            frameWidth = config.width;
                            // prepareRender blocks until the pipeline reports through onStatus;
                            // any failure goes to the catch, which releases everything and
                            // reports.
                            if (!prepareRender()) {
                                throw new Exception("initBeforePreview failed");
                            }
                            // A running flag already set by another path, such as the reopen in
                            // onCameraEvent, aborts this open through the catch.
                            if (running) {
                                throw new RuntimeException("Exception：try start camera while camera is already using");
                            }
                            // Without a preview texture the camera has nowhere to send frames; the
                            // NullPointerException routes this case to the same cleanup and report
                            // as the other failures.
                            if (previewTexture != null) {
                                camera.setPreviewTexture(previewTexture);
                                camera.startPreview();
                                // running and state change only after camera.startPreview returns
                                // without throwing, so a failed start leaves both at their idle
                                // values.
                                running = true;
                                state = 1;

                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "step1:打开摄像头成功");
                                TXRtmpApi.onPushEvent(1003, bundle);
                                TXRtmpApi.setVideoCaptureState(true);

                                showPreview();

                                Log.d(TAG, "openCamera done");
                                requestRender();
                            } else {
                                throw new NullPointerException();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            camera = null;
                            CameraManager.getInstance().reset(CameraPreviewView.this, null);
                            releaseResources();

                            Bundle bundle = new Bundle();
                            bundle.putString("EVT_DESCRIPTION", "BeautySurfaceView" + (CameraPreviewView.this.config.hwEncode ? "视频硬编码器" : "视频软编码器") + "初始化失败");
                            TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail", new StringBuilder(" Device:").append(Build.MANUFACTURER).append("|").append(Build.MODEL).append(" bHWEncode:").
                                    append(CameraPreviewView.this.config.hwEncode).append(" Width:").append(CameraPreviewView.this.config.width).append(" Height:").append(CameraPreviewView.this.config.height).
                                    append(" videoBitRate:").append(CameraPreviewView.this.config.videoBitrate).append("kbps videoMinBitRate:").append(CameraPreviewView.this.config.minBitrate).
                                    append("kbps videoMaxBitRate:").append(CameraPreviewView.this.config.maxBitrate).
                                    append("kbps FPS:").append(CameraPreviewView.this.config.fps).
                                    append(" GOP:").append(CameraPreviewView.this.config.gop).toString());
                            if (CameraPreviewView.this.config.hwEncode) {
                                TXRtmpApi.onPushEvent(1103, bundle);
                            } else {
                                TXRtmpApi.onPushEvent(1105, bundle);
                            }
                            //初始化失败，则隐藏 Textureview
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setVisibility(INVISIBLE);
                                }
                            });
                        }
                        showPreview();
                    }
                });
            }
            else
            {
                pendingStart = true;
            }
        }

        // Posts VISIBLE on the main thread even when the open was deferred.
        showPreview();
    }

    // 是否支持camera zoom
    public final boolean isZoomSupported()
    {
        // Requires both a positive maximum zoom and the isZoomSupported flag; without an open
        // camera it reports false.
        if(camera != null)
        {
            Camera.Parameters parames = camera.getParameters();
            if(parames.getMaxZoom()> 0 && parames.isZoomSupported())
            {
                return true;
            }
            return false;
        }
        return false;
    }
    // 获取最大zoom
    public final int getMaxZoom()
    {
        // 0 is also returned when no camera is open.
        if(camera != null)
        {
            Camera.Parameters parames = camera.getParameters();
            return parames.getMaxZoom();
        }
        return 0;
    }

    //设置camera zoom 倍率
    public final boolean setZoom(int index)
    {
        // True only when index lies in 0..getMaxZoom() inclusive and setParameters does not throw;
        // out-of-range values and unsupported cameras are logged. Example: with maximum zoom 30,
        // index 30 is accepted and 31 rejected.
        boolean result = false;
        if(camera != null)
        {
            Camera.Parameters parames = camera.getParameters();
            if(parames.getMaxZoom()> 0 && parames.isZoomSupported())
            {
                if(index >=0 && index <= parames.getMaxZoom())
                {
                    try {
                        parames.setZoom(index);
                        camera.setParameters(parames);
                        result = true;
                    }catch(Exception e){
                        result = false;
                        e.printStackTrace();
                    }
                }
                else
                {
                    TXLog.e(TAG, "invalid zoom value : " + index + ", while max zoom is " + parames.getMaxZoom());
                }
            }
            else
            {
                TXLog.e(TAG, "camera not support zoom!");
            }
        }

        return result;
    }

    /**
     * Unlike the restart inside startPreview, this drops queued tasks and, if a camera was
     * running, hides the view and clears surfaceReady.
     */
    public final void stopPreview()
    {
        stopCamera(true, false);
    }

    /**
     * clearEvents discards pending work in eventQueue before tearing down; keepVisible skips
     * hiding the view and clearing surfaceReady, which startPreview relies on so the following
     * open can still be queued at once.
     */
    private void stopCamera(boolean clearEvents, boolean keepVisible) {

        // Bumping the serial on the caller's thread cancels any open already queued before this
        // stop gets to run.
        synchronized (this)
        {
            ++eventSerial;
        }
        // Restarts the four-frame skip for the next session.
        frameCounter = 0;

        queueEvent(new Runnable()
        {
            public void run()
            {
                // Clearing the queue and dropping running under the eventQueue monitor means
                // setTorch cannot queue a task between the two.
                synchronized (eventQueue)
                {
                    if (clearEvents)
                    {
                        // A torch call whose task is dropped here is answered false.
                        if (eventQueue.contains(torchTask))
                        {
                            onCameraEvent(3, false);
                        }
                        eventQueue.clear();
                    }
                    // With no camera running there is nothing to tear down; the queue has still
                    // been cleared above when asked, and state and pendingStart stay as they were.
                    if (!running)
                    {
                        return;
                    }
                    running = false;
                }
                // Teardown order: stop the pipeline drawing, reset the camera through
                // CameraManager, then free the GL and encoder resources.
                camera = null;
                cameraStarting = false;
                if (pipeline != null)
                {
                    pipeline.setDrawing(false);
                }
                CameraManager.getInstance().reset(CameraPreviewView.this, null);
                releaseResources();
                // pendingStart is touched only under the view's monitor, here as everywhere else.
                synchronized (CameraPreviewView.this) {
                    pendingStart = false;
                }
                frameAvailable = false;
                state = 0;

                // The hide is posted to the main thread because setVisibility belongs to the UI
                // thread.
                if (!keepVisible) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (CameraPreviewView.this) {
                                // Clearing surfaceReady forces the next startPreview to wait for
                                // onSurfaceChanged before opening the camera.
                                surfaceReady = false;
                            }
                            setVisibility(GONE);
                        }
                    });
                }
            }
        });
    }

    //cameraView 设置美颜
    public final void setBeautyLevel(int offsetX)
    {
        // The field is written at once so a later startPreview copies it into config; the queued
        // task applies it only if a camera is running when onDrawFrame drains the queue.
        this.offsetX = offsetX;
        enqueue(new Runnable()
        {
            public void run()
            {
                if (!running)
                {
                    return;
                }
                encoderInfo.extra = null;
                encoderInfo.offsetX = offsetX;
                encoderInfo.offsetY = offsetY;
                // A level of -1 is recorded in encoderInfo but not applied to the filter; both
                // levels are pushed from the fields, so the filter gets the latest values even
                // when several calls were queued.
                if(beautyFilter != null && offsetX != -1){
                    beautyFilter.setBeautyLevel(CameraPreviewView.this.offsetX);
                    beautyFilter.setBrightnessLevel(CameraPreviewView.this.offsetY);
                }
                if (pipeline != null)
                {
                    pipeline.post(new Runnable()
                    {
                        public final void run()
                        {
                            if (pipeline.getFilter() != null)
                            {
                                pipeline.getFilter();
                                DefaultVideoInput.EncoderInfo encoderinfo = encoderInfo;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same pattern as setBeautyLevel, for offsetY: a value of -1 updates encoderInfo but not
     * beautyFilter.
     */
    public final void setWhiteningLevel(int offsetY)
    {
        this.offsetY = offsetY;
        enqueue(new Runnable()
        {
            @Override
            public void run() {
                if (!running)
                {
                    return;
                }
                encoderInfo.extra = null;
                encoderInfo.offsetY = offsetY;
                encoderInfo.offsetX = offsetX;
                if(beautyFilter != null && offsetY != -1){
                    beautyFilter.setBeautyLevel(CameraPreviewView.this.offsetX);
                    beautyFilter.setBrightnessLevel(CameraPreviewView.this.offsetY);
                }
                if (pipeline != null)
                {
                    pipeline.post(new Runnable()
                    {
                        public final void run()
                        {
                            if (pipeline.getFilter() != null)
                            {
                                pipeline.getFilter();
                                DefaultVideoInput.EncoderInfo encoderinfo = encoderInfo;
                            }
                        }
                    });
                }
            }
        });
    }

    //切换前后摄像头
    public final void switchCamera()
    {
        enqueue(new Runnable()
        {
            public final void run()
            {
                // Runs from eventQueue, so only while a camera is running.
                if (!running)
                {
                    return;
                }

                try {
                    // Side and mirror are flipped together, so the mirror argument chosen at the
                    // next open stays the same: front with mirror false gives true, and after the
                    // switch the back camera with mirror true also gives true.
                    cameraParams.frontCamera = !cameraParams.frontCamera;
                    config.offsetX = offsetX;
                    config.offsetY = offsetY;
                    config.mirror = !config.mirror;

                    TXRtmpApi.switchCamera(cameraParams.frontCamera);
                    // running goes false before the release, so onDrawFrame returns early from the
                    // next frame on; state stays 1.
                    running = false;
                    if (pipeline != null)
                    {
                        pipeline.setDrawing(false);
                    }
                    releaseResources();
                    //reopen
                    CameraManager.getInstance().reset(CameraPreviewView.this, CameraPreviewView.this);
                }catch (Exception e1){
                    // On any exception the resources are released and running stays false; nothing
                    // reopens the camera here.
                    e1.printStackTrace();
                    releaseResources();
                    running = false;
                }

            }
        });
    }

    /**
     * Takes effect only with hardware encoding, the only case where encoder is non-null, and only
     * while a camera is running.
     */
    public final void setBitrate(final int bitrate)
    {
        enqueue(new Runnable()
        {
            public final void run()
            {
                if (!running)
                {
                    return;
                }

                if (encoder != null) {
                    encoder.setBitrate(bitrate);
                }

            }
        });
    }

    public final void setBitrateRange(final int minBitrate, final int maxBitrate)
    {
        enqueue(new Runnable()
        {
            public final void run()
            {
                if (!running)
                {
                    return;
                }

                // The range is stored in config and given to the encoder together; adjustBitrate
                // clamps against these stored values.
                if (encoder != null) {
                    config.maxBitrate = maxBitrate;
                    config.minBitrate = minBitrate;
                    encoder.setBitrateRange(config);
                }
            }
        });
    }

    /**
     * Only stored: texture coordinates pick it up at the next open, and the display area at the
     * next surface change or prepareRender.
     */
    public final void setRenderRotation(int rotation)
    {
        this.rotation = rotation;
    }



    //设置闪光灯
    public final boolean setTorch(final boolean enable)
    {
        // The task asks CameraManager to switch the torch and writes the answer into cameraResult,
        // but the waiting caller is released only by onCameraEvent.
        Runnable task = new Runnable()
        {
            public final void run()
            {

                cameraResult = CameraManager.getInstance().setTorch(CameraPreviewView.this, enable);

            }
        };
        // The task is queued under the eventQueue monitor, which the stop holds while it drops the
        // queue and clears running: a stopped view refuses the call, and a dropped task is answered.
        synchronized (eventQueue)
        {
            if (!running)
            {
                return false;
            }
            enqueue(torchTask = task);
        }
        // Blocks the caller until onCameraEvent delivers command 3, or command 2 without data;
        // there is no timeout, and an interrupt is logged and the wait resumes.
        boolean gcresult;
        synchronized (lock)
        {
            while (waitingResult)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException interruptedexception)
                {
                    interruptedexception.printStackTrace();
                }
            }
            // Reads the reply and re-arms waitingResult before leaving the monitor, so the next
            // call cannot see this reply.
            gcresult = cameraResult;
            waitingResult = true;
        }
        return gcresult;
    }

    /**
     * Only delegates; the camera's GL objects are created later by prepareRender when an open
     * runs.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglconfig)
    {
        super.onSurfaceCreated(gl10, eglconfig);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, final int width, final int height)
    {
        // Size and display area are applied from eventQueue; as onDrawFrame drains it only while
        // running, this task waits for a running camera, and until then surfaceWidth and
        // surfaceHeight keep their previous values.
        enqueue(new Runnable()
        {
            public final void run()
            {
                surfaceHeight = height;
                surfaceWidth = width;
                if (!running) {
                    return;
                }

                filter.setOutputSize(width, height);

                // For 0 and 180 the frame keeps its width and height; for 90 and 270 they are
                // swapped and the last argument is true. Example: a 640x480 frame at rotation 90
                // is laid out as 480x640.
                if(rotation == 0 || rotation == 180){
                    filter.setDisplayArea(frameWidth, frameHeight, surfaceWidth, surfaceHeight, cameraTexCoordBuffer, false);
                }else {
                    filter.setDisplayArea(frameHeight, frameWidth, surfaceWidth, surfaceHeight, cameraTexCoordBuffer, true);
                }

                initialized = true;
            }
        });
        // Marks the surface usable under the view's monitor; a deferred startPreview runs here
        // with a fresh serial, which also cancels any older open still queued.
        synchronized (this)
        {
            surfaceReady = true;
            if (pendingStart)
            {
                pendingStart = false;
                final int serial = ++eventSerial;

                queueEvent(new Runnable()
                {
                    public final void run()
                    {
                        synchronized(CameraPreviewView.this)
                        {
                            if (serial != eventSerial)
                            {
                                return;
                            }
                        }

                        // Same open sequence as the one queued in startPreview; keep both copies
                        // and the reopen in onCameraEvent in step when changing any of them.
                        if (state != 0) {
                            return;
                        }

                        try {
                            if (!CameraManager.getInstance().acquire(CameraPreviewView.this, config)) {
                                throw new RuntimeException("Camera is using while trying open");
                            }
                            if (!CameraManager.getInstance().open(CameraPreviewView.this)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "step1:打开摄像头失败，请确认摄像头权限是否打开");
                                TXRtmpApi.onPushEvent(-1301, bundle);
                                TXRtmpApi.setVideoCaptureState(false);
                                showPreview();
                                return;
                            }

                            // Same rotation mapping as in startPreview: rotation 180 gives (720 -
                            // 180) % 360 = 180.
                            switch ((720 - rotation) % 360) {
                                case 90:
                                    cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_90, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                            true)).position(0);
                                    break;

                                case 180:
                                    cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_180, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                            true)).position(0);
                                    break;

                                case 270:
                                    cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_270, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                            true)).position(0);
                                    break;

                                case 0:
                                default:
                                    cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                            true)).position(0);
                                    break;
                            }

                            camera = CameraManager.getInstance().getCamera(CameraPreviewView.this);
                            frameHeight = config.height;
                            frameWidth = config.width;
                            if (!prepareRender()) {
                                throw new Exception("initBeforePreview failed");
                            }
                            if (running) {
                                throw new RuntimeException("Exception：try start camera while camera is already using");
                            }
                            if (previewTexture != null) {
                                camera.setPreviewTexture(previewTexture);
                                camera.startPreview();
                                running = true;
                                state = 1;

                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "step1:打开摄像头成功");
                                TXRtmpApi.onPushEvent(1003, bundle);
                                TXRtmpApi.setVideoCaptureState(true);

                                showPreview();

                                Log.d(TAG, "openCamera done");
                                requestRender();
                            } else {
                                throw new NullPointerException();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            camera = null;
                            CameraManager.getInstance().reset(CameraPreviewView.this, null);
                            releaseResources();

                            Bundle bundle = new Bundle();
                            bundle.putString("EVT_DESCRIPTION", "BeautySurfaceView" + (CameraPreviewView.this.config.hwEncode ? "视频硬编码器" : "视频软编码器") + "初始化失败");
                            TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail", new StringBuilder(" Device:").append(Build.MANUFACTURER).append("|").append(Build.MODEL).append(" bHWEncode:").
                                    append(CameraPreviewView.this.config.hwEncode).append(" Width:").append(CameraPreviewView.this.config.width).append(" Height:").append(CameraPreviewView.this.config.height).
                                    append(" videoBitRate:").append(CameraPreviewView.this.config.videoBitrate).append("kbps videoMinBitRate:").append(CameraPreviewView.this.config.minBitrate).
                                    append("kbps videoMaxBitRate:").append(CameraPreviewView.this.config.maxBitrate).
                                    append("kbps FPS:").append(CameraPreviewView.this.config.fps).
                                    append(" GOP:").append(CameraPreviewView.this.config.gop).toString());
                            if (CameraPreviewView.this.config.hwEncode) {
                                TXRtmpApi.onPushEvent(1103, bundle);
                            } else {
                                TXRtmpApi.onPushEvent(1105, bundle);
                            }
                            //初始化失败，则隐藏 Textureview
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setVisibility(INVISIBLE);
                                }
                            });
                        }
                        showPreview();
                    }
                });
            }
        }
        // Uses surfaceWidth and surfaceHeight as stored so far; the new size is written only when
        // the queued task above runs.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl10)
    {
        // The screen is cleared to opaque black every frame, so a stopped camera shows black.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Returning before the drain means queued tasks, including size changes and setters, wait
        // until a camera is running.
        if (!running)
        {
            return;
        }
        // Runs every queued task, including any they add, before drawing; a task that releases
        // resources leaves previewTexture null and frameAvailable false, which skips the draw
        // below.
        for (; pollAndRun(eventQueue); ) { }

        if (previewTexture != null)
        {
            // updateTexImage latches the newest camera frame into cameraTextureId, and the matrix
            // it yields goes to frameRenderer.
            previewTexture.updateTexImage();
            previewTexture.getTransformMatrix(transformMatrix);
            frameRenderer.setTransformMatrix(transformMatrix);
            // On the first frame after setup the pipeline is told to start drawing, through
            // pipeline.post.
            if (!firstFrameDrawn && frameAvailable) {
                if (pipeline != null) {
                    pipeline.post(new Runnable() {
                        @Override
                        public void run() {
                            pipeline.setDrawing(true);
                        }
                    });
                }
                firstFrameDrawn = true;
            }
        }

        if (!frameAvailable)
        {
            return;
        }

        // Offscreen stages run at the encode size: frameRenderer converts the camera texture,
        // beautyFilter processes it, and each stage's return value is the texture handed to the
        // next.
        GLES20.glViewport(0, 0, config.width, config.height);
        int cameraTexture = cameraTextureId;
        frameRenderer.setTransformMatrix(transformMatrix);
        cameraTexture = frameRenderer.draw(cameraTexture);
        cameraTexture = beautyFilter.onDrawToTexture(cameraTexture);          //美化处理

        // The viewport goes back to the surface size before filter draws the result on screen.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        filter.draw(cameraTexture);            //渲染处理
        pipeline.setTextureId(cameraTexture);               //上传处理
        //跳过前几帧
        if(frameCounter ++  < 4)
            return;
        // Reached from the fifth frame after a stop on: counts 0 to 3 return above, and count 4 is
        // the first to get here.
        pipeline.requestDraw();

    }

    /**
     * Stops the pipeline first, since onDrawFrame hands it the textures freed below; each step
     * checks for null or -1 first, so this may be called again or after a partial prepareRender.
     */
    final void releaseResources()
    {
        if (pipeline != null)
        {
            pipeline.stopRender();
            pipeline = null;
        }

        // Cleared so the next session again posts setDrawing(true) on its first frame.
        firstFrameDrawn = false;
        if (encoder != null)
        {
            // The hardware encoder is told end of stream before it is dropped.
            encoder.signalEndOfStream();
            encoder = null;
        }
        if (filter != null)
        {
            filter.destroy();
            filter = null;
        }
        if (frameRenderer != null)
        {
            frameRenderer.destroy();
            frameRenderer = null;
        }
        if (beautyFilter != null)
        {
            beautyFilter.destroy();
            beautyFilter = null;
        }
        if (previewTexture != null)
        {
            // The listener is detached before release so no more frame tasks are queued for the
            // freed texture.
            previewTexture.setOnFrameAvailableListener(null);
            previewTexture.release();
            previewTexture = null;
            frameAvailable = false;
        }
        if (encodeTexture != null)
        {
            encodeTexture.release();
            encodeTexture = null;
        }
        // GL texture names are deleted and reset to -1 so prepareRender creates fresh ones;
        // deleting needs a current GL context on the calling thread.
        if (cameraTextureId != -1)
        {
            int textureId[] = new int[1];
            textureId[0] = cameraTextureId;
            GLES20.glDeleteTextures(1, textureId, 0);
            cameraTextureId = -1;
        }
        if (encodeTextureId != -1)
        {
            int textureId[] = new int[1];
            textureId[0] = encodeTextureId;
            GLES20.glDeleteTextures(1, textureId, 0);
            encodeTextureId = -1;
        }
    }

    // 显示预览
    private void showPreview() {
        // Posted to the main thread; requestRender asks for a frame once the view is visible.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
                requestRender();
            }
        });
    }

    @Override
    public final void onStatus(int status, int result)
    {
        // Only status 3 is handled: it ends prepareRender's wait and stores whether result is
        // non-negative, so 0 gives true and -1 false; other statuses are ignored.
        switch (status)
        {
            case 3:
                synchronized (lock)
                {
                    waitingSurface = false;
                    cameraResult = result >= 0;
                    lock.notify();
                }
                return;
            default:
                return;
        }
    }

    // 软编码时创建一个用于接收画面的Surface
    private Surface getEncodeSurface(CameraManager.EncodeParams params)
    {
        // Any earlier encode texture is freed first, so repeated opens do not pile up textures.
        if (encodeTexture != null)
        {
            encodeTexture.release();
            encodeTexture = null;
        }
        if (encodeTextureId != -1)
        {
            int textureId[] = new int[1];
            textureId[0] = encodeTextureId;
            GLES20.glDeleteTextures(1, textureId, 0);
            encodeTextureId = -1;
        }
        // Creates a 2D texture with linear filtering and edge clamping, wraps it in a
        // SurfaceTexture sized to the encode width and height, and returns a Surface that
        // prepareRender passes to pipeline.initEgl.
        int textures[] = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        encodeTextureId = textures[0];
        encodeTexture = new SurfaceTexture(encodeTextureId);
        encodeTexture.setDefaultBufferSize(params.width, params.height);
        return new Surface(encodeTexture);
    }

    private boolean prepareRender()
    {
        // success starts false and only frameRenderer.init can first set it, so frameRenderer must
        // be null on entry; otherwise every later stage is skipped and the final check releases
        // everything and returns false.
        boolean success = false;
        if (cameraTextureId == -1)
        {
            //创建摄像头预览用的texture
            cameraTextureId = TextureIds.create();
        }
        // A new pipeline object is made on every call.
        pipeline = new GLRenderThread();
        // This stage runs while encoder is null, which with software encoding holds at every call,
        // so software mode rebuilds its encode surface and pipeline setup each time.
        if (encoder == null)
        {
            if (config.hwEncode)
            {
                //编码渲染
                encoder = new HwH264Encoder();
            }

            // The EGL context current on this thread is stored in config and later passed to
            // pipeline.initEgl with the encode surface.
            config.eglContext = EGL14.eglGetCurrentContext();
            // Hardware mode gets its input surface from the encoder, software mode from
            // getEncodeSurface; only a null hardware surface counts as failure here.
            Surface s = config.hwEncode ? encoder.startEncoder(config) : getEncodeSurface(config);

            if ((config.hwEncode) && ((s == null)))
            {
                encoder.signalEndOfStream();
                Log.e(TAG, "Init Video Encoder Failed!");
                encoder = null;
                return false;
            }
            // Because the post is made while holding lock, onStatus blocks until this thread is
            // inside wait, which releases the monitor.
            synchronized (lock)
            {
                final Surface encodeSurface = s;
                pipeline.post(new Runnable()
                {
                    public final void run()
                    {
                        pipeline.initEgl(CameraPreviewView.this, config.eglContext, encodeSurface);
                        DefaultVideoInput.EncoderInput encoderinput = new DefaultVideoInput.EncoderInput();
                        encoderinput.params = config;
                        pipeline.setFilter(CameraPreviewView.this, VideoInputFactory.getInstance().createInput(0, encoderinput));
                        pipeline.setContinuous(config.hwEncode);
                        pipeline.setViewport(frameWidth, frameHeight);
                        pipeline.setFrameRate(config.fps);
                    }
                });
                // Loops until onStatus sets waitingSurface false, with no timeout; the flag is
                // reset afterwards for the next setup.
                while (waitingSurface)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                waitingSurface = true;
            }
            // A false result from onStatus tears down the encoder and pipeline built above.
            if (!cameraResult)
            {
                if (encoder != null) {
                    encoder.signalEndOfStream();
                    encoder = null;
                }
                if (pipeline != null) {
                    pipeline.stopRender();
                    pipeline = null;
                }
                return false;
            }
        }
        // Converts the camera's external texture at config size, using the preview size and
        // orientation from cameraParams.
        if (frameRenderer == null) {
            frameRenderer = new OesTextureRenderer();
            success = frameRenderer.init();
            frameRenderer.setInputSize(config.width, config.height);
            frameRenderer.setCameraParams(config.cameraParams.previewWidth, config.cameraParams.previewHeight, config.cameraParams.orientation);
        }
        if ((success) && (beautyFilter == null)) {
            beautyFilter = new BeautyFilter();
            // Allocates the filter's framebuffer at the encode size and starts it at the levels
            // copied into config.
            success = beautyFilter.init(config.width, config.height);        //创建FrameBuffer
            beautyFilter.setBeautyLevel(config.offsetX);
            beautyFilter.setBrightnessLevel(config.offsetY);
        }
        if ((success) && (filter == null)) {
            filter = new ImageFilter();
            success = filter.init();
            // Output size and display area are set here only when a surface size is already known;
            // otherwise onSurfaceChanged's queued task sets them once running.
            if (surfaceWidth != 0) {
                filter.setOutputSize(surfaceWidth, surfaceHeight);
                if(rotation == 0 || rotation == 180){
                    filter.setDisplayArea(frameWidth, frameHeight, surfaceWidth, surfaceHeight, cameraTexCoordBuffer, false);
                }else {
                    filter.setDisplayArea(frameHeight, frameWidth, surfaceWidth, surfaceHeight, cameraTexCoordBuffer, true);
                }
            }
        }
        if ((success) && (previewTexture == null)) {
            previewTexture = new SurfaceTexture(cameraTextureId);
            // The buffer size is given as height then width, the reverse of frameWidth and
            // frameHeight.
            previewTexture.setDefaultBufferSize(frameHeight, frameWidth);
            previewTexture.setOnFrameAvailableListener(frameListener);
        }
        // A pending GL error also counts as failure and releases every stage.
        if ((success) && (GLES20.glGetError() == GLES20.GL_NO_ERROR)) {
            return true;
        }

        releaseResources();
        return false;
    }



    /**
     * Takes one task under the queue's monitor but runs it outside, so a task can call enqueue,
     * and other threads can queue, while it runs.
     */
    private static boolean pollAndRun(Queue<Runnable> queue)
    {
        Runnable runnable;
        synchronized (queue)
        {
            if (queue.isEmpty())
            {
                return false;
            }
            runnable = queue.poll();
        }
        // false ends the drain loop in onDrawFrame; a null element also stops the drain for this
        // frame.
        if (runnable == null)
        {
            return false;
        } else
        {
            runnable.run();
            return true;
        }
    }

    /**
     * Callable from any thread; the task runs only when onDrawFrame next drains the queue while
     * running.
     */
    protected final void enqueue(Runnable runnable)
    {
        synchronized (eventQueue)
        {
            eventQueue.add(runnable);
        }
    }

    //处理聚焦相关
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Action and coordinates are copied here because the task runs later and uses only these
        // values.
        final int action = event.getActionMasked();
        final int touchX = (int)event.getX();
        final int touchY = (int)event.getY();
        this.enqueue(new Runnable()
        {
            public void run()
            {
                // Touch focus is ignored unless the camera is running and touchFocus was requested
                // in startPreview; only ACTION_DOWN triggers focusing.
                if(running && cameraParams.touchFocus)
                {
                    if(action == MotionEvent.ACTION_DOWN)
                    {

                        Camera.Parameters parameters = null;
                        try {
                            // Any autofocus in progress is cancelled first; if the camera rejects
                            // either call the touch is dropped.
                            camera.cancelAutoFocus();
                            parameters = camera.getParameters();
                        }catch (Exception e ){
                            e.printStackTrace();
                            return ;
                        }

                        // The focus square is 70dp and the metering square 1.5 times that, both
                        // centred on the touch and kept inside the view.
                        final Rect focusRect = computeFocusRect(touchX, touchY, getWidth(), getHeight(), 1);
                        final Rect meteringRect = computeFocusRect(touchX, touchY, getWidth(), getHeight(), 1.5f);

                        // The indicator gets the focus square's left, top and side length, on the
                        // main thread.
                        if(touchFocusView != null){
                            mainHandler.post(new Runnable(){
                                public void run(){
                                    touchFocusView.onTouchFocus(focusRect.left,
                                            focusRect.top,
                                            focusRect.right - focusRect.left);
                                }
                            });
                        }
                        if(cameraParams.focusAreaSupported)
                        {
                            ArrayList<Camera.Area> arealist = new ArrayList<Camera.Area>();
                            // Each area is mapped into camera coordinates and given weight 1000,
                            // the top of Camera.Area's weight range.
                            arealist.add(new Camera.Area(mapFocusRect(getWidth(), getHeight(), focusRect), 1000));
                            parameters.setFocusAreas(arealist);
                        }
                        if(cameraParams.meteringAreaSupported)
                        {
                            ArrayList<Camera.Area> arealist = new ArrayList<Camera.Area>();
                            arealist.add(new Camera.Area(mapFocusRect(getWidth(), getHeight(), meteringRect), 1000));
                            parameters.setMeteringAreas(arealist);
                        }
                        // Applies the areas and then starts autofocus with this view as callback;
                        // a rejected setParameters drops the request.
                        try {
                            camera.setParameters(parameters);
                            camera.autoFocus(CameraPreviewView.this);
                        }catch (Exception e){
                            e.printStackTrace();
                            return ;
                        }

                    }
                }
            }
        });
        // Returning false leaves the event unconsumed, so Android does not deliver the rest of the
        // gesture to this view; only ACTION_DOWN is acted on anyway.
        return false;

    }

    /**
     * Only failure is logged; success needs no action.
     */
    public void onAutoFocus(boolean success, Camera camera)
    {
        if (!success)
            Log.e(TAG, "Camera Focus Failed");
    }

    private Rect mapFocusRect(int viewWidth, int viewHeight, Rect rect)
    {
        // Without a known surface size nothing can be mapped, so an empty rect at the centre of
        // camera space is returned.
        if(surfaceHeight == 0 || surfaceWidth == 0){
            return new Rect(0, 0, 0, 0);
        }
        // The scale is the larger of the width and height ratios, so the scaled surface covers the
        // view and overflows in one direction. Example: a 1000x1000 view over a 500x1000 surface
        // gives ratios 2 and 1; 2 x 1000 > 1000, so 2 is used and the covered area is 1000x2000.
        float viewRatio = 1.0f * viewWidth / surfaceWidth;
        float viewHeightRatio = 1.0f * viewHeight / surfaceHeight;

        if (viewRatio * surfaceHeight > viewHeight) {
            viewHeightRatio = viewRatio;
        }
        float actWidth = surfaceWidth * viewHeightRatio;
        float actHeight = surfaceHeight * viewHeightRatio;
        focusMatrix.reset();

        // Builds the camera-to-view transform: mirror x for the front camera, rotate by the sensor
        // orientation, scale the -1000..1000 camera range to the covered area and centre it;
        // inverting maps view points back to camera coordinates. Example: back camera, orientation
        // 0, area 1000x2000: view point (500, 1000) maps to (0, 0).
        focusMatrix.setScale(cameraParams.frontCamera ? -1 : 1, 1);
        focusMatrix.postRotate(cameraParams.orientation);
        focusMatrix.postScale(actWidth / 2000f, actHeight / 2000f);
        focusMatrix.postTranslate(actWidth / 2f, actHeight / 2f);
        focusMatrix.invert(focusMatrix);

        // Half the overflow is added to move the rect into covered-area coordinates; in the
        // example above top gains (2000 - 1000) / 2 = 500. The height is taken from the width, as
        // the rect is a square.
        float left = (actWidth - viewWidth) / 2f + rect.left;
        float top = (actHeight - viewHeight) / 2f + rect.top;
        RectF mappedRect = new RectF(left, top, left + (rect.right - rect.left), top + (rect.right - rect.left));

        focusMatrix.mapRect(mappedRect);
        // Rounded to whole camera units for Camera.Area.
        return new Rect(Math.round(mappedRect.left), Math.round(mappedRect.top), Math.round(mappedRect.right), Math.round(mappedRect.bottom));
    }


    private Rect computeFocusRect(int touchX, int touchY, int viewWidth, int viewHeight, float scale)
    {
        // Computed once on first use: 70dp rounded to pixels, e.g. density 3 gives 0.5 + 210 =
        // 210.5, truncated to 210.
        if (focusSize == 0)
            focusSize = (int)(0.5F + 70F * getResources().getDisplayMetrics().density);
        // Example: scale 1.5 on a 210 px base gives 315.
        int focusDrawSize = Float.valueOf(focusSize * scale).intValue();
        // The square is centred on the touch and pushed back inside the view: with a 210 square in
        // a 1080-wide view, a touch at x 50 gives left 0 and one at x 1070 gives left 870.
        int left = clampInt(touchX - focusDrawSize / 2, viewWidth - focusDrawSize);
        int top = clampInt(touchY - focusDrawSize / 2, viewHeight - focusDrawSize);
        return new Rect(left, top, left + focusDrawSize, top + focusDrawSize);
    }

    private static int clampInt(int i, int j)
    {
        // Clamps i into 0..j, checking the upper bound first, so when j is negative (square wider
        // than the view) the result is j itself.
        if (i > j)
            return j;
        int k;
        if (i < 0)
            k = 0;
        else
            return i;
        return k;
    }


    @Override
    public final void onCameraEvent(int cmd, Object data) {
        switch (cmd)
        {
            // Command 2 with data queues a reopen that pairs with switchCamera's reset; without
            // data it only releases a waiting setTorch, which then reads whatever cameraResult
            // holds.
            case 2:
                if (data != null)
                {
                    // Unlike the startPreview open, this reopen has no serial or state check and
                    // does not call showPreview when open fails; it runs from eventQueue, which
                    // onDrawFrame drains only while running.
                    enqueue(new Runnable()
                    {
                        public void run() {

                            try {
                                if (!CameraManager.getInstance().acquire(CameraPreviewView.this, config)) {
                                    throw new RuntimeException("Camera is using while trying open");
                                }
                                if (!CameraManager.getInstance().open(CameraPreviewView.this)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("EVT_DESCRIPTION", "step1:打开摄像头失败，请确认摄像头权限是否打开");
                                    TXRtmpApi.onPushEvent(-1301, bundle);
                                    TXRtmpApi.setVideoCaptureState(false);
                                    return;
                                }

                                // Uses the frontCamera and mirror values switchCamera flipped, so
                                // the texture coordinates follow the new camera.
                                switch ((720 - rotation) % 360) {
                                    case 90:
                                        cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_90, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                                true)).position(0);
                                        break;

                                    case 180:
                                        cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_180, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                                true)).position(0);
                                        break;

                                    case 270:
                                        cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_270, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                                true)).position(0);
                                        break;

                                    case 0:
                                    default:
                                        cameraTexCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, (CameraPreviewView.this.config.cameraParams.frontCamera) ? !CameraPreviewView.this.config.mirror : CameraPreviewView.this.config.mirror,
                                                true)).position(0);
                                        break;
                                }

                                camera = CameraManager.getInstance().getCamera(CameraPreviewView.this);
                                frameHeight = config.height;
                                frameWidth = config.width;
                                if (!prepareRender()) {
                                    throw new Exception("initBeforePreview failed");
                                }

                                // state is still 1 from before the switch, so only running guards
                                // against a double start here.
                                if (running) {
                                    throw new RuntimeException("Exception：try start camera while camera is already using");
                                }
                                if (previewTexture != null) {
                                    camera.setPreviewTexture(previewTexture);
                                    camera.startPreview();
                                    running = true;
                                    state = 1;

                                    Bundle bundle = new Bundle();
                                    bundle.putString("EVT_DESCRIPTION", "step1:打开摄像头成功");
                                    TXRtmpApi.onPushEvent(1003, bundle);
                                    TXRtmpApi.setVideoCaptureState(true);

                                    showPreview();

                                    Log.d(TAG, "openCamera done");
                                    requestRender();
                                } else {
                                    throw new NullPointerException();
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                camera = null;
                                CameraManager.getInstance().reset(CameraPreviewView.this, null);
                                releaseResources();

                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "BeautySurfaceView" + (CameraPreviewView.this.config.hwEncode ? "视频硬编码器" : "视频软编码器") + "初始化失败");
                                TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail", new StringBuilder(" Device:").append(Build.MANUFACTURER).append("|").append(Build.MODEL).append(" bHWEncode:").
                                        append(CameraPreviewView.this.config.hwEncode).append(" Width:").append(CameraPreviewView.this.config.width).append(" Height:").append(CameraPreviewView.this.config.height).
                                        append(" videoBitRate:").append(CameraPreviewView.this.config.videoBitrate).append("kbps videoMinBitRate:").append(CameraPreviewView.this.config.minBitrate).
                                        append("kbps videoMaxBitRate:").append(CameraPreviewView.this.config.maxBitrate).
                                        append("kbps FPS:").append(CameraPreviewView.this.config.fps).
                                        append(" GOP:").append(CameraPreviewView.this.config.gop).toString());
                                if (CameraPreviewView.this.config.hwEncode) {
                                    TXRtmpApi.onPushEvent(1103, bundle);
                                } else {
                                    TXRtmpApi.onPushEvent(1105, bundle);
                                }
                                //初始化失败，则隐藏 Textureview
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setVisibility(INVISIBLE);
                                    }
                                });
                            }
                        }
                    });
                } else
                {
                    synchronized (lock)
                    {
                        this.waitingResult = false;
                        lock.notify();
                    }
                }
                break;
            // Command 1 is accepted and ignored.
            case 1:
                break;

            // Command 3 releases a thread blocked in setTorch with the torch call's result.
            case 3:
                // data must be a Boolean; stopCamera sends false for a torch call whose task it
                // dropped.
                synchronized (lock)
                {
                    cameraResult = (Boolean) data;
                    this.waitingResult = false;
                    lock.notify();
                }
                break;
        }
    }

    /**
     * Steps the encoder's bitrate by the engine's network level: 1 +20, 2 +10, 4 -20, 5 -40 and
     * 6 -60 kbps; other levels keep it. The result stays in the range setBitrateRange gave.
     */
    public final void adjustBitrate(final int level)
    {
        enqueue(new Runnable()
        {
            public final void run()
            {
                // Needs a running hardware encoder; with software encoding encoder is null and the
                // call does nothing.
                if (!running || encoder == null)
                {
                    return;
                }
                // The step is added to config.videoBitrate, the base from startPreview, not to the
                // last adjusted value, so repeated calls do not accumulate. Example: base 800,
                // level 5 gives 800 - 40 = 760; level 0, 3 or any value outside 1..6 keeps 800.
                int[] steps = {0, 20, 10, 0, -20, -40, -60};
                int bitrate = config.videoBitrate + (level > 0 && level < steps.length ? steps[level] : 0);
                // Clamping happens only once a maximum has been set; if min exceeds max, Math.max
                // lets min win. Example: base 1000, level 1, range 500..1000: 1020 is cut to 1000.
                if (config.maxBitrate > 0)
                {
                    bitrate = Math.max(config.minBitrate, Math.min(config.maxBitrate, bitrate));
                }
                encoder.setBitrate(bitrate);
            }
        });
    }
}
