/*
 * Pushes through LivePublisher under Robolectric, using the test cameras, the SurfaceInputCodec
 * shadow and the engine stub's log, and checks what reaches the camera, the preview, the encoder
 * format and the engine. setUp lays out a 720x1280 TXCloudVideoView, runs its CameraPreviewView
 * surface callbacks by hand and records each push event. waitFor and waitUntil poll every 10 ms
 * for up to 2000 rounds, calling idle() each round. They return once an event has been seen a
 * given number of times, or once a check holds. tearDown stops the publish and detaches the view,
 * idles, and only then destroys the preview surface.
 */
package com.tencent.rtmp.video;

import static com.tencent.rtmp.LivePublisherTest.URL;
import static com.tencent.rtmp.LivePublisherTest.idle;
import static com.tencent.rtmp.LivePublisherTest.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.LivePublisher;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.FocusIndicatorView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import enginestub.EngineRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/** The camera, custom-frame and screen pushes of LivePublisher, as an app drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputCodec.class)
public class LivePublisherCameraTest {
	/**
	 * Filled by the push listener in arrival order; waitFor counts matching codes in it.
	 */
	private final List<Integer> events = new ArrayList<Integer>();
	private TXCloudVideoView view;
	private CameraPreviewView preview;
	private LivePublisher publisher;

	@Before
	public void setUp() {
		// The test cameras and the codec shadow are installed before any publisher or view is
		// built.
		TestCameras.install();
		SurfaceInputCodec.install();
		EngineRecord.clear();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new TXCloudVideoView(activity);
		// Measured and laid out at exactly 720x1280, so the view and its preview have a portrait
		// size before the surface callbacks below.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		preview = view.getBeautySurfaceView();
		// The preview's surface callbacks are invoked directly: created first, then changed to
		// 720x1280.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 720, 1280);
		publisher = new LivePublisher(activity);
		publisher.setPushListener(new ITXLivePushListener() {
			@Override
			public void onPushEvent(int event, Bundle param) {
				events.add(event);
			}

			@Override
			public void onNetStatus(Bundle status) {
			}
		});
	}

	@After
	public void tearDown() {
		publisher.stopPublish();
		publisher.detachVideoView();
		// Runs the tasks the stop and detach posted before the surface goes away.
		idle();
		preview.surfaceDestroyed(preview.getHolder());
	}

	/**
	 * Config, publish, attach the view, then wait for the first 1003 event; the camera tests below
	 * start from this state.
	 */
	private void startCameraPush(TXLivePushConfig config) throws InterruptedException {
		publisher.setConfig(config);
		publisher.startPublish(URL);
		publisher.setVideoView(view);
		waitFor(1003, 1);
	}

	/**
	 * Recounts from zero each round because events only grows. The assert needs exactly times
	 * matches. For example, waitFor(1003, 2) after one switch passes with two 1003s, but fails if
	 * a third has arrived by then.
	 */
	private void waitFor(int event, int times) throws InterruptedException {
		int seen = 0;
		for (int i = 0; i < 2000 && seen < times; i++) {
			Thread.sleep(10);
			idle();
			seen = 0;
			for (Integer e : events) {
				seen += e == event ? 1 : 0;
			}
		}
		assertEquals(events.toString(), times, seen);
	}

	/** Waits for the preview's GL thread to have applied a posted change. */
	private static void waitUntil(Check check) throws InterruptedException {
		for (int i = 0; i < 2000 && !check.done(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(check.done());
	}

	private interface Check {
		boolean done();
	}

	@Test
	public void cameraIsPushedThroughTheHardwareEncoderAndSwitches() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		config.setVideoBitrate(800);
		startCameraPush(config);
		// The first push opens camera id 1; the switch below moves to id 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The GL thread tells the engine the capture state after the event.
		waitUntil(new Check() {
			@Override
			public boolean done() {
				return lines("setVideoCaptureState").contains("setVideoCaptureState 1");
			}
		});
		assertEquals(View.VISIBLE, preview.getVisibility());
		// Resolution 0 in portrait, the width aligned to 16, at the configured kbps.
		MediaFormat format = SurfaceInputCodec.encoder.getOutputFormat();
		assertEquals(368, format.getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(656, format.getInteger(MediaFormat.KEY_HEIGHT));
		// setVideoBitrate(800) reaches the format as 800 × 1000 = 800000 bits per second.
		assertEquals(800000, format.getInteger(MediaFormat.KEY_BIT_RATE));
		// Uses TXScreenCaptureTest's helpers to push a stream through the shadow encoder and wait
		// for two frames.
		TXScreenCaptureTest.encodeStream();
		TXScreenCaptureTest.waitForFrames(2);

		publisher.switchCamera();
		// The switch reopens the camera, which must give a second 1003, exactly two in all.
		waitFor(1003, 2);
		assertTrue(lines("switchCamera").contains("switchCamera 0"));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// The app's rotation turns the picture, not the view.
		publisher.setRenderRotation(90);
		// The renderer's rotation field takes the angle, while the View's own rotation stays 0.
		assertEquals(90, preview.rotation);
		assertEquals(0f, preview.getRotation(), 0);

		// The reopen posts the view's show after its event; once a task queued now has run, that
		// post comes before the detach's hide.
		final CountDownLatch reopened = new CountDownLatch(1);
		// Queued behind the reopen's posted work, so the latch opens only after that work has run.
		preview.postTask(new Runnable() {
			@Override
			public void run() {
				reopened.countDown();
			}
		});
		// Waits up to 10 seconds for the preview thread to reach the task.
		assertTrue(reopened.await(10, TimeUnit.SECONDS));
		publisher.detachVideoView();
		idle();
		// After idle() the detach has hidden the view.
		assertEquals(View.INVISIBLE, preview.getVisibility());
		// The preview stops on its own thread, so the flag is polled.
		waitUntil(new Check() {
			@Override
			public boolean done() {
				return !preview.previewing;
			}
		});
	}

	@Test
	@Config(shadows = RefusingCamera.class)
	public void aCameraThatFailsToReopenAtASwitchOpensAtTheNextStart() throws Exception {
		startCameraPush(new TXLivePushConfig());
		// From here every open throws, including the reopen inside switchCamera.
		RefusingCamera.refuse = true;
		publisher.switchCamera();
		waitFor(-1301, 1);
		// Opening is allowed again; attaching the view starts the camera, and its 1003 is the
		// second one in events.
		RefusingCamera.refuse = false;
		publisher.setVideoView(view);
		waitFor(1003, 2);
	}

	@Test
	public void withoutAHardwareEncoderThePushFallsBackToSoftware() throws Exception {
		// Resets Robolectric's codec list and clears MediaCodecList's cached tables by reflection,
		// so the lookup is rebuilt and finds no hardware encoder.
		ShadowMediaCodecList.reset();
		ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
		ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		publisher.setConfig(config);
		publisher.startPublish(URL);
		publisher.setVideoView(view);
		// 1103 comes first, then the 1003 of the camera start.
		waitFor(1103, 1);
		waitFor(1003, 1);
		// The publisher turns off the flag on the app's own config object, and the preview does
		// not encode in hardware.
		assertFalse(config.mHardwareAccel);
		assertFalse(preview.hwEncode);
	}

	@Test
	public void cameraControlsReachTheCamera() throws Exception {
		startCameraPush(new TXLivePushConfig());
		// Parameters are edited on the preview's camera and written back, so the publisher reads
		// these limits through the camera.
		Camera.Parameters parameters = preview.camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");
		parameters.set("max-exposure-compensation", "12");
		parameters.set("min-exposure-compensation", "-12");
		preview.camera.setParameters(parameters);

		// Enabling the flash selects TORCH among the two modes offered.
		assertTrue(publisher.setFlashEnabled(true));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, preview.camera.getParameters().getFlashMode());
		// getZoomLevel reports the max-zoom of 10 set above.
		assertEquals(10, publisher.getZoomLevel());
		assertTrue(publisher.setZoomLevel(5));
		assertEquals(5, preview.camera.getParameters().getZoom());
		publisher.setFilterStrength(0.5f);
		// With a range of -12 to 12, strength 0.5 gives 6, half the maximum.
		assertEquals(6, preview.camera.getParameters().getExposureCompensation());

		// A tap focuses there, and the app's view shows where.
		long now = SystemClock.uptimeMillis();
		preview.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 500, 0));
		waitUntil(new Check() {
			@Override
			public boolean done() {
				// The indicator is added as a child of the app's TXCloudVideoView, not of the
				// preview.
				for (int c = 0; c < view.getChildCount(); c++) {
					if (view.getChildAt(c) instanceof FocusIndicatorView) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void effectsAndTheAppsHookApplyToTheFrames() throws Exception {
		// Guarded by its own lock because the hook adds from the GL thread while the test reads.
		final List<String> hooked = new ArrayList<String>();
		publisher.setVideoCustomProcessListener(new TXLivePusher.VideoCustomProcessListener() {
			@Override
			public int onTextureCustomProcess(int texture, int width, int height) {
				synchronized (hooked) {
					hooked.add(width + "x" + height);
				}
				// Returning the same texture passes the frame through unchanged.
				return texture;
			}

			@Override
			public void onTextureDestoryed() {
			}
		});
		startCameraPush(new TXLivePushConfig());
		// Beauty values are on the config at once, so they are asserted without waiting.
		publisher.setBeautyFilter(5, 3);
		assertEquals(5, preview.config.beautyLevel);
		assertEquals(3, preview.config.brightnessLevel);
		Bitmap watermark = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		publisher.setWatermark(watermark);
		publisher.setBlendAlpha(0.3f);
		assertEquals(watermark, preview.watermarkBitmap);
		assertEquals(0.3f, preview.watermarkAlpha, 0);

		// The mirror is set on the config the encoder input reads.
		publisher.setVideoMirror(true);
		// The mirror is applied on the GL thread, so it is polled.
		waitUntil(new Check() {
			@Override
			public boolean done() {
				return preview.config.mirror;
			}
		});

		// The colour filter is built from the image at the path.
		File sticker = File.createTempFile("sticker", ".png");
		FileOutputStream out = new FileOutputStream(sticker);
		watermark.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		publisher.setFilter(sticker.getPath());
		waitUntil(new Check() {
			@Override
			public boolean done() {
				return preview.stickerFilter != null;
			}
		});
		// Another path replaces the sticker, and the old one is released.
		final WatermarkFilter first = preview.stickerFilter;
		File moved = new File(sticker.getPath() + ".png");
		assertTrue(sticker.renameTo(moved));
		publisher.setFilter(moved.getPath());
		waitUntil(new Check() {
			@Override
			public boolean done() {
				return preview.stickerFilter != null && preview.stickerFilter != first;
			}
		});
		// The replaced filter has been released: its initialized flag is false.
		assertFalse(ReflectionHelpers.<Boolean>getField(first, "mIsInitialized"));

		// The camera's first frame: it is reported, and each drawn frame passes the app's hook.
		preview.frameListener.onFrameAvailable(preview.surfaceTexture);
		waitFor(1007, 1);
		waitUntil(new Check() {
			@Override
			public boolean done() {
				synchronized (hooked) {
					return !hooked.isEmpty();
				}
			}
		});
		synchronized (hooked) {
			// The hook sees the preview's size, not the encode size.
			assertEquals(preview.previewWidth + "x" + preview.previewHeight, hooked.get(0));
		}
		// Each frame reaches the engine as RGBA at the encode size.
		waitUntil(new Check() {
			@Override
			public boolean done() {
				// 368 × 656 × 4 = 965632 bytes, four bytes per pixel at the 368x656 encode size.
				return lines("sendVideoWithYUV").contains("sendVideoWithYUV " + 368 * 656 * 4 + " 5 368 656 0");
			}
		});
	}

	@Test
	public void customFramesGoThroughTheHardwareEncoder() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		config.mCustomModeType = 2;
		publisher.setConfig(config);
		publisher.startPublish(URL);
		// 360 × 640 × 3 / 2 = 345600 bytes with type 1, then 360 × 640 × 4 = 921600 bytes with
		// type 5; each call returns 0.
		assertEquals(0, publisher.sendCustomYuv(new byte[360 * 640 * 3 / 2], 1, 360, 640));
		assertEquals(0, publisher.sendCustomYuv(new byte[360 * 640 * 4], 5, 360, 640));
		// The encoder is set to 368x656, and no frame went through the software sendVideoWithYUV
		// path.
		assertTrue(lines("setVideoEncoderParam").contains("setVideoEncoderParam 368 656 0"));
		assertTrue(lines("sendVideoWithYUV").isEmpty());
		TXScreenCaptureTest.encodeStream();
		TXScreenCaptureTest.waitForFrames(2);
	}

	@Test
	public void pauseFramesGoThroughTheHardwareEncoder() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		publisher.setConfig(config);
		publisher.startPublish(URL);
		publisher.pausePublish();
		// The first still frame starts an encoder of its size, and its input once that is ready.
		waitUntil(new Check() {
			@Override
			public boolean done() {
				return lines("setVideoCaptureState").contains("setVideoCaptureState 1");
			}
		});
		// The still frame's own 360x640 size is used here, not the 368x656 camera encode size.
		assertTrue(lines("setVideoEncoderParam").contains("setVideoEncoderParam 360 640 0"));
		TXScreenCaptureTest.encodeStream();
		TXScreenCaptureTest.waitForFrames(2);
		// No frame went through the background RGBA send while paused.
		assertTrue(lines("sendVideoBackgroudWithRBGA").isEmpty());
		publisher.resumePublish();
	}

	@Test
	public void screenCaptureAsksForConsentFromAndroid5() throws Exception {
		publisher.setConfig(new TXLivePushConfig());
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is set to 20 for this one call and restored in finally, so a failure cannot leak
		// the fake value into later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
		try {
			publisher.startScreenCapture();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		idle();
		// The only event is -1309, and it comes on the first call.
		assertEquals("[-1309]", events.toString());

		// With the real SDK level, the consent flow starts and is waited for.
		publisher.startScreenCapture();
		TXScreenCaptureTest.waitForConsent();
		publisher.stopScreenCapture();
	}

	/** A camera that, once refused, cannot be opened, as when another app holds it. */
	@Implements(Camera.class)
	public static class RefusingCamera extends ShadowCamera {
		/**
		 * volatile, so a value set by the test thread is seen by whichever thread opens the
		 * camera.
		 */
		static volatile boolean refuse;

		@Implementation
		protected static Camera open(int cameraId) {
			if (refuse) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// Otherwise Robolectric's usual camera is opened.
			return ShadowCamera.open(cameraId);
		}
	}
}
