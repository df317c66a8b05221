/*
 * Drives LivePublisher against a Robolectric activity that holds a TXCloudVideoView sized
 * 720x1280. It checks two things: the lines EngineRecord records for engine calls, and the push
 * events the listener collects. setUp gives the preview its surface by hand, so the camera can
 * start once a publisher attaches a view. tearDown detaches the view and drains the main looper
 * before the surface goes. The tests cover software encoding, a hardware encoder played by the
 * SurfaceInputCodec shadow, custom frames, screen-capture consent, a failed encoder and landscape
 * texture coordinates. Engine work happens off the test thread, so checks poll through waitForLine
 * and waitForEvent instead of asserting at once.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.LivePublisher;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;

import enginestub.EngineRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PublisherPreviewTest {
	/**
	 * Filled by the push listener, possibly from another thread, and counted by waitForEvent; both
	 * sides lock on the list itself.
	 */
	private final List<Integer> events = new ArrayList<Integer>();
	private LivePublisher publisher;
	private TXCloudVideoView view;
	private CameraPreviewView preview;

	@Before
	public void setUp() {
		TestCameras.install();
		EngineRecord.clear();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new TXCloudVideoView(activity);
		// Exact measure and layout give the view its 720x1280 size without it ever being added to
		// a window.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		publisher = new LivePublisher(activity);
		publisher.setPushListener2(new ITXLivePushListener() {
			@Override
			public void onPushEvent(int event, Bundle param) {
				synchronized (events) {
					events.add(event);
				}
			}

			@Override
			public void onNetStatus(Bundle status) {
			}
		});
		preview = view.getBeautySurfaceView();
		// The window gives the preview its surface.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 720, 1280);
	}

	@After
	public void tearDown() {
		publisher.detachVideoView();
		// Lets whatever the detach posted to the main looper run while the preview's surface still
		// exists.
		shadowOf(Looper.getMainLooper()).idle();
		preview.surfaceDestroyed(preview.getHolder());
	}

	@Test
	public void cameraPreviewSendsFramesAndFollowsTheApp() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setBeautyFilter(5, 3);
		config.mWatermark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		config.mWatermarkX = 20;
		config.mWatermarkY = 40;
		publisher.setConfig(config);
		publisher.setRenderRotation(90);
		publisher.setVideoView(view);
		waitForEvent(1003, 1);
		// The first open uses camera id 1; after the switch below, the test expects id 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, preview.getVisibility());
		// The render rotation turns the picture, not the view.
		assertEquals(0f, preview.getRotation(), 0f);

		// Software encode: each camera frame is read back at the encode size and sent as RGBA.
		new FrameAvailableListener(preview).onFrameAvailable(null);
		// Worked size: 368 × 656 = 241408 pixels, at four bytes each 965632 bytes, which is the
		// first number on the line.
		waitForLine("sendVideoWithYUV " + 368 * 656 * 4 + " 5 368 656 0");
		assertTrue(lines().contains("setVideoCaptureState 1"));
		// The watermark is drawn at its own size where the app put it: columns 20..60, rows 40..60.
		float[] mark = ((WatermarkFilter) ReflectionHelpers.getField(preview.previewRenderer, "filter")).watermarkVertices();
		// Pixels come from normalized device coordinates: column = (x + 1) / 2 × 368, so mark[0]
		// must be about −0.891 for column 20. Rows use (1 − y) because y grows upward, so the top
		// edge mark[5] maps to row 40 and the bottom edge mark[1] to row 60.
		assertEquals(20, (mark[0] + 1) / 2 * 368, 0.01);
		assertEquals(60, (mark[2] + 1) / 2 * 368, 0.01);
		assertEquals(40, (1 - mark[5]) / 2 * 656, 0.01);
		assertEquals(60, (1 - mark[1]) / 2 * 656, 0.01);

		// A camera with zoom and a torch.
		Camera camera = ReflectionHelpers.getField(preview, "camera");
		Camera.Parameters parameters = camera.getParameters();
		// The parameters are set on the camera itself, so the publisher calls below read a zoom
		// range up to 30 and a torch flash mode.
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", 30);
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		// With max-zoom 30, getBeautyLevel reports 30 and setBeautyStyle moves the zoom. A value
		// of 12 is accepted and the zoom becomes 12; 31, above the maximum, is refused.
		assertEquals(30, publisher.getBeautyLevel());
		assertTrue(publisher.setBeautyStyle(12));
		assertFalse(publisher.setBeautyStyle(31));
		assertEquals(12, camera.getParameters().getZoom());
		assertTrue(publisher.setFlashEnabled(true));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(publisher.setMirror(true));
		assertTrue(publisher.getConfig().mVideoEncoderXMirror);
		publisher.setBeautyAndWhitening(7, 4);
		assertEquals(7, publisher.getConfig().mBeautyLevel);

		// Switching tells the engine and reopens with the back camera.
		publisher.switchCamera2();
		new FrameAvailableListener(preview).onFrameAvailable(null);
		waitForEvent(1003, 2);
		assertTrue(lines().contains("switchCamera 0"));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(publisher.getConfig().mFrontCamera);
	}

	@Test
	@Config(shadows = SurfaceInputCodec.class)
	public void hardwareEncoderPushesTheCameraFromTheFirstKeyFrame() throws Exception {
		SurfaceInputCodec.install();
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		publisher.setConfig(config);
		publisher.startPublish("rtmp://127.0.0.1/live/camera");
		publisher.setVideoView(view);
		waitForEvent(1003, 1);
		MediaFormat format = SurfaceInputCodec.encoder.getOutputFormat();
		assertEquals(700000, format.getInteger(MediaFormat.KEY_BIT_RATE));
		assertEquals(20, format.getInteger(MediaFormat.KEY_FRAME_RATE));
		assertEquals(3, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));

		// What the encoder makes of the drawn frames: a P frame before any key frame, the SPS/PPS,
		// a key frame, which goes out with them in front, and a P frame.
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x41, 1}, 0);
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x65, 3, 3}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x41, 4}, 0);
		// Worked lengths: the last P-frame array has 6 bytes, hence "sendVideoWithH264Data 6". The
		// earlier line's 19 is the 12-byte SPS/PPS array plus the 7-byte key frame. The first P
		// frame, with no key frame before it, is never sent, so only two lines appear.
		waitForLine("sendVideoWithH264Data 6 1 1 1 0");
		List<String> sent = new ArrayList<String>();
		for (String line : lines()) {
			if (line.startsWith("sendVideoWithH264Data")) {
				sent.add(line);
			}
		}
		assertEquals("[sendVideoWithH264Data 19 0 1 0 0, sendVideoWithH264Data 6 1 1 1 0]", sent.toString());
		assertTrue(lines().contains("setVideoPixel 368 656"));

		// A switch whose reopen finds no encoder fails; the next start opens the camera again.
		SurfaceInputCodec.refuse = true;
		publisher.switchCamera2();
		waitForEvent(1103, 1);
		SurfaceInputCodec.refuse = false;
		publisher.detachVideoView();
		publisher.setVideoView(view);
		waitForEvent(1003, 2);
		publisher.stopPublish();
	}

	@Test
	@Config(shadows = SurfaceInputCodec.class)
	public void hardwareEncoderStartedAgainReturnsAndAfterAStopEncodesAgain() throws Exception {
		SurfaceInputCodec.install();
		final HwVideoEncoder encoder = new HwVideoEncoder();
		final CameraManager.CameraConfig config = new CameraManager.CameraConfig();
		config.width = 368;
		config.height = 656;
		config.videoBitrate = 700;
		config.fps = 20;
		config.gop = 3;
		Surface surface = encoder.startEncoding(config);
		// A second start while it runs gives the running encoder's surface, without waiting.
		FutureTask<Surface> again = new FutureTask<Surface>(new Callable<Surface>() {
			@Override
			public Surface call() {
				return encoder.startEncoding(config);
			}
		});
		// The second start runs on its own thread behind a 5-second get, so a start that blocked
		// fails the test instead of hanging it. As a daemon, a stuck thread cannot keep the JVM
		// alive.
		Thread starter = new Thread(again);
		starter.setDaemon(true);
		starter.start();
		assertSame(surface, again.get(5, TimeUnit.SECONDS));

		// A stop asked again after the encoder has ended does not end the next one.
		encoder.signalEndOfStream();
		// The worker's thread field is the last that it clears as it ends.
		for (int i = 0; i < 500 && ReflectionHelpers.getField(encoder, "workerThread") != null; i++) {
			Thread.sleep(10);
		}
		encoder.signalEndOfStream();
		// Nor does one asked after a start whose codec could not be made.
		SurfaceInputCodec.refuse = true;
		assertNull(encoder.startEncoding(config));
		encoder.signalEndOfStream();
		SurfaceInputCodec.refuse = false;
		SurfaceInputCodec.encoder = null;
		TXRtmpApi.startPublishRtmp("rtmp://127.0.0.1/live/again");
		assertNotNull(encoder.startEncoding(config));
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x65, 3, 3}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		waitForLine("sendVideoWithH264Data 19 0 1 0 0");
		encoder.signalEndOfStream();
		TXRtmpApi.stopPublishRtmp();
	}

	@Test
	@Config(shadows = SurfaceInputCodec.class)
	public void customFramesGoThroughTheRawEncoderWithHardwareAcceleration() throws Exception {
		SurfaceInputCodec.install();
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		config.mCustomModeType = 0x2;
		publisher.setConfig(config);
		publisher.startPublish("rtmp://127.0.0.1/live/custom");
		// Clearing after startPublish leaves only the lines the custom frames cause for the checks
		// below.
		EngineRecord.clear();
		// The buffers hold 1.5 bytes per pixel for type 1 (362112 bytes) and 4 bytes per pixel for
		// type 5 (965632 bytes).
		assertEquals(0, publisher.sendCustomYUVData(new byte[368 * 656 * 3 / 2], 1, 368, 656));
		assertEquals(0, publisher.sendCustomYUVData(new byte[368 * 656 * 4], 5, 368, 656));
		assertTrue(lines().contains("setVideoEncoderParam 368 656 0"));
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x65, 3, 3}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		// The timestamp at the end of the line varies, so the joined record is searched for the
		// text before it.
		for (int i = 0; i < 500 && !lines().toString().contains("sendVideoWithH264DataWithPTS 19 0 1 0 "); i++) {
			Thread.sleep(10);
		}
		assertTrue(lines().toString(), lines().toString().contains("sendVideoWithH264DataWithPTS 19 0 1 0 "));
	}

	@Test
	@Config(shadows = SurfaceInputCodec.class)
	public void screenCaptureAsksTheUserToAllowIt() throws Exception {
		// A process's monitor, not one an earlier test's application left behind.
		ReflectionHelpers.setStaticField(ScreenRecordMonitor.class, "instance", null);
		SurfaceInputCodec.install();
		publisher.setConfig(new TXLivePushConfig());
		publisher.startScreenCapture();
		Application app = RuntimeEnvironment.getApplication();
		Intent consent = null;
		// The consent activity starts asynchronously; the loop polls the application's started
		// activities for up to about five seconds.
		for (int i = 0; i < 500 && consent == null; i++) {
			Thread.sleep(10);
			consent = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(TXScreenCapture.TXScreenCaptureAssistantActivity.class.getName(), consent.getComponent().getClassName());
		assertTrue(lines().contains("setVideoEncoderParam 368 656 0"));
		publisher.stopScreenCapture();
	}

	@Test
	public void hardwareEncoderThatCannotStartIsReported() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		publisher.setConfig(config);
		publisher.setVideoView(view);
		// No encoder is listed on this device.
		waitForEvent(1103, 1);
		assertTrue(lines().toString(), lines().toString().contains("reportEvt40003 2005 BeautySurfaceView Init Fail  Device:robolectric|robolectric bHWEncode:true Width:368 Height:656"));
		synchronized (events) {
			// On this failure path the camera never produces the 1003 event the successful tests
			// wait for.
			assertFalse(events.contains(1003));
		}
	}

	@Test
	public void landscapePushIsEncodedAsTheScreenShowsIt() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.mHomeOrientation = 0;
		publisher.setConfig(config);
		publisher.setVideoView(view);
		waitForEvent(1003, 1);
		// Front camera 640x480 into 640x360: not turned, the whole width kept, top and bottom cut to 16:9.
		assertEquals("[0.0, 0.125, 1.0, 0.125, 0.0, 0.875, 1.0, 0.875]", java.util.Arrays.toString(coords(preview, "oesRenderer", "texCoordBuffer")));
		// The encoder draws the frame the way up the screen does; the readback, which gives the bottom
		// row first, draws it turned, so the engine's first row is the top of picture and watermark.
		float[] shown = coords(preview, "screenRenderer", "mGLTextureBuffer");
		float[] encoded = coords(preview.previewRenderer, "filter", "mGLTextureBuffer");
		float[] read = coords(preview.previewRenderer, "readFilter", "mGLTextureBuffer");
		// Odd indices are the t coordinates of the four vertices; only these are compared, since
		// the readback flip is vertical.
		for (int i = 1; i < 8; i += 2) {
			assertEquals(shown[i], encoded[i], 0f);
			assertEquals(1 - shown[i], read[i], 0f);
		}
	}

	/** The texture coordinates a render stage draws with. */
	private static float[] coords(Object owner, String stage, String field) {
		// Duplicating leaves the renderer's own buffer position untouched. Eight floats are read:
		// s and t for each of four vertices.
		java.nio.FloatBuffer buffer = ((java.nio.FloatBuffer) ReflectionHelpers.getField(ReflectionHelpers.getField(owner, stage), field)).duplicate();
		float[] values = new float[8];
		buffer.position(0);
		buffer.get(values);
		return values;
	}

	/**
	 * Drops writeLogMessage lines so log output never matches or crowds the checks; each call
	 * builds a fresh filtered copy.
	 */
	private static List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			if (!line.startsWith("writeLogMessage")) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static void waitForLine(String line) throws InterruptedException {
		// Retries every 10 ms up to 500 times, about five seconds, then asserts with the whole
		// record as the failure message.
		for (int i = 0; i < 500 && !lines().contains(line); i++) {
			Thread.sleep(10);
		}
		assertTrue(lines().toString(), lines().contains(line));
	}

	private void waitForEvent(int event, int times) throws InterruptedException {
		int seen = 0;
		// Idling the main looper on each pass delivers events posted to the main thread. The count
		// restarts from zero every pass, and the final assert needs exactly `times` occurrences,
		// so one extra event also fails.
		for (int i = 0; i < 500 && seen < times; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				seen = 0;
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
