/*
 * Robolectric tests that drive LivePublisher through its public calls and check what reaches the
 * engine by reading the call lines kept by EngineRecord, plus private fields read by reflection.
 * setUp gives the microphone a source of ones, binds the publisher to a started activity with the
 * listener below, and clears the record. The listener fills heard and statuses, which the helpers
 * poll with a 10 s deadline while idling the main looper. The tests cover events and status,
 * software and beauty previews, bitrate steps, pause, custom frames and screen capture. tearDown
 * stops capture, push and preview in that order.
 */
package com.tencent.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraCapture;
import com.tencent.rtmp.video.CameraManager;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.HwVideoEncoder;
import com.tencent.rtmp.video.ScreenRecordMonitor;
import com.tencent.rtmp.video.SurfaceInputCodec;
import com.tencent.rtmp.video.TXScreenCapture;
import com.tencent.rtmp.video.TestCameras;

import enginestub.EngineRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LivePublisherTest {
	private static final String URL = "rtmp://127.0.0.1/live/a";
	/**
	 * SurfaceInputCodec hands this out as one codec-config buffer. Its 12 bytes plus IDR's 7 give
	 * the 19 in the first sendVideoWithH264Data line the tests wait for.
	 */
	private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2};
	private static final byte[] IDR = {0, 0, 0, 1, 0x65, 3, 3};

	/**
	 * Holds "event description" strings from the listener. Both the add and waitUntilHeard's count
	 * lock it, because they can run on different threads.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Not locked: it is only read after the main looper has been idled on the test thread.
	 */
	private final List<Bundle> statuses = new ArrayList<Bundle>();
	private final ITXLivePushListener listener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			synchronized (heard) {
				heard.add(event + " " + param.getString("EVT_DESCRIPTION"));
			}
		}

		@Override
		public void onNetStatus(Bundle status) {
			statuses.add(status);
		}
	};
	private LivePublisher publisher;
	private TXCloudVideoView view;

	@Before
	public void setUp() {
		TestCameras.install();
		// Every microphone read fills the requested bytes with 1 and takes 20 ms, so PCM arrives
		// at a steady pace and muted chunks show up as zeros. An interrupt ends the read with 0
		// bytes.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (byte) 1);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		// A started activity gives the publisher and the view a real context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		publisher = new LivePublisher(activity);
		publisher.setPushListener(listener);
		view = new TXCloudVideoView(activity);
		// Cleared last, so engine calls made while building the publisher do not count toward a
		// test's assertions.
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		// Runs after every test, including tests that never started some of these sources.
		publisher.stopScreenCapture();
		publisher.stopPublish();
		publisher.stopPreview();
	}

	@Test
	public void configReachesTheEngineAndItsEventsAndStatusReachTheAppOnTheMainThread() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setVideoBitrate(900);
		publisher.setPushConfig(config);
		assertSame(config, publisher.getPushConfig());
		// setPushConfig passes the bitrate to the engine at once, before any preview or push.
		assertTrue(engine("setVideoEncodeBitrate").contains("setVideoEncodeBitrate 900 900 900 0"));
		// An empty URL is refused with -1 and leaves the publisher idle.
		assertEquals(-1, publisher.startPublish(""));
		assertFalse(publisher.isPublishing());
		assertEquals(0, publisher.startPublish(URL));
		assertTrue(publisher.isPublishing());
		assertTrue(engine("startPublishRtmp").contains("startPublishRtmp " + URL));
		// Waits for the first 2048-byte PCM chunk, which shows the microphone runs once the push
		// starts.
		waitUntilEngine("sendAudioWithPCM 2048", 1);

		// The engine speaks from its own thread; 100001 is the publisher's own business.
		final Bundle level = described("network");
		// Level 1 in EVT_PARAM1 is the same form that stepBitrate sends.
		level.putInt("EVT_PARAM1", 1);
		Thread engine = new Thread() {
			@Override
			public void run() {
				TXRtmpApi.onPushEvent(100001, level);
				TXRtmpApi.onPushEvent(1002, described("connected"));
				TXRtmpApi.onNetStatus(null, true, new Bundle());
			}
		};
		engine.start();
		engine.join();
		// Nothing has been heard after the join, because the events are posted to the main looper
		// rather than delivered on the engine's thread.
		assertTrue(heard.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper runs, the listener holds 1002 alone.
		assertEquals(Arrays.asList("1002 connected"), heard);
		// The engine passed an empty bundle, so the pair of CPU_USAGE percentages is added by the
		// publisher before the status reaches the app.
		assertTrue(statuses.get(0).getString("CPU_USAGE").matches("\\d+%/\\d+%"));

		// -1307 ends the push on the publisher's side once the main looper runs it. A later
		// stopPublish still returns 0 and still reaches the engine.
		TXRtmpApi.onPushEvent(-1307, described("disconnected"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(publisher.isPublishing());
		assertEquals(0, publisher.stopPublish());
		assertTrue(engine("stopPublishRtmp").contains("stopPublishRtmp"));
	}

	@Test
	public void softwarePreviewSendsCameraFramesAndFollowsTheApp() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		publisher.setPushConfig(config);
		// Without hardware acceleration this is the software preview. 1003 is the event the class
		// waits for after each camera opening.
		publisher.startPreview(view);
		waitUntilHeard("1003", 1);
		// cameraCapture.camera is the open Camera, reached by reflection so its shadow can be
		// driven.
		Camera camera = (Camera) field(field(publisher, "cameraCapture"), "camera");
		// Camera 1 opens by default. switchCamera below opens 0 and clears mFrontCamera, so 1 is
		// the front camera.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// One frame of 640*480*3/2 = 460800 bytes goes to sendVideoWithYUV whole, with its 640x480
		// size.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(Arrays.asList("sendVideoWithYUV 460800 1 640 480 0"), engine("sendVideoWithYUV"));

		Camera.Parameters parameters = camera.getParameters();
		// Torch is declared as a supported flash mode before enableTorch is asked for it.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		assertTrue(publisher.enableTorch(true));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		publisher.setBeauty(5, 3);
		// In software mode setBeauty goes to the engine. The beauty-view test below expects the
		// opposite.
		assertTrue(engine("setBeautyFilter").contains("setBeautyFilter 5 3"));
		publisher.switchCamera();
		// A second 1003 marks the reopened camera.
		waitUntilHeard("1003", 2);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(engine("switchCamera").contains("switchCamera 0"));
		assertFalse(config.mFrontCamera);

		// A push started and stopped while the camera thread is busy leaves the microphone stopped.
		final CountDownLatch held = new CountDownLatch(1);
		CameraCapture capture = (CameraCapture) field(publisher, "cameraCapture");
		// With the camera thread parked, startPublish and stopPublish both return before the work
		// they queued on that thread has run.
		holdUntil(capture, held);
		assertEquals(0, publisher.startPublish(URL));
		// The recorder created by this push, kept so it can be checked after the queue drains.
		Object first = field(publisher, "audioRecorder");
		publisher.stopPublish();
		held.countDown();
		// A marker posted after the hold runs only once every earlier task on the camera thread
		// has run, so the check below sees their final effect.
		final CountDownLatch through = new CountDownLatch(1);
		capture.post(new Runnable() {
			@Override
			public void run() {
				through.countDown();
			}
		});
		assertTrue(through.await(10, TimeUnit.SECONDS));
		// A null mThread means the cancelled push's recorder was left with no recording thread.
		assertEquals(null, field(first, "mThread"));

		// A push stopped and started again while the camera thread is busy still gets a microphone.
		final CountDownLatch busy = new CountDownLatch(1);
		// Start, stop and start are queued back to back behind the parked thread. The last start
		// must win.
		holdUntil(capture, busy);
		assertEquals(0, publisher.startPublish(URL));
		publisher.stopPublish();
		assertEquals(0, publisher.startPublish(URL));
		busy.countDown();
		// The listener is attached to the recorder that the final start left in place.
		final List<byte[]> pcm = new ArrayList<byte[]>();
		((TXAudioRecorder) field(publisher, "audioRecorder")).setRecordListener(new TXAudioRecorder.RecordListener() {
			@Override
			public void onRecordPcm(byte[] data) {
				synchronized (pcm) {
					pcm.add(data);
				}
			}
		});
		publisher.setMute(true);
		// Muted chunks are zeros. The source fills ones, so a 1 shows the real PCM is back.
		assertEquals(0, lastChunkAfterTwoMore(pcm)[0]);
		publisher.setMute(false);
		assertEquals(1, lastChunkAfterTwoMore(pcm)[0]);

		// Turning hardware acceleration on restarts the preview on the beauty view.
		Camera back = (Camera) field(field(publisher, "cameraCapture"), "camera");
		// The camera open after the switch, which the hardware change must release.
		TXLivePushConfig hardware = new TXLivePushConfig();
		hardware.setHardwareAcceleration(true);
		publisher.setPushConfig(hardware);
		// Turning acceleration on closes the software camera and reports capture state 0 before
		// the beauty view takes over.
		assertTrue(shadowOf(back).isReleased());
		assertTrue(engine("setVideoCaptureState").contains("setVideoCaptureState 0"));
		assertSame(view.getBeautySurfaceView(), field(publisher, "beautyView"));
	}

	@Test
	public void aChangedFrameRateReopensThePreviewAtTheNewRate() throws Exception {
		publisher.setPushConfig(new TXLivePushConfig());
		publisher.startPreview(view);
		waitUntilHeard("1003", 1);
		TXLivePushConfig faster = new TXLivePushConfig();
		faster.setVideoFPS(30);
		publisher.setPushConfig(faster);
		waitUntilHeard("1003", 2);
		// The second 1003 is the reopened camera, whose preview now runs at 30 fps.
		assertEquals(30, ((Camera) field(field(publisher, "cameraCapture"), "camera")).getParameters().getPreviewFrameRate());
	}

	@Test
	@Config(shadows = SurfaceInputCodec.class)
	public void beautyPreviewEncodesInHardwareAndFollowsTheApp() throws Exception {
		SurfaceInputCodec.install();
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		// With auto-adjust on, 690 is the floor that the level steps below can reach.
		config.setAutoAdjustBitrate(true);
		config.setMinVideoBitrate(690);
		publisher.setPushConfig(config);
		publisher.startPreview(view);
		final CameraPreviewView preview = view.getBeautySurfaceView();
		// The surface callbacks are called by hand, with a 720x1280 surface.
		preview.onSurfaceCreated(null, null);
		preview.onSurfaceChanged(null, 720, 1280);
		// The view's GL thread runs its queue before each frame.
		Thread glThread = new Thread() {
			@Override
			public void run() {
				while (!isInterrupted()) {
					preview.onDrawFrame(null);
					SystemClock.sleep(5);
				}
			}
		};
		// Started only after the surface exists, so each onDrawFrame runs the view's queued work.
		glThread.start();
		try {
			waitUntilHeard("1003", 1);
			MediaFormat format = SurfaceInputCodec.encoder.getOutputFormat();
			// 700000 bps is 700 kbps. The 20 fps and the key frame every 3 seconds are values this
			// config never set.
			assertEquals(700000, format.getInteger(MediaFormat.KEY_BIT_RATE));
			assertEquals(20, format.getInteger(MediaFormat.KEY_FRAME_RATE));
			assertEquals(3, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
			assertEquals(0, publisher.startPublish(URL));
			// The config buffer comes first, then the key frame, and the engine gets them as one
			// 19-byte line (12 + 7).
			SurfaceInputCodec.encode(SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			SurfaceInputCodec.encode(IDR, MediaCodec.BUFFER_FLAG_KEY_FRAME);
			waitUntilEngine("sendVideoWithH264Data 19 0 1 0 0", 1);

			// The range reaches the running view; the engine's levels step its encoder within it.
			publisher.setPushConfig(config);
			// The view's live EncodeParams. Its videoBitrate is polled because the change is
			// applied by the GL thread's queue.
			final CameraManager.EncodeParams params = (CameraManager.EncodeParams) field(preview, "config");
			stepBitrate(1);
			waitUntil("a higher bitrate", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Level 1 raises the 700 start to 720.
					return params.videoBitrate == 720;
				}
			});
			stepBitrate(6);
			waitUntil("the lowest bitrate of the range", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Level 6 drops the bitrate to the floor, 690.
					return params.videoBitrate == 690;
				}
			});

			publisher.setBeauty(5, 3);
			// In beauty mode the two levels become the view's offsetX and offsetY, and nothing is
			// sent to the engine.
			assertEquals(5, field(preview, "offsetX"));
			assertEquals(3, field(preview, "offsetY"));
			assertFalse(engine("setBeautyFilter").contains("setBeautyFilter 5 3"));
			Camera camera = (Camera) field(preview, "camera");
			Camera.Parameters parameters = camera.getParameters();
			shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
			assertTrue(publisher.enableTorch(true));
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
			publisher.switchCamera();
			waitUntilHeard("1003", 2);
			// Camera 0 is opened and the config's front flag is cleared, as in software mode.
			assertEquals(0, ShadowCamera.getLastOpenedCameraId());
			assertFalse(config.mFrontCamera);
		} finally {
			// The drawing thread is stopped and joined even after a failure, so it does not keep
			// calling onDrawFrame.
			glThread.interrupt();
			glThread.join();
		}
	}

	@Test
	@Config(shadows = SurfaceInputCodec.class)
	public void beautyPreviewKeepsTheConfigsBitrateFromItsStartWithoutAutoAdjust() throws Exception {
		SurfaceInputCodec.install();
		// Auto-adjust is off by default: the range is the config's 700 kbps both ways.
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(true);
		publisher.setPushConfig(config);
		publisher.startPreview(view);
		CameraPreviewView preview = view.getBeautySurfaceView();
		preview.onSurfaceCreated(null, null);
		preview.onSurfaceChanged(null, 720, 1280);
		waitUntilHeard("1003", 1);
		// Level 6 would lower an auto-adjusted bitrate, but both ends of this range are 700.
		stepBitrate(6);
		// A frame runs the view's queue: the range handed at the start, then the level's step,
		// which the encoder's thread takes.
		preview.onDrawFrame(null);
		// The encoder takes its tasks on its own thread. An empty pendingTasks means it has taken
		// them, so the values read next are final.
		final Object encoder = field(preview, "encoder");
		waitUntil("the encoder's tasks taken", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ((List<?>) field(encoder, "pendingTasks")).isEmpty();
			}
		});
		CameraManager.EncodeParams params = (CameraManager.EncodeParams) field(preview, "config");
		// Neither the top of the range nor the current bitrate moved from 700.
		assertEquals(700, params.maxBitrate);
		assertEquals(700, params.videoBitrate);
	}

	@Test
	public void pauseSendsStillFramesWithoutTheMicrophoneUntilResume() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.mPauseFps = 20;
		publisher.setPushConfig(config);
		assertEquals(0, publisher.startPublish(URL));
		waitUntilEngine("sendAudioWithPCM 2048", 1);
		publisher.pausePublish();
		// 921600 = 360*640*4, one RGBA still frame at 360x640. Two of them show the still stream
		// has started.
		waitUntilEngine("sendVideoBackgroudWithRBGA 921600 360 640", 2);
		// Clearing drops PCM sent before the pause, so the three frames that follow are checked
		// for microphone data alone.
		EngineRecord.clear();
		waitUntilEngine("sendVideoBackgroudWithRBGA 921600 360 640", 3);
		assertTrue(engine("sendAudioWithPCM").isEmpty());

		// Resume brings PCM back. The record is cleared twice so that only calls made after the
		// resume are counted.
		publisher.resumePublish();
		EngineRecord.clear();
		waitUntilEngine("sendAudioWithPCM 2048", 1);
		EngineRecord.clear();
		waitUntilEngine("sendAudioWithPCM 2048", 2);
		// No still frames are among the calls seen after the resume.
		assertTrue(engine("sendVideoBackgroudWithRBGA").isEmpty());
	}

	@Test
	public void customFramesAreCheckedBeforeTheyReachTheEngine() throws Exception {
		// -5 comes before any config with a custom mode is set.
		assertEquals(-5, publisher.sendCustomYUVData(new byte[0], 1, 360, 640));
		TXLivePushConfig config = new TXLivePushConfig();
		config.mCustomModeType = 2;
		publisher.setPushConfig(config);
		config.setVideoResolution(9);
		// Resolution 9 is refused with -1, even for a well-sized frame.
		assertEquals(-1, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 1, 360, 640));
		config.setVideoResolution(0);
		// Resolution 0 takes 360x640 here, so a width of 320 gives -4. The lines below each break
		// one thing: -2 for a buffer short of 3/2 bytes per pixel, -3 for type 7.
		assertEquals(-4, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 1, 320, 640));
		assertEquals(-2, publisher.sendCustomYUVData(new byte[360 * 640], 3, 360, 640));
		assertEquals(-3, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 7, 360, 640));
		assertEquals(0, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 3, 360, 640));
		// 345600 = 360*640*3/2, and the frame's type 3 is passed through.
		assertEquals(Arrays.asList("sendVideoWithYUV 345600 3 360 640 1"), engine("sendVideoWithYUV"));
		// sendPCMData is static and no push was started, yet the 2048 bytes reach the engine.
		LivePublisher.sendPCMData(new byte[2048]);
		assertEquals(Arrays.asList("sendAudioWithPCM 2048"), engine("sendAudioWithPCM"));
	}

	@Test
	@Config(shadows = SurfaceInputCodec.class)
	public void screenCaptureEncodesIntoTheEngineAndNeedsLollipop() throws Exception {
		// A process's monitor, not one an earlier test's application left behind.
		ReflectionHelpers.setStaticField(ScreenRecordMonitor.class, "instance", null);
		SurfaceInputCodec.install();
		publisher.startScreenCapture();
		// Screen capture first starts the assistant activity that asks for the user's consent.
		waitUntil("the consent activity", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return started != null && started.getComponent().getClassName().equals(TXScreenCapture.TXScreenCaptureAssistantActivity.class.getName());
			}
		});
		// The engine and the codec format both get the 368x656 size, at the same 700 kbps.
		assertTrue(engine("setVideoEncoderParam").contains("setVideoEncoderParam 368 656 0"));
		MediaFormat format = SurfaceInputCodec.encoder.getOutputFormat();
		assertEquals(368, format.getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(656, format.getInteger(MediaFormat.KEY_HEIGHT));
		assertEquals(700000, format.getInteger(MediaFormat.KEY_BIT_RATE));

		// The encoder's output reaches the engine once the push runs, SPS/PPS before the key frame.
		assertEquals(0, publisher.startPublish(URL));
		// 19 = 12 + 7 bytes: the config buffer and the key frame reach the engine together, before
		// the P frame.
		SurfaceInputCodec.encode(SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(IDR, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		SurfaceInputCodec.encode(new byte[] {0, 0, 0, 1, 0x41, 4}, 0);
		waitUntil("the P frame", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return engine("sendVideoWithH264Data").size() >= 2;
			}
		});
		List<String> sent = engine("sendVideoWithH264Data");
		// The first line is the combined config and key-frame data. The P frame follows as 6
		// bytes, matching its array.
		assertEquals("sendVideoWithH264Data 19 0 1 0 0", sent.get(0));
		// The P frame's time stamp is the ms since the key frame's.
		assertTrue(sent.toString(), sent.get(1).startsWith("sendVideoWithH264Data 6 1 1 1 "));
		assertTrue(engine("setVideoPixel").contains("setVideoPixel 368 656"));
		// The first frame rate is reported after a whole measuring window.
		assertTrue(engine("setVideoEncFPS").isEmpty());

		// The engine's levels and a new config reach the running encoder.
		HwVideoEncoder encoder = (HwVideoEncoder) field(publisher, "videoPipeline");
		// videoPipeline holds the running HwVideoEncoder. Level 1 lifts 700 to 720, as on the
		// beauty view.
		stepBitrate(1);
		assertEquals(720, encoder.bitrateKbps);
		TXLivePushConfig changed = new TXLivePushConfig();
		changed.mPauseFps = 15;
		changed.setMinVideoBitrate(500);
		changed.setMaxVideoBitrate(600);
		changed.mWatermark = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		publisher.setPushConfig(changed);
		// targetFps takes the config's mPauseFps of 15, and the bitrate range follows the new
		// minimum and maximum.
		assertEquals(15, field(encoder, "targetFps"));
		assertEquals(500, encoder.minBitrate);
		assertEquals(600, encoder.maxBitrate);
		final Object renderer = field(encoder, "renderer");
		// The watermark is handed to the renderer without waiting, so its 16-pixel width is
		// polled.
		waitUntil("the watermark drawn", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return field(renderer, "watermarkWidth").equals(16);
			}
		});

		// Custom frames and pause frames are drawn by the encoder's renderer, not sent to the engine.
		assertEquals(0, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 1, 360, 640));
		waitUntil("a YUV frame drawn", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return (Boolean) field(renderer, "rawIsYuv");
			}
		});
		// The still frame is 360 wide and RGBA. It is drawn by the renderer and never sent to the
		// engine.
		publisher.pausePublish();
		waitUntil("a still RGBA frame drawn", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return field(renderer, "rawWidth").equals(360) && !(Boolean) field(renderer, "rawIsYuv");
			}
		});
		assertTrue(engine("sendVideoWithYUV").isEmpty());
		assertTrue(engine("sendVideoBackgroudWithRBGA").isEmpty());
		publisher.resumePublish();
		publisher.stopScreenCapture();

		int sdk = Build.VERSION.SDK_INT;
		// At SDK 19 screen capture is refused with event -1309. The real level is put back in
		// finally, because the static field would otherwise stay set.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			publisher.startScreenCapture();
			shadowOf(Looper.getMainLooper()).idle();
			waitUntilHeard("-1309", 1);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	@Config(shadows = SurfaceInputCodec.class)
	public void screenEncoderStoppedAndStartedAgainEncodesWithANewCodec() throws Exception {
		SurfaceInputCodec.install();
		// The engine's push is started directly; no LivePublisher is involved.
		TXRtmpApi.startPublishRtmp(URL);
		HwVideoEncoder encoder = new HwVideoEncoder(null);
		// The size, fps, kbps and interval match the screen capture encoder above.
		assertEquals(0, encoder.startEncoder(368, 656, 20, 700, 3));
		SurfaceInputCodec.encode(SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(IDR, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		waitUntilEngine("sendVideoWithH264Data 19 0 1 0 0", 1);
		// The stop ends the thread that polls the codec before it releases the codec.
		Thread drain = (Thread) field(encoder, "drainThread");
		// drainThread has ended by the time stopEncoder returns.
		encoder.stopEncoder();
		assertFalse(drain.isAlive());
		// With the old codec dropped, the next output can only come from a codec the restart
		// creates.
		SurfaceInputCodec.encoder = null;
		assertEquals(0, encoder.startEncoder(544, 976, 20, 700, 3));
		SurfaceInputCodec.encode(SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(IDR, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		// A count of 2 is expected because the record was not cleared, so the first run's line
		// still counts.
		waitUntilEngine("sendVideoWithH264Data 19 0 1 0 0", 2);
		// The restarted encoder reports its new 544x976 size.
		assertTrue(engine("setVideoPixel").contains("setVideoPixel 544 976"));
		// The old GL thread's renderer release does not drop the new renderer.
		final HwVideoEncoder restarted = encoder;
		waitUntil("the new renderer", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return field(restarted, "renderer") != null;
			}
		});
		encoder.stopEncoder();
		TXRtmpApi.stopPublishRtmp();
	}

	/**
	 * Sends 100001 with the level in EVT_PARAM1, as the engine does, then idles the main looper,
	 * where the event is posted.
	 */
	private static void stepBitrate(int level) {
		Bundle bundle = described("network");
		bundle.putInt("EVT_PARAM1", level);
		TXRtmpApi.onPushEvent(100001, bundle);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for two chunks past the current count, so at least one whole chunk was read after a
	 * mute change made just before the call.
	 */
	private byte[] lastChunkAfterTwoMore(final List<byte[]> pcm) throws Exception {
		final int seen;
		synchronized (pcm) {
			seen = pcm.size();
		}
		waitUntil("two more chunks", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (pcm) {
					return pcm.size() >= seen + 2;
				}
			}
		});
		synchronized (pcm) {
			return pcm.get(pcm.size() - 1);
		}
	}

	/** Keeps the camera thread busy until the latch opens. */
	private static void holdUntil(CameraCapture capture, final CountDownLatch latch) {
		capture.post(new Runnable() {
			@Override
			public void run() {
				try {
					latch.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
	}

	/**
	 * Looks only at fields declared on the owner's own class, not inherited ones, so each name
	 * must belong to that exact class.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * EVT_DESCRIPTION is the key the listener prints after the event code.
	 */
	private static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}

	/**
	 * Matches the code followed by a space, so "1003" does not also count "10030".
	 */
	private void waitUntilHeard(final String event, final int times) throws Exception {
		waitUntil(times + " event " + event, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int count = 0;
				synchronized (heard) {
					for (String line : heard) {
						if (line.startsWith(event + " ")) {
							count++;
						}
					}
				}
				return count >= times;
			}
		});
	}

	/**
	 * Counts exact copies of the line. The record is not cleared here, so earlier copies count
	 * toward times.
	 */
	private static void waitUntilEngine(final String line, final int times) throws Exception {
		waitUntil(times + " " + line, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return java.util.Collections.frequency(engine(line), line) >= times;
			}
		});
	}

	/**
	 * Polls every 10 ms for up to 10 s, idling the main looper each round so work posted there
	 * runs while the test waits.
	 */
	private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Lines from EngineRecord that start with the prefix, in order. A short prefix also matches
	 * longer method names that begin with it.
	 */
	private static List<String> engine(String prefix) {
		List<String> calls = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			if (line.startsWith(prefix)) {
				calls.add(line);
			}
		}
		return calls;
	}
}
