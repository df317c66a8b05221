/*
 * Captures camera preview frames as NV21 and passes each one to TXRtmpApi.sendVideoWithYUV, with
 * controls for torch, zoom and tap-to-focus. startPreview, toggleCamera and stopPreview post their
 * work onto one HandlerThread. On that thread openCamera opens the camera, picks the preview size
 * and frame rate, reports the encoder size and rotation, and starts preview into an offscreen
 * SurfaceTexture. stopPreview blocks its caller for up to two seconds until the camera thread has
 * released the camera. Touches on the video view become focus and metering areas, while torch and
 * zoom calls act on the camera from the calling thread.
 */
package com.tencent.rtmp.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraCapture implements Camera.AutoFocusCallback, View.OnTouchListener {
    private static final String TAG = CameraCapture.class.getSimpleName();
    /**
     * Null whenever no camera is open: before the first successful open, after an open failure,
     * and after stop or toggle; most methods check this before touching the camera.
     */
    private Camera  camera;
    private SurfaceTexture surfaceTexture;
    /**
     * Monitor for the stopped flag; the camera thread sets stopped and notifies here, and
     * stopPreview's caller waits here.
     */
    private Object lock;
    /**
     * Set true by the stop task on the camera thread and set back to false only at the end of a
     * successful openCamera.
     */
    private boolean stopped;

    /**
     * 录制相关参数
     */
    private Context context;
    /**
     * Resolution index from startPreview: 0, 1 or 2 selects the preview candidates in
     * findPreviewSize and the encoder size in openCamera.
     */
    private int resolution;
    private int targetFps;     //采集帧率

    /**
     * The fps last passed to openCamera, which toggleCamera reuses when it reopens the camera;
     * targetFps is the value startPreview received.
     */
    private int fps;

    private boolean frontCamera;         //是否为前置摄像头
    /**
     * Set true after each successful open and cleared by the first preview frame, so one
     * switch-camera broadcast is sent per open.
     */
    private boolean recording;
    /**
     * Allocated once, at the size of the first frame, and handed back to the camera after every
     * frame.
     */
    private byte[] previewBuffer;        //预览数据

    private int previewWidth;          //采集宽
    private int previewHeight;         //采集高

    private TXCloudVideoView  videoView;
    /**
     * Looper of the TXVideoRecorder thread; every posted camera task runs here in posting order.
     */
    private Handler handler;
    private boolean autoFocusEnabled;   //自动对焦
    /**
     * Side length in pixels of the tap-to-focus square, set from screen density in startPreview.
     */
    private int focusAreaSize;
    private boolean focusAreaSupported;
    private boolean meteringAreaSupported;
    /**
     * Reused for every tap, so mapToFocusRect resets it before building the mapping.
     */
    private Matrix matrix;

    /**
     * homeOrientation minus 1; each unit adds 90 degrees to the encoder rotation.
     */
    private int rotationOffset;

    /**
     * Clockwise turn of the camera image in degrees (0, 90, 180 or 270), used for encoder rotation
     * and tap mapping.
     */
    private int     displayAngle;
    /**
     * If the device has no camera of a facing, the matching id keeps its default of 0.
     */
    private int frontCameraId;
    private int backCameraId;

    /**
     * Camera work runs on one thread, which stays alive across stopPreview so that the recorder
     * can be started again and later tasks still run.
     */
    public CameraCapture(Context context) {
        this.context = context;
        lock = new Object();
        matrix = new Matrix();
        HandlerThread thread = new HandlerThread("TXVideoRecorder");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Counting down leaves the lowest id of each facing.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Runs once, so camera ids are fixed for the life of this object.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
            } else {
                backCameraId = i;
            }
        }
    }

    /**
     * Opens the camera on the camera thread. homeOrientation 1 (home button at the bottom) adds no
     * turn to the encoder rotation; each step away adds a quarter turn, as the view's rotation.
     */
    public final void startPreview(TXCloudVideoView view, int resolution, int bitrate, boolean touchFocus, int fps, boolean front, int homeOrientation) {
        videoView = view;
        this.resolution = resolution;
        targetFps = fps;
        autoFocusEnabled = touchFocus;
        frontCamera = front;
        rotationOffset = homeOrientation - 1;
        // Example: density 3.0 gives 3 * 70 + 0.5 = 210.5, truncated to 210 pixels.
        focusAreaSize = (int) (view.getResources().getDisplayMetrics().density * 70 + 0.5f);
        // Every field is set before posting, so the camera thread sees the new values when
        // openCamera runs.
        handler.postDelayed(new Runnable() {
            public final void run() {
                openCamera(CameraCapture.this.resolution, targetFps, autoFocusEnabled, frontCamera);
            }
        }, 0);
    }

    /**
     * Runs r on the camera thread after any tasks already queued.
     */
    public final void post(Runnable r) {
        if (handler != null) handler.postDelayed(r, 0);
    }

    public final void toggleCamera() {
        if (handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            public final void run() {
                try {
                    // The flag flips and switchCamera is reported even when no camera is open, so
                    // the next startPreview argument overrides it.
                    frontCamera = !frontCamera;
                    TXRtmpApi.switchCamera(frontCamera);
                    if (camera != null) {
                        // Detaching the callback before stopping keeps late frames from reaching
                        // sendVideoWithYUV.
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();

                        camera = null;
                        if (surfaceTexture != null) {
                            surfaceTexture.release();
                        }
                        // This reopens with the resolution and autoFocusEnabled of startPreview
                        // and the fps last opened with. It only runs if a camera was open.
                        openCamera(resolution, fps, autoFocusEnabled, frontCamera);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * Runs on the calling thread, not the camera thread. Returns true only if the requested mode
     * is in the supported list and setParameters does not throw; when the mode is unsupported the
     * unchanged parameters are still written back.
     */
    public final boolean setTorchEnabled(boolean torch) {
        boolean result = false;
        if (handler == null) {
            return false;
        }
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List flashModes = params.getSupportedFlashModes();
            if (torch) {
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    TXLog.i(TAG, "set FLASH_MODE_TORCH");
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    result = true;
                }
            } else if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                TXLog.i(TAG, "set FLASH_MODE_OFF");
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                result = true;
            }
            try {
                camera.setParameters(params);
            }
            catch (Exception e) {
                result = false;
                e.printStackTrace();
            }

        }
        return result;
    }

    public final boolean isZoomSupported() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // Both must hold: a zero max zoom counts as no zoom, even if isZoomSupported is true.
            if (params.getMaxZoom() > 0 && params.isZoomSupported()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when no camera is open, so a caller cannot tell that apart from a camera without
     * zoom.
     */
    public final int getMaxZoom() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            return params.getMaxZoom();
        }
        return 0;
    }

    public final boolean setZoom(int zoom) {
        boolean result = false;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxZoom() > 0 && params.isZoomSupported()) {
                // Accepts 0 through getMaxZoom inclusive; out-of-range values are logged and leave
                // the zoom unchanged.
                if (zoom >= 0 && zoom <= params.getMaxZoom()) {
                    try {
                        params.setZoom(zoom);
                        camera.setParameters(params);
                        result = true;
                    }
                    catch (Exception e) {
                        result = false;
                        e.printStackTrace();
                    }
                }
                else {
                    TXLog.e(TAG, "invalid zoom value : " + zoom + ", while max zoom is " + params.getMaxZoom());
                }
            }
            else {
                TXLog.e(TAG, "camera not support zoom!");
            }
        }
        return result;
    }

    public void onAutoFocus(boolean success, Camera camera) {
    }

    /**
     * Blocks the calling thread until the camera thread has released the camera or 2000 ms pass.
     */
    public final void stopPreview() {
        if (handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            public final void run() {
                // If no camera is open the task does nothing and never notifies, so the caller
                // waits the full 2000 ms unless stopped is still true from an earlier stop.
                if (camera != null) {
                    TXLog.i(TAG, "stop preview");
                    try {
                        videoView.setGLOnTouchListener(null);
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();

                        camera = null;
                        if (surfaceTexture != null) {
                            surfaceTexture.release();
                        }

                        // Reported only after the camera is released, then the waiting caller is
                        // woken.
                        TXRtmpApi.setVideoCaptureState(false);

                        synchronized(lock) {
                            stopped = true;
                            lock.notifyAll();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0);
        // Checking stopped under the lock means a notify that fired before this point is not
        // missed.
        synchronized(lock) {
            if (!stopped) {
                try {
                    // An interrupt only prints the stack trace; the method then returns as if the
                    // wait had ended.
                    lock.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 设置视频效果和打开摄像头
     */
    public final void openCamera(int minResolution, int fps, boolean autoFocus, boolean frontCamera) {
        // Must run on the camera thread. This writes the facing back into the field, so later
        // toggles flip from the facing actually opened.
        this.frontCamera = frontCamera;
        // Tap-to-focus is attached before the open attempt, so it is in place even when opening
        // fails; onTouch ignores taps while camera is null.
        videoView.setGLOnTouchListener(this);
        Camera.Parameters parameters;
        try {
            if (frontCamera)
                camera = Camera.open(frontCameraId);
            else
                camera = Camera.open(backCameraId);
            parameters = camera.getParameters();
        } catch (Exception e) {
            TXLog.e(TAG, "打开摄像头失败");
            {
                Bundle params = new Bundle();
                params.putString("EVT_DESCRIPTION", "step1:"+"打开摄像头失败，请确认摄像头权限是否打开");
                // Reports event -1301 to TXRtmpApi, then leaves camera null so the other methods
                // treat the camera as closed.
                TXRtmpApi.onPushEvent(-1301, params);
                camera = null;
            }
            e.printStackTrace();
            return;
        }

        // 设置关闭闪光灯
        List flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            TXLog.i(TAG, "support FLASH_MODE_OFF");
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        // 设置白平衡
        List whiteBalances = parameters.getSupportedWhiteBalance();
        if (whiteBalances != null && whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            TXLog.i(TAG, "support WHITE_BALANCE_AUTO");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        // 设置场景模式
        List sceneModes = parameters.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            TXLog.i(TAG, "support SCENE_MODE_AUTO");
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }

        // 设置对焦模式
        List focusModes = parameters.getSupportedFocusModes();
        // Uses single-shot auto focus only when touch focus was requested and supported; otherwise
        // continuous video focus, if available.
        if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            TXLog.i(TAG, "support FOCUS_MODE_AUTO");
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            TXLog.i(TAG, "support FOCUS_MODE_CONTINUOUS_VIDEO");
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // 设置YUV回调格式
        parameters.setPreviewFormat(ImageFormat.NV21);

        // 设置预览大小
        List supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            Camera.Size size = (Camera.Size) supportedPreviewSizes.get(i);
            TXLog.i(TAG, String.format("camera supported preview size %dx%d", size.width, size.height));
        }
        // For a resolution index other than 0, 1 or 2 this returns null, so the camera is released
        // and event -1305 is sent.
        PreviewSize targetPreview = findPreviewSize(minResolution);
        if (targetPreview == null) {
            camera.release();
            camera = null;
            {
                Bundle params = new Bundle();
                params.putString("EVT_DESCRIPTION", "step1："+"不支持的视频分辨率");
                TXRtmpApi.onPushEvent(-1305, params);
                return;
            }
        }
        TXLog.i("search", String.format("get camera supported preview size %d * %d ", targetPreview.width, targetPreview.height));
        this.previewWidth = targetPreview.width;
        this.previewHeight = targetPreview.height;
        this.fps = fps;

        // Returns before the encoder, parameters and preview are set up, with the opened camera
        // still held in camera.
        if (!(videoView.getContext() instanceof Activity)) {
            Log.e(TAG, "!!!you must init TXCloudVideoView with Activity's Context");
            return;
        }

        videoView.getContext();

        {
            int cameraId = frontCamera ? frontCameraId : backCameraId;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int displayRotation;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The front camera is mirrored, so its sensor angle is counted the other way:
                // orientation 270 gives (360 - 270) % 360 = 90.
                displayRotation = (360 - info.orientation % 360) % 360;
            } else {
                displayRotation = (info.orientation + 360) % 360;
            }
            TXLog.i("displayAngle", "degrees=0, orientation=" + info.orientation);
            displayAngle = displayRotation;

            // 编码旋转角度
            int encRotation = 0;
            // Adding 360 keeps the sum non-negative before the modulo. Example: back camera at 90
            // with homeOrientation 1 gives 90 - 90 + 0 + 360 = 360, so 0; with homeOrientation 2
            // it gives 90.
            encRotation = displayRotation - 90 + rotationOffset * 90 + 360;
            encRotation = encRotation % 360;

            // The encoder size comes from the index, not the chosen preview: index 0 can preview
            // at 640x480 or 768x432 while encoding at 640x360.
            switch (minResolution) {
                case 0:
                    TXRtmpApi.setVideoEncoderParam(640, 360, encRotation);
                    break;
                case 1:
                    TXRtmpApi.setVideoEncoderParam(960, 540, encRotation);
                    break;
                case 2:
                    TXRtmpApi.setVideoEncoderParam(1280, 720, encRotation);
                    break;
                default:
                    TXRtmpApi.setVideoEncoderParam(640, 360, encRotation);
            }

        }
        TXRtmpApi.switchCamera(frontCamera);
        parameters.setPreviewSize(this.previewWidth, this.previewHeight);

        TXLog.d(TAG, String.format("set the preview size in %dx%d", this.previewWidth, this.previewHeight));


        // The closest supported rate is used; the requested fps is still stored in this.fps.
        int minFps = chooseFrameRate(fps);
        parameters.setPreviewFrameRate(minFps);

        // Preview goes to an offscreen texture, so no display turn is applied; rotation is passed
        // to the encoder instead.
        camera.setDisplayOrientation(0);

        focusAreaSupported = false;
        meteringAreaSupported = false;
        // Both flags stay false without touch focus or below API 14, so onTouch then sets no focus
        // or metering areas.
        if (autoFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (parameters.getMaxNumFocusAreas() > 0) {
                focusAreaSupported = true;
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                meteringAreaSupported = true;
            }
            TXLog.d(TAG, "suportFocusAreas=" + (focusAreaSupported ? "true" : "false") + ",supportMeterArea=" + (meteringAreaSupported ? "true" : "false") + ",focusAreaSize=" + focusAreaSize);
        }
        try {
            // A failure here is only logged; preview still starts with the camera's previous
            // settings.
            camera.setParameters(parameters);
        }
        catch (Exception e)
        {
            TXLog.e(TAG, "error - set camera preview parameter failed.");
            e.printStackTrace();
        }

        Camera.PreviewCallback callback = new Camera.PreviewCallback() {
                   public void onPreviewFrame(byte[] data, Camera camera) {
                        if (previewBuffer == null) {
                            previewBuffer = new byte[data.length];
                        }
                        if (recording) {
                            // Sent from the first frame after each open, carrying the current
                            // facing in bFront.
                            Intent intent = new Intent("com.tencent.rtmp.video.TXVideoRecorder.OnSwitchCamera");
                            intent.putExtra("bFront", CameraCapture.this.frontCamera);
                            context.sendBroadcast(intent);
                            recording = false;
                        }
                       // Frames are sent with the preview size chosen in openCamera; the encoder
                       // size was set separately above.
                       TXRtmpApi.sendVideoWithYUV(data, 1, previewWidth, previewHeight, false);
                        camera.addCallbackBuffer(previewBuffer);
                    }
                };

        camera.setPreviewCallback(callback);
        try {
            // The camera needs a preview target before startPreview; frames reach this class
            // through the callback, not the texture.
            surfaceTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (Exception e) {
            TXLog.e(TAG, "preview video failed.");
            e.printStackTrace();
            return;
        }
        {
            Bundle params = new Bundle();
            params.putString("EVT_DESCRIPTION", "step1:"+"摄像头打开成功");
            // Event 1003 is sent only after startPreview succeeded; a failure above returns
            // without it and without resetting stopped.
            TXRtmpApi.onPushEvent(1003, params);
        }
        recording = true;
        stopped = false;

    }

    /**
     * Both constructor arguments always overwrite the 1280x720 field defaults.
     */
    private final class PreviewSize {
        public int width = 1280;
        public int height = 720;

        PreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Candidates are tried in list order, and the first one that exactly matches any supported
     * size wins. Example: index 0 on a camera offering 640x480 but not 640x360 returns 640x480.
     */
    private PreviewSize findPreviewSize(int resolution) {
        Camera.Parameters parameters = camera.getParameters();
        List supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        List<PreviewSize> targetSizes = new ArrayList<PreviewSize>();

        switch (resolution) {
            case 0:
                targetSizes.add(new PreviewSize(640, 360));
                targetSizes.add(new PreviewSize(640, 480));
                targetSizes.add(new PreviewSize(768, 432));
                break;
            case 1:
                targetSizes.add(new PreviewSize(960, 540));
                targetSizes.add(new PreviewSize(960, 720));
                targetSizes.add(new PreviewSize(1280, 720));
                break;
            case 2:
                targetSizes.add(new PreviewSize(1280, 720));
                break;
        }
        for (int i = 0; i < targetSizes.size(); i++) {
            PreviewSize targetPreviewSize = targetSizes.get(i);
            for (int j = 0; j < supportedPreviewSizes.size(); j++) {
                Camera.Size size = (Camera.Size) supportedPreviewSizes.get(j);
                if (size.width == targetPreviewSize.width && size.height == targetPreviewSize.height) {
                    return targetPreviewSize;
                }
            }
        }
        return null;
    }

    /**
     * Needs at least one supported rate, since the first entry is the starting choice. A rate
     * replaces the current best only when strictly closer, so ties keep the earlier entry.
     * Example: rates 15, 24, 30 with target 20 give distances 5, 4 and 10, so 24 is chosen.
     */
    private int chooseFrameRate(int fps) {
        Camera.Parameters parameters = camera.getParameters();
        List supportedFrameRate = parameters.getSupportedPreviewFrameRates();
        int best = (Integer) supportedFrameRate.get(0); // 选取最接近目标的帧率
        for (int i = 0; i < supportedFrameRate.size(); i++) {
            int fr = (Integer) supportedFrameRate.get(i);
            if (Math.abs(fr - fps) - Math.abs((best - fps)) < 0) {
                best = fr;
            }
        }
        TXLog.i(TAG, "choose fpts=" + best);
        return best;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (camera == null) return false;
        // Only the first finger down triggers focus, and only when touch focus was requested in
        // startPreview.
        if (autoFocusEnabled && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Camera.Parameters parameters;
            try {
                // Cancelling first drops any focus still in progress before new areas are set.
                camera.cancelAutoFocus();
                parameters = camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            Rect cameraAreaFocusRect = createFocusRect((int) motionEvent.getX(), (int) motionEvent.getY(), view.getWidth(), view.getHeight(), 1.0f);
            // The metering square is 1.5 times the focus square, around the same touch point.
            Rect cameraAreaMeterRect = createFocusRect((int) motionEvent.getX(), (int) motionEvent.getY(), view.getWidth(), view.getHeight(), 1.5f);
            if (focusAreaSupported) {
                if (videoView != null) {
                    Rect uiRect = cameraAreaFocusRect;
                    // Passes the view-space left, top and side length of the focus square to the
                    // view.
                    videoView.onTouchFocus(uiRect.left, uiRect.top, uiRect.right - uiRect.left);
                }
                List focusAreas = new ArrayList();
                // Weight 1000 is the largest the Camera.Area API accepts; with a single area it is
                // the only one used.
                focusAreas.add(new Camera.Area(mapToFocusRect(view.getWidth(), view.getHeight(), cameraAreaFocusRect), 1000));
                parameters.setFocusAreas(focusAreas);
            }
            if (meteringAreaSupported) {
                List meteringAreas = new ArrayList();
                meteringAreas.add(new Camera.Area(mapToFocusRect(view.getWidth(), view.getHeight(), cameraAreaMeterRect), 1000));
                parameters.setMeteringAreas(meteringAreas);
            }
            try {
                camera.setParameters(parameters);
                camera.autoFocus(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returning false leaves the event to other listeners even after focusing.
        return false;
    }

    // 将界面上的区域映射到摄像头的 -1000..1000 坐标系
    private Rect mapToFocusRect(int previewWidth, int previewHeight, Rect uiRect) {
        // Turned by 90 or 270 degrees, the preview's width lies along the view's height.
        boolean turned = displayAngle % 180 != 0;
        int cameraWidth = turned ? this.previewHeight : this.previewWidth;
        int cameraHeight = turned ? this.previewWidth : this.previewHeight;
        float widthRatio = (float) previewWidth / (float) cameraWidth;
        float heightRatio = (float) previewHeight / (float) cameraHeight;
        // Picks the larger scale so the camera frame covers the view, as in centre-crop. Example:
        // a 1080x1920 view with a 1280x720 preview turned 90 degrees gives ratios 1.5 and 1.5,
        // so the scaled preview is 1080x1920.
        float cameraIntegralRatio = widthRatio * cameraHeight <= previewHeight ? heightRatio : widthRatio;
        float cameraPreviewWidth = (float) (cameraWidth * cameraIntegralRatio);
        float cameraPreviewHeight = (float) (cameraHeight * cameraIntegralRatio);
        // The forward mapping takes camera coordinates through mirror, rotation, scaling of 2000
        // units to the scaled preview size, and a shift to its centre; inverting it turns view
        // pixels into camera coordinates.
        matrix.reset();
        boolean mirror = frontCamera;
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayAngle);
        matrix.postScale(cameraPreviewWidth / 2000f, cameraPreviewHeight / 2000f);
        matrix.postTranslate(cameraPreviewWidth / 2f, cameraPreviewHeight / 2f);
        // After inversion the view centre maps to 0,0: with a 1080x1920 scaled preview, point
        // (540, 960) loses the 540, 960 shift and lands at the origin.
        matrix.invert(matrix);
        Rect focusRect = new Rect(uiRect.left, uiRect.top, uiRect.right, uiRect.bottom);
        // Half of the part of the scaled preview that is cut off beyond the view; adding it moves
        // the tap from view pixels into scaled-preview pixels.
        float left = (cameraPreviewWidth - previewWidth) / 2;
        float top = (cameraPreviewHeight - previewHeight) / 2;
        // The bottom edge uses the rect's width, which is exact because createFocusRect always
        // builds squares.
        RectF rectF = new RectF(left + focusRect.left, top + focusRect.top,
                left + focusRect.left + (focusRect.right - focusRect.left),
                top + focusRect.top + (focusRect.right - focusRect.left));
        matrix.mapRect(rectF);
        // Rounding can move edges by one unit from the exact mapped values.
        focusRect.set(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
        return focusRect;
    }

    /**
     * Builds a square of focusAreaSize times factor centred on the touch and shifted to lie inside
     * the view. Example: size 210 with factor 1.0 at x = 50 gives 50 - 105 = -55, clamped to 0.
     */
    private Rect createFocusRect(int centerX, int centerY, int width, int height, float factor) {
        int cameraAreaSize = Float.valueOf(focusAreaSize * factor).intValue();
        int left = clamp(centerX - cameraAreaSize / 2, width - cameraAreaSize);
        int top = clamp(centerY - cameraAreaSize / 2, height - cameraAreaSize);
        return new Rect(left, top, left + cameraAreaSize, top + cameraAreaSize);
    }

    /**
     * max is checked before 0, so when the view is smaller than the square (max below 0) the
     * result can be negative.
     */
    private static int clamp(int x, int max) {
        if (x > max) return max;
        if (x < 0) return 0;
        return x;
    }
}
