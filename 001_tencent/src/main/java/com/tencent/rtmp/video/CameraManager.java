package com.tencent.rtmp.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.view.View;

import com.tencent.rtmp.TXLog;

import java.util.List;

/**
 * Opens the camera for one owner at a time (a preview view), picks its preview size, frame rate
 * and focus mode, and works out the encode size from the resolution index and the home
 * orientation. A view may keep its own instance or share getInstance().
 */
public class CameraManager
{
    private static final String TAG = "CameraManager";

    // Resolution index: 0 360x640, 1 540x960, 2 720x1280, 3 640x360, 4 960x540, 5 1280x720, 6 320x480.
    private static final int[] WIDTHS  = {360, 540, 720, 640, 960, 1280, 320};
    /**
     * Index 6 is 3:2; the others are 9:16 or 16:9.
     */
    private static final int[] HEIGHTS = {640, 960, 1280, 360, 540, 720, 480};

    public interface CameraListener
    {
        /** 2 with data: the camera was released and may be opened again; 3: a torch call ended. */
        void onCameraEvent(int cmd, Object data);
    }

    /** The sensor side of a preview: facing, focus, orientations, preview size. */
    public static class CameraInfo
    {
        public boolean frontCamera = true;
        public boolean touchFocus = false;
        // Side of the home button: 0 and 2 landscape, 1 and 3 portrait.
        public int homeOrientation = 1;
        // Sensor orientation in degrees, with the home orientation worked in.
        public int orientation = 0;
        public int previewWidth = 0;
        public int previewHeight = 0;
        public boolean focusAreaSupported = false;
        public boolean meteringAreaSupported = false;
        public float clipX = 0f;
        public float clipY = 0f;
    }

    /** One settings object for the camera, the GL inputs, the encoder and screen capture. */
    public static class CameraConfig implements Cloneable
    {
        public Context context;
        // Encode size.
        public int width = 0;
        public int height = 0;
        // kbps.
        public int videoBitrate = 0;
        public int minBitrate = 0;
        public int maxBitrate = 0;
        public int fps = 0;
        // Seconds.
        public int gop = 0;
        public int resolution = 0;
        public Bitmap watermark;
        public int watermarkX = 0;
        public int watermarkY = 0;
        public int watermarkScaleBase = 0;
        public int watermarkScaleSize = 0;
        public boolean hwEncode = false;
        public boolean mirror = false;
        public boolean frontCamera = false;
        public int beautyLevel = 0;
        public int brightnessLevel = 0;
        public boolean fixedRateControl = false;
        public CameraInfo cameraInfo = new CameraInfo();
        public EGLContext eglContext;
        public View previewView;
        public boolean autoRotate = false;
        public boolean enableHighProfile = false;
        public boolean enableVbr = false;
        public boolean overloadFallback = false;
        public String greenScreenFile;
        public String filterPath;
        public boolean encoderEnabled = true;
        public int cropX = 0;
        public int cropY = 0;
        public String extraText;
        public int eyeScaleLevel = 0;
        public int faceSlimLevel = 0;
        public boolean autoFocus = false;
        public boolean continuousAf = false;
        public int bufferCount = 0;
        public int qualityLevel = 0;
        public int renderMode = 0;
        public int renderRotation = 0;
        public boolean useBeauty = false;
        public boolean useFlash = false;
        public boolean useTouchFocus = false;
        public boolean enableEffects = false;
        // Flipped on each switch of the camera.
        public boolean cameraSwitched = false;
        // Preview mirror of the back camera; the front camera shows the other way.
        public boolean flipHorizontal = false;
        // Part 006 writes its resolution index here too, and two spare values.
        public int orientation = 0;
        public int reserved1 = 0;
        public int reserved2 = 0;
        // Part 005: the resolution its app set, and capture above the encode size.
        public int configuredResolution = 0;
        public boolean highResolutionCapture = false;

        /** A shallow copy: the camera info, bitmap and context are shared. */
        public CameraConfig copy()
        {
            try
            {
                // The class implements Cloneable, so clone() does not throw here.
                return (CameraConfig) clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** The camera side of EncodeParams. focusMode carries the home orientation. */
    public static class CameraParams
    {
        public boolean touchFocus = false;
        public boolean frontCamera = true;
        public boolean focusAreaSupported = false;
        public boolean meteringAreaSupported = false;
        public int focusMode = 1;
        public int previewWidth = 0;
        public int previewHeight = 0;
        public int orientation = 0;
    }

    /**
     * Encoder and preview settings of the single-stream publisher, over the shared fields of
     * CameraConfig. Bitrates in kbps, GOP in seconds.
     */
    public static class EncodeParams extends CameraConfig
    {
        // Resolution index of the camera preview.
        public int captureMode = 0;
        // Watermark of the camera preview.
        public Bitmap bitmap;
        public int bitmapX = 0;
        public int bitmapY = 0;
        // Beauty and whitening levels.
        public int offsetX = 0;
        public int offsetY = 0;
        public boolean customFlag = false;
        /**
         * copy() of an EncodeParams is still an EncodeParams and shares this object with the copy.
         */
        public CameraParams cameraParams = new CameraParams();
    }

    /**
     * Created lazily under the class lock; separately constructed instances keep their own owner.
     */
    private static CameraManager instance;

    /**
     * Compared by identity; null when nobody holds the camera.
     */
    private Object owner = null;
    private Camera camera = null;
    private CameraConfig config = null;

    public CameraManager()
    {
    }

    public static synchronized CameraManager getInstance()
    {
        if (instance == null)
        {
            instance = new CameraManager();
        }
        return instance;
    }

    public static int getWidth(int resolution)
    {
        // An index outside 0..6 falls back to the 360x640 entry.
        return WIDTHS[resolution >= 0 && resolution < WIDTHS.length ? resolution : 0];
    }

    public static int getHeight(int resolution)
    {
        return HEIGHTS[resolution >= 0 && resolution < HEIGHTS.length ? resolution : 0];
    }

    /** Watermark scale: size over base, 1 when either is unset. */
    public static float calcScale(int base, int size)
    {
        // e.g. base 720 and size 360 give 0.5.
        return base <= 0 || size <= 0 ? 1.0f : (float) size / base;
    }

    /**
     * Takes the camera for the owner and sets config.width/height (for EncodeParams from
     * captureMode and cameraParams). False when another owner holds it.
     */
    public synchronized boolean acquire(Object owner, CameraConfig config)
    {
        // The same owner may acquire again, replacing its config.
        if (this.owner != null && this.owner != owner)
        {
            TXLog.e(TAG, "camera is held by " + this.owner);
            return false;
        }
        this.owner = owner;
        this.config = config;
        EncodeParams p = params();
        int[] size = encodeSize(p != null ? p.captureMode : config.resolution,
                homeOrientation());
        config.width = size[0];
        config.height = size[1];
        return true;
    }

    /**
     * Opens the front or back camera for the owner and fills in the preview size, orientation
     * (sensor and home) and focus/metering support. False when it cannot be opened.
     */
    public synchronized boolean open(Object owner)
    {
        // Only the owner of the latest acquire may open, and only after acquire has set config.
        if (owner != this.owner || config == null)
        {
            return false;
        }
        EncodeParams params = params();
        boolean front = params != null ? params.cameraParams.frontCamera : config.cameraInfo.frontCamera;
        // Any open camera is released first, so calling open again switches cameras.
        releaseCamera();
        try
        {
            // Falls back to camera 0 when no camera faces the wanted way.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++)
            {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing)
                {
                    id = i;
                    break;
                }
            }
            camera = Camera.open(id);
            int orientation = 0;
            if (Camera.getNumberOfCameras() > id)
            {
                Camera.getCameraInfo(id, info);
                // The sensor angle with the home orientation worked in: each step of it away from 1
                // turns the picture a quarter, the front camera the other way.
                int turn = (homeOrientation() - 1) * 90;
                // The double modulo keeps 0..359 for negative sums; e.g. home 0 gives turn -90, so
                // a back sensor at 90 and a front sensor at 270 both give 0.
                orientation = ((front ? info.orientation - turn : info.orientation + turn) % 360 + 360) % 360;
            }
            Camera.Parameters p = camera.getParameters();
            Camera.Size preview = choosePreviewSize(p.getSupportedPreviewSizes(),
                    Math.max(config.width, config.height), Math.min(config.width, config.height));
            if (preview != null)
            {
                p.setPreviewSize(preview.width, preview.height);
            }
            // The camera API counts fps in thousandths, e.g. 20 fps is 20000; with no range
            // holding it, the camera keeps its own range.
            int[] range = chooseFpsRange(p.getSupportedPreviewFpsRange(), config.fps * 1000);
            if (range != null)
            {
                p.setPreviewFpsRange(range[0], range[1]);
            }
            List<String> focusModes = p.getSupportedFocusModes();
            // Continuous video focus is used only when offered; otherwise the default mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(p);
            // The size in force after setParameters, read back from the camera.
            Camera.Size size = camera.getParameters().getPreviewSize();
            boolean focusArea = p.getMaxNumFocusAreas() > 0;
            boolean meteringArea = p.getMaxNumMeteringAreas() > 0;
            // Results go where this config keeps camera state: cameraParams for EncodeParams,
            // cameraInfo otherwise.
            if (params != null)
            {
                params.cameraParams.previewWidth = size.width;
                params.cameraParams.previewHeight = size.height;
                params.cameraParams.orientation = orientation;
                params.cameraParams.focusAreaSupported = focusArea;
                params.cameraParams.meteringAreaSupported = meteringArea;
            }
            else
            {
                config.cameraInfo.previewWidth = size.width;
                config.cameraInfo.previewHeight = size.height;
                config.cameraInfo.orientation = orientation;
                config.cameraInfo.focusAreaSupported = focusArea;
                config.cameraInfo.meteringAreaSupported = meteringArea;
            }
            TXLog.i(TAG, "open " + (front ? "front" : "back") + " camera " + id + ", preview " + size.width + "x" + size.height
                    + ", encode " + config.width + "x" + config.height);
            return true;
        }
        catch (Exception e)
        {
            TXLog.e(TAG, "open camera failed: " + e.toString());
            // A partly opened camera is released; the camera fields of config are left unchanged.
            releaseCamera();
            return false;
        }
    }

    public synchronized Camera getCamera(Object owner)
    {
        // Non-owners get null even while a camera is open.
        return owner == this.owner ? camera : null;
    }

    /** Releases the camera whoever holds it. */
    public synchronized void reset()
    {
        // No owner check: this frees the camera and clears owner and config for any caller.
        releaseCamera();
        owner = null;
        config = null;
    }

    /**
     * Releases the owner's camera. A listener is then told with onCameraEvent(2, this) that it
     * may open the camera again.
     */
    public void reset(Object owner, CameraListener listener)
    {
        synchronized (this)
        {
            if (owner == this.owner)
            {
                reset();
            }
        }
        // Told outside the lock, and even when the caller did not hold the camera.
        if (listener != null)
        {
            listener.onCameraEvent(2, this);
        }
    }

    /**
     * Turns the torch of the open camera on or off; true when the camera took it. The holder,
     * when it is a CameraListener, is told with onCameraEvent(3, result).
     */
    public boolean setTorch(Object owner, boolean on)
    {
        boolean result = false;
        Object holder;
        synchronized (this)
        {
            holder = this.owner;
            // Any open camera is used, whoever holds it; owner only picks the listener below.
            if (camera != null)
            {
                try
                {
                    Camera.Parameters p = camera.getParameters();
                    String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                    List<String> modes = p.getSupportedFlashModes();
                    // An unsupported mode leaves result false without throwing.
                    if (modes != null && modes.contains(mode))
                    {
                        p.setFlashMode(mode);
                        camera.setParameters(p);
                        result = true;
                    }
                }
                catch (Exception e)
                {
                    TXLog.e(TAG, "setTorch failed: " + e.toString());
                }
            }
        }
        // The holder is preferred; the caller is told only when the holder is not a listener.
        CameraListener listener = holder instanceof CameraListener ? (CameraListener) holder
                : owner instanceof CameraListener ? (CameraListener) owner : null;
        if (listener != null)
        {
            listener.onCameraEvent(3, result);
        }
        return result;
    }

    private EncodeParams params()
    {
        return config instanceof EncodeParams ? (EncodeParams) config : null;
    }

    /** The side of the home button: EncodeParams carry it in cameraParams.focusMode. */
    private int homeOrientation()
    {
        // Reads config, so it may only run after acquire has set it.
        EncodeParams p = params();
        return p != null ? p.cameraParams.focusMode : config.cameraInfo.homeOrientation;
    }

    private void releaseCamera()
    {
        if (camera != null)
        {
            try
            {
                camera.stopPreview();
                // Failures while stopping are logged, and release still runs.
                camera.setPreviewTexture(null);
            }
            catch (Exception e)
            {
                TXLog.e(TAG, "stop preview failed: " + e.toString());
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Width aligned to 16, height from the 9:16 or 16:9 aspect; the home orientation picks
     * landscape (0, 2) or portrait (1, 3).
     */
    private static int[] encodeSize(int resolution, int homeOrientation)
    {
        int longSide = Math.max(getWidth(resolution), getHeight(resolution));
        int shortSide = Math.min(getWidth(resolution), getHeight(resolution));
        boolean landscape = homeOrientation == 0 || homeOrientation == 2;
        // Rounded up to a multiple of 16: portrait 360 becomes 368, 540 becomes 544, 720 stays
        // 720.
        int width = ((landscape ? longSide : shortSide) + 15) / 16 << 4;
        int widthBase = landscape ? 16 : 9;
        int heightBase = landscape ? 9 : 16;
        if (resolution == 6)
        {
            widthBase = landscape ? 3 : 2;
            heightBase = landscape ? 2 : 3;
        }
        // Height is width over one base, rounded up, times the other: portrait 368 gives 42 * 16 =
        // 672, landscape 960 gives 60 * 9 = 540, resolution 6 portrait 320 gives 160 * 3 = 480.
        return new int[]{width, (width + widthBase - 1) / widthBase * heightBase};
    }

    /** The smallest size that covers long x short, else the largest. */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int longSide, int shortSide)
    {
        // Null or empty gives null, and the camera keeps its preview size.
        if (sizes == null || sizes.isEmpty())
        {
            return null;
        }
        Camera.Size best = null;
        Camera.Size largest = sizes.get(0);
        for (Camera.Size s : sizes)
        {
            // The largest area is kept as the answer when no size covers the target.
            if (s.width * s.height > largest.width * largest.height)
            {
                largest = s;
            }
            // Sides are compared without orientation, so 1280x720 covers a 720x1280 target.
            if (Math.max(s.width, s.height) >= longSide && Math.min(s.width, s.height) >= shortSide
                    && (best == null || s.width * s.height < best.width * best.height))
            {
                best = s;
            }
        }
        return best != null ? best : largest;
    }

    /** The narrowest range holding fps (in 1/1000). */
    private static int[] chooseFpsRange(List<int[]> ranges, int fps)
    {
        // Null gives null and the camera keeps its range; an empty list or no match does the same.
        if (ranges == null)
        {
            return null;
        }
        int[] best = null;
        for (int[] r : ranges)
        {
            // On equal widths the first listed range is kept.
            if (r[0] <= fps && fps <= r[1] && (best == null || r[1] - r[0] < best[1] - best[0]))
            {
                best = r;
            }
        }
        return best;
    }
}
