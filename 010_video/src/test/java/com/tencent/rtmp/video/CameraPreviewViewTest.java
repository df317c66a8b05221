/*
 * Drives CameraPreviewView under Robolectric through a TXCloudVideoView laid out at 720 by 1280,
 * with shadows that record what the camera, the encoder codec, EGL buffer swaps and shader
 * uniforms receive. Each test starts the preview, then polls in 10 ms steps, up to 500 times, for
 * an outcome: push events collected by the listener, lines recorded in EngineRecord, shadow state,
 * or swapped frames. The shadows keep static state between tests, so setUp resets it. Work happens
 * off the test thread, so tests wait through polling or through a marker task on the render thread
 * rather than asserting at once.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.FocusIndicatorView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import enginestub.EngineRecord;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEGL14;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraPreviewViewTest.Codec.class, CameraPreviewViewTest.DeviceCamera.class, CameraPreviewViewTest.Shaders.class,
        CameraPreviewViewTest.Swaps.class})
public class CameraPreviewViewTest {
    // Push event codes in arrival order; the listener may add from another thread, so every read
    // and write holds the list's lock.
    private final List<Integer> events = new ArrayList<Integer>();
    private final ITXLivePushListener listener = new ITXLivePushListener() {
        @Override
        public void onPushEvent(int event, Bundle param) {
            synchronized (events) {
                events.add(event);
            }
        }

        @Override
        public void onNetStatus(Bundle status) {
        }
    };
    private TXCloudVideoView view;
    private CameraPreviewView preview;

    @Before
    public void setUp() {
        TestCameras.install();
        DeviceCamera.last = null;
        DeviceCamera.opens = 0;
        // UnavailableCamera only applies in the test that names it in @Config; resetting refuse to
        // true makes that test begin with the camera refused.
        UnavailableCamera.refuse = true;
        Codec.bitrate = 0;
        Shaders.uniforms.clear();
        Swaps.shown.clear();
        TXRtmpApi.setPushListener(listener);
        EngineRecord.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new TXCloudVideoView(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        view.setUseBeautyView(true);
        preview = view.getBeautySurfaceView();
        // The window gives the preview its surface.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 720, 1280);
    }

    @After
    public void tearDown() {
        preview.stop();
        preview.surfaceDestroyed(preview.getHolder());
        TXRtmpApi.stopPublishRtmp();
    }

    /** As 001's LivePublisher starts it: front camera, resolution 0, portrait, 20 fps, 1200 kbps, GOP 3. */
    private void start(boolean hardwareEncode) {
        preview.startPreview(hardwareEncode, true, false, null, 0, 0, view, 0, true, true, 1, 20, 1200, 3);
    }

    /** Starts and waits for the camera to open; a hardware encoder is listed first when asked for. */
    private void startAndWait(boolean hardwareEncode) throws InterruptedException {
        if (hardwareEncode) {
            // Lists a hardware encoder; without this call a hardware start has none, which
            // hardwareEncoderFailureIsReported relies on.
            SurfaceInputCodec.install();
        }
        start(hardwareEncode);
        // Requires event 1003 exactly once, so a second occurrence before the wait ends also
        // fails.
        waitForEvent(1003, 1);
    }

    @Test
    public void cameraIsEncodedAndPushed() throws Exception {
        TXRtmpApi.startPublishRtmp("rtmp://127.0.0.1/live/camera");
        startAndWait(true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("setVideoCaptureState 1", waitForLines("setVideoCaptureState", 1).get(0));
        // The encode size follows resolution 0 in portrait, aligned to 16.
        assertEquals("setVideoPixel 368 656", waitForLines("setVideoPixel", 1).get(0));
        MediaFormat format = SurfaceInputCodec.encoder.getInputFormat();
        // start passes 1200 kbps, which the encoder format holds in bits per second: 1200 * 1000 =
        // 1200000; frame rate 20 and GOP 3 arrive unchanged.
        assertEquals(1200000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(20, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(3, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        // Runs whatever was posted to the main thread before the visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, preview.getVisibility());

        // The encoder's output reaches the engine while publishing.
        SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x65, 3, 3}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x41, 4}, 0);
        // Three buffers go in, but exactly two send lines must be recorded; a third would fail the
        // count.
        waitForLines("sendVideoWithH264DataWithPTS", 2);
    }

    @Test
    public void stopReleasesTheCameraAndCancelsAQueuedStart() throws Exception {
        startAndWait(false);
        preview.stop();
        // Waits until the render thread has run what stop queued, so the camera's release can be
        // checked.
        waitForRenderThread();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(DeviceCamera.camera).isReleased());
        assertEquals(View.GONE, preview.getVisibility());

        // A start that has not run yet when the app stops does not open the camera.
        preview.surfaceChanged(preview.getHolder(), 0, 720, 1280);
        for (int i = 0; i < 500 && !preview.surfaceReady; i++) {
            Thread.sleep(10);
        }
        // The latch holds the render thread inside this task, so the start and the stop below are
        // queued behind it and the start has not run when stop is called.
        final CountDownLatch busy = new CountDownLatch(1);
        preview.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        start(false);
        preview.stop();
        busy.countDown();
        waitForRenderThread();
        // opens counts every Camera.open, so 1 means only the first startAndWait opened the camera
        // and the held-back start never did.
        assertEquals(1, DeviceCamera.opens);
    }

    @Test
    public void switchReopensTheOtherCamera() throws Exception {
        startAndWait(false);
        preview.switchCamera();
        // A second 1003 event means the camera opened again after the switch; id 0 is the other
        // camera from the id 1 opened first.
        waitForEvent(1003, 2);
        assertTrue(engineLines().contains("switchCamera 0"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void beautyAndWhiteningReachTheFilter() throws Exception {
        // Levels set before the start apply from the first frame.
        preview.setBeautyLevel(5);
        preview.setWhiteLevel(3);
        startAndWait(false);
        // Reports a frame to the preview through a FrameListener, so a frame is drawn and the
        // filter sets its uniforms.
        new FrameListener(preview).onFrameAvailable(null);
        // Beauty level 5 becomes 5 * 0.78 / 9 = 3.9 / 9, about 0.4333, in the smoothing uniform;
        // white level 3 becomes 2.5 in the whitening uniform.
        assertEquals(5 * 0.78f / 9, waitForUniform("smoothing", 5 * 0.78f / 9), 1e-6);
        assertEquals(2.5f, waitForUniform("whitening", 2.5f), 1e-6);
        preview.setWhiteLevel(0);
        assertEquals(0f, waitForUniform("whitening", 0f), 0);
        // Each frame drawn reaches the engine as RGBA at the encode size.
        String sent = "sendVideoWithYUV " + 368 * 656 * 4 + " 5 368 656 0";
        for (int i = 0; i < 500 && !engineLines().contains(sent); i++) {
            Thread.sleep(10);
        }
        assertTrue(engineLines().contains(sent));
    }

    @Test
    public void bitrateReachesTheRunningEncoder() throws Exception {
        startAndWait(true);
        // setBitrate takes kbps; Codec records PARAMETER_KEY_VIDEO_BITRATE, which must read 800 *
        // 1000 = 800000. setUp reset Codec.bitrate to 0, so the loop waits until the running
        // encoder receives any value.
        preview.setBitrate(800);
        for (int i = 0; i < 500 && Codec.bitrate == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(800000, Codec.bitrate);
    }

    @Test
    public void zoomStaysWithinTheCamerasRange() throws Exception {
        startAndWait(false);
        assertTrue(preview.isZoomSupported());
        // The 4 comes from the max-zoom parameter that DeviceCamera adds.
        assertEquals(4, preview.getMaxZoom());
        assertTrue(preview.setZoom(2));
        assertEquals(2, DeviceCamera.last.getZoom());
        // A zoom past the maximum is refused and logged.
        assertFalse(preview.setZoom(9));
        assertEquals(2, DeviceCamera.last.getZoom());
        // toString joins all recorded lines, so contains finds the message inside any one of them.
        assertTrue(engineLines().toString().contains("invalid zoom value : 9, while max zoom is 4"));
    }

    @Test
    public void torchTurnsOnAndOff() throws Exception {
        startAndWait(false);
        assertTrue(preview.setTorch(true));
        // DeviceCamera.last is the Parameters object from the latest getParameters call, so it
        // shows the flash mode setTorch set on it.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, DeviceCamera.last.getFlashMode());
        assertTrue(preview.setTorch(false));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, DeviceCamera.last.getFlashMode());
    }

    @Test
    public void mirrorTurnsWhatTheEncoderShows() throws Exception {
        startAndWait(true);
        new FrameListener(preview).onFrameAvailable(null);
        // Index 0 of the pair is what the encoder's surface showed, taken from the first swapped
        // pair.
        float[] encoded = waitForFrame(null)[0];
        preview.setMirror(true);
        // Waiting for encoded coordinates that differ from the first skips frames drawn before the
        // mirror took effect.
        float[] mirrored = waitForFrame(encoded)[0];
        // Eight floats hold four vertices of x and y; mirroring turns each x into 1 - x and keeps
        // y, so an x of 0 becomes 1.
        for (int i = 0; i < 8; i += 2) {
            assertEquals(1 - encoded[i], mirrored[i], 1e-6);
            assertEquals(encoded[i + 1], mirrored[i + 1], 1e-6);
        }
    }

    @Test
    public void rotationTurnsWhatTheScreenShows() throws Exception {
        view.setRenderRotation(90);
        startAndWait(true);
        new FrameListener(preview).onFrameAvailable(null);
        // After a quarter turn texture y, not x, runs along the bottom edge (the first two vertices).
        float[] shown = waitForFrame(null)[1];
        assertEquals(shown[0], shown[2], 1e-6);
        assertTrue(shown[1] != shown[3]);
    }

    @Test
    public void tapFocusesAndMetersThere() throws Exception {
        startAndWait(false);
        long now = SystemClock.uptimeMillis();
        preview.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 500, 0));
        // The app's view shows where; the camera is asked to focus after its areas are set.
        FocusIndicatorView indicator = null;
        // Ends only when the indicator is a child of the view and the camera has requested
        // autofocus; idling the main looper on each pass lets the indicator be added.
        for (int i = 0; i < 500 && (indicator == null || !shadowOf(DeviceCamera.camera).hasRequestedAutoFocus()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < view.getChildCount(); c++) {
                if (view.getChildAt(c) instanceof FocusIndicatorView) {
                    indicator = (FocusIndicatorView) view.getChildAt(c);
                }
            }
        }
        assertTrue(indicator != null);
        // DeviceCamera allows one focus area and one metering area, and one of each must be set.
        assertEquals(1, DeviceCamera.last.getFocusAreas().size());
        assertEquals(1, DeviceCamera.last.getMeteringAreas().size());
        assertTrue(shadowOf(DeviceCamera.camera).hasRequestedAutoFocus());
    }

    @Test
    @Config(shadows = UnavailableCamera.class)
    public void cameraThatCannotOpenIsReportedAndLetGo() throws Exception {
        // UnavailableCamera throws from open while refuse is true.
        start(false);
        waitForEvent(-1301, 1);
        // Lets the failed start finish on the render thread before the capture state and
        // visibility are checked.
        waitForRenderThread();
        assertTrue(engineLines().contains("setVideoCaptureState 0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, preview.getVisibility());

        // Once the app may use the camera, the next start opens it.
        UnavailableCamera.refuse = false;
        start(false);
        waitForEvent(1003, 1);
        synchronized (events) {
            // The retry must report neither 1103 nor 1105; on failure the whole event list is
            // printed.
            assertFalse(events.toString(), events.contains(1103) || events.contains(1105));
        }
    }

    @Test
    public void hardwareEncoderFailureIsReported() throws Exception {
        // No hardware encoder is listed on this device.
        start(true);
        // SurfaceInputCodec.install is not called, so no hardware encoder is listed and the
        // hardware start must report 1103.
        waitForEvent(1103, 1);
        preview.stop();
        // After the stop, a start with the software encoder must bring 1003 and no 1105.
        start(false);
        waitForEvent(1003, 1);
        // The next start, with the software encoder, opens.
        synchronized (events) {
            assertFalse(events.toString(), events.contains(1105));
        }
    }

    // Copies EngineRecord.lines into a list the test owns, so callers can search and join it.
    private List<String> engineLines() {
        List<String> lines = new ArrayList<String>();
        for (String line : EngineRecord.lines()) {
            lines.add(line);
        }
        return lines;
    }

    // On each pass, rebuilds from scratch the lines that start with call; stops once count is
    // reached, then fails unless exactly count lines matched, printing them.
    private List<String> waitForLines(String call, int count) throws InterruptedException {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < 500 && lines.size() < count; i++) {
            Thread.sleep(10);
            lines.clear();
            for (String line : engineLines()) {
                if (line.startsWith(call)) {
                    lines.add(line);
                }
            }
        }
        assertEquals(lines.toString(), count, lines.size());
        return lines;
    }

    /** Returns once the render thread has run what was queued before. */
    private void waitForRenderThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        preview.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Fails the test if the render thread has not reached the marker task within 5 s.
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    /**
     * The coordinates of the last frame shown with a hardware encoder: what the encoder's surface
     * and then the screen showed. Waits for a frame whose encoded picture differs from before.
     */
    private float[][] waitForFrame(float[] encodedBefore) throws InterruptedException {
        float[][] frame = null;
        for (int i = 0; i < 500 && (frame == null || Arrays.equals(frame[0], encodedBefore)); i++) {
            Thread.sleep(10);
            synchronized (Swaps.shown) {
                // Swaps are recorded in pairs, encoder then screen; size / 2 * 2 drops a trailing
                // unpaired swap and minus 2 picks the last full pair. With 5 swaps: 5 / 2 * 2 = 4,
                // last = 2, so entries 2 and 3; with one swap, last is -2 and no frame is taken
                // yet.
                int last = Swaps.shown.size() / 2 * 2 - 2;
                frame = last < 0 ? null : new float[][] {Swaps.shown.get(last), Swaps.shown.get(last + 1)};
            }
        }
        assertTrue(frame != null && !Arrays.equals(frame[0], encodedBefore));
        return frame;
    }

    private float waitForUniform(String name, float expected) throws InterruptedException {
        Float value = null;
        // value is unboxed for the comparison, so polling stops only on an exact match; if the
        // uniform was never set the result is NaN, which fails the caller's assertEquals.
        for (int i = 0; i < 500 && (value == null || value != expected); i++) {
            Thread.sleep(10);
            value = Shaders.uniforms.get(name);
        }
        return value == null ? Float.NaN : value;
    }

    private void waitForEvent(int event, int times) throws InterruptedException {
        int seen = 0;
        // Recounts every occurrence on each pass; stops once at least times are seen, and the
        // check below then requires exactly times.
        for (int i = 0; i < 500 && seen < times; i++) {
            Thread.sleep(10);
            seen = 0;
            synchronized (events) {
                for (Integer e : events) {
                    // e is unboxed here, so values are compared, not Integer references.
                    if (e == event) {
                        seen++;
                    }
                }
            }
        }
        synchronized (events) {
            assertEquals(events.toString(), times, seen);
        }
    }

    /** The encoder's codec; records the bitrate a running encoder is given. */
    @Implements(MediaCodec.class)
    public static class Codec extends SurfaceInputCodec {
        static volatile int bitrate;

        @Implementation
        protected void setParameters(Bundle params) {
            // Only the video bitrate is read; a Bundle without that key gives 0, which leaves
            // bitrate looking unset.
            bitrate = params.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE);
        }
    }

    /** A camera with zoom, torch and focus and metering areas, as most phones have. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Volatile because these are written by the thread that opens the camera and read by the
         * test thread.
         */
        static volatile Camera camera;
        static volatile Camera.Parameters last;
        static volatile int opens;

        @Implementation
        protected static Camera open(int cameraId) {
            opens++;
            camera = ShadowCamera.open(cameraId);
            return camera;
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Each call adds zoom up to 4, off and torch flash modes, and one focus and one
            // metering area, then keeps the object in last.
            Camera.Parameters params = super.getParameters();
            params.set("zoom-supported", "true");
            params.set("max-zoom", "4");
            params.set("flash-mode-values", "off,torch");
            params.set("max-num-focus-areas", "1");
            params.set("max-num-metering-areas", "1");
            last = params;
            return params;
        }
    }

    /** A camera the app may not use, as without the permission. */
    @Implements(Camera.class)
    public static class UnavailableCamera extends DeviceCamera {
        static volatile boolean refuse = true;

        @Implementation
        protected static Camera open(int cameraId) {
            if (refuse) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Once allowed, opening goes through DeviceCamera, so opens, camera and the added
            // parameters behave as in the other tests.
            return DeviceCamera.open(cameraId);
        }
    }

    /** The texture coordinates of the last draw before each swap, in order. */
    @Implements(EGL14.class)
    public static class Swaps extends ShadowEGL14 {
        static final List<float[]> shown = Collections.synchronizedList(new ArrayList<float[]>());

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Stores the array from the latest texture-coordinate glVertexAttribPointer call; each
            // such call makes a new array, so earlier entries stay as they were.
            shown.add(Shaders.texCoords);
            return true;
        }
    }

    /** A GPU whose shaders compile; it keeps the uniforms and texture coordinates they receive. */
    @Implements(GLES20.class)
    public static class Shaders {
        static volatile float[] texCoords;
        static final Map<String, Float> uniforms = new java.util.concurrent.ConcurrentHashMap<String, Float>();
        private static final Map<Integer, String> names = new java.util.concurrent.ConcurrentHashMap<Integer, String>();

        @Implementation
        protected static int glCreateShader(int type) {
            // Returning 1 here and from glCreateProgram, with the status queries below setting 1,
            // lets shader compile and link checks pass.
            return 1;
        }

        @Implementation
        protected static int glCreateProgram() {
            return 1;
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
            params[offset] = 1;
        }

        @Implementation
        protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
            params[offset] = 1;
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            // Locations are the name's hash code, so glVertexAttribPointer can recognise
            // inputTextureCoordinate by hashing the same name.
            return name.hashCode();
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer buffer) {
            if (index == "inputTextureCoordinate".hashCode()) {
                // duplicate with position(0) reads all eight floats from the start without moving
                // the caller's buffer position.
                FloatBuffer coords = ((FloatBuffer) buffer).duplicate();
                coords.position(0);
                texCoords = new float[8];
                coords.get(texCoords);
            }
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Maps each location back to its name, so glUniform1f can store values by name; values
            // for locations never looked up here are dropped.
            names.put(name.hashCode(), name);
            return name.hashCode();
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            String name = names.get(location);
            if (name != null) {
                uniforms.put(name, x);
            }
        }
    }
}
