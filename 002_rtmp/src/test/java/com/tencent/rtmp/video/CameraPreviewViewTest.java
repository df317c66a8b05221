package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.FocusIndicatorView;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.ugc.RecordedFiles;

import enginestub.EngineRecord;

import java.util.ArrayList;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputCodec.class)
public class CameraPreviewViewTest {
	private final List<Integer> events = new ArrayList<Integer>();
	/**
	 * Events arrive on other threads, so every use of the list is locked.
	 */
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
		// The listener is set before anything opens, so the first event is not missed.
		TXRtmpApi.setPushListener(listener);
		EngineRecord.clear();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new TXCloudVideoView(activity);
		// The view and the preview are given a fixed 720x1280 size.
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
		preview.closeCamera();
		preview.surfaceDestroyed(preview.getHolder());
		TXRtmpApi.stopPublishRtmp();
	}

	private CameraManager.CameraConfig config() {
		// The encode size comes from the resolution index, not from the config's width and height.
		CameraManager.CameraConfig config = TXScreenCaptureTest.config();
		// Resolution 0 gives an encode size of 368x656 in portrait, as the first test checks.
		config.resolution = 0;
		config.hwEncode = true;
		// The front camera is id 1 among the installed cameras, as the first test checks.
		config.cameraInfo.frontCamera = true;
		// The tap in the first test relies on this.
		config.cameraInfo.touchFocus = true;
		config.previewView = view;
		return config;
	}

	@Test
	public void cameraOpensEncodesAndFollowsTheApp() throws Exception {
		// Without this no encoder is listed, which is what the hardware-encoder test relies on.
		SurfaceInputCodec.install();
		TXRtmpApi.startPublishRtmp("rtmp://127.0.0.1/live/camera");
		preview.applyConfig(config());
		waitForEvent(1003, 1);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		synchronized (events) {
			assertEquals(Integer.valueOf(1008), events.get(0));
		}
		// The GL thread tells the engine the capture state after the event.
		RecordedFiles.waitFor("setVideoCaptureState 1");
		// The visibility is set on the main looper, so the looper is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, preview.getVisibility());

		// The encoder's frames reach the engine while publishing.
		TXScreenCaptureTest.encodeStream();
		TXScreenCaptureTest.waitForFrames(2);
		// The encoder's thread gives the encode size before its frames: resolution 0 in portrait,
		// aligned to 16.
		List<String> lines = TXScreenCaptureTest.engineLines();
		// 368 and 656 are both multiples of 16 (23 × 16 and 41 × 16).
		assertTrue(lines.toString(), lines.contains("setVideoPixel 368 656"));

		// A tap focuses there and the app's view shows where.
		long now = SystemClock.uptimeMillis();
		// A down event at (300, 500), inside the 720x1280 view.
		preview.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 500, 0));
		FocusIndicatorView indicator = null;
		// The indicator is added on the main looper; the loop polls for up to about 5 s.
		for (int i = 0; i < 500 && indicator == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			for (int c = 0; c < view.getChildCount(); c++) {
				if (view.getChildAt(c) instanceof FocusIndicatorView) {
					indicator = (FocusIndicatorView) view.getChildAt(c);
				}
			}
		}
		assertTrue(indicator != null);

		// Switching tells the engine and reopens with the back camera.
		preview.switchCamera();
		waitForEvent(1003, 2);
		assertTrue(TXScreenCaptureTest.engineLines().contains("switchCamera 0"));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void previewStillOpensWhenTheHardwareEncoderFails() throws Exception {
		// No encoder is listed on this device.
		preview.applyConfig(config());
		// 1103 comes along with the open, and the preview opens anyway.
		waitForEvent(1003, 1);
		synchronized (events) {
			assertTrue(events.toString(), events.contains(1103));
		}
		// The GL thread tells the engine the capture state after the event.
		RecordedFiles.waitFor("setVideoCaptureState 1");
	}

	@Test
	@Config(shadows = UnavailableCamera.class)
	public void cameraThatCannotOpenIsReported() throws Exception {
		SurfaceInputCodec.install();
		preview.applyConfig(config());
		// Exactly one of each is expected, because waitForEvent fails on too many as well as too
		// few.
		waitForEvent(-1301, 1);
		waitForEvent(1103, 1);
		assertTrue(TXScreenCaptureTest.engineLines().contains("setVideoCaptureState 0"));
		synchronized (events) {
			assertTrue(events.toString(), !events.contains(1003));
		}
		// The hide is posted after the event.
		for (int i = 0; i < 500 && preview.getVisibility() != View.INVISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.INVISIBLE, preview.getVisibility());
	}

	/** A camera the app may not use, as without the permission. */
	@Implements(Camera.class)
	public static class UnavailableCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/**
	 * Recounts the matching events on each pass for up to about 5 s, then asserts the exact count,
	 * so an extra event fails as well as a missing one.
	 */
	private void waitForEvent(int event, int times) throws InterruptedException {
		int seen = 0;
		for (int i = 0; i < 500 && seen < times; i++) {
			Thread.sleep(10);
			seen = 0;
			synchronized (events) {
				for (Integer e : events) {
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
}
