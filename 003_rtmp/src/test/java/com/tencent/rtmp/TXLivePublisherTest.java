/*
 * Drives the live publisher end to end under Robolectric, with shadow cameras, a shadow microphone
 * and shadow codecs. EngineRecord holds the engine calls as text lines, which engine() filters by
 * prefix. App events and status arrive in heard and statuses through the push listener. The GL
 * views have no thread of their own, so tests call onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame directly. waitUntil polls each condition while running the main looper, so work
 * posted there still happens.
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
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.audio.TXAudioPlayer;
import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.net.ServerConfig;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraCapture;
import com.tencent.rtmp.video.CameraManager;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.HwH264Encoder;
import com.tencent.rtmp.video.TXScreenCapture;

import enginestub.EngineRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TXLivePublisherTest {
	private static final String URL = "rtmp://127.0.0.1/live/a";

	/**
	 * Each push event is stored as its code and EVT_DESCRIPTION joined by a space, and
	 * waitUntilHeard matches on the code part.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final List<Bundle> statuses = new ArrayList<Bundle>();
	private final ITXLivePushListener listener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			heard.add(event + " " + param.getString("EVT_DESCRIPTION"));
		}

		@Override
		public void onNetStatus(Bundle status) {
			statuses.add(status);
		}
	};
	private TXLivePublisher publisher;
	private TXCloudVideoView view;

	@Before
	public void setUp() {
		// Two cameras are set up: id 0 faces back at 90 degrees and id 1 faces front at 270, so a
		// test can tell which one opened by its id.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// Every microphone read fills its buffer with 1s and takes 20 ms, so unmuted PCM starts
		// with 1 and chunks keep arriving; an interrupt ends the read with 0 bytes.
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
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		publisher = new TXLivePublisher(activity);
		publisher.setPushListener(listener);
		view = new TXCloudVideoView(activity);
		// The record is static, so this drops calls left over from earlier tests.
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		// Runs after every test so that the camera and push a test started end with it.
		publisher.detachVideoView();
		publisher.stopPublish();
	}

	@Test
	public void configReachesTheEngineAndEngineEventsAndStatusReachTheApp() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setVideoBitrate(900);
		publisher.setPushConfig(config);
		assertSame(config, publisher.getPushConfig());
		// An empty URL is refused with -1; the real one returns 0, and the configured 900 then
		// shows in the engine's bitrate call.
		assertEquals(-1, publisher.startPublish(""));
		assertEquals(0, publisher.startPublish(URL));
		assertTrue(engine("").containsAll(Arrays.asList("setVideoEncodeBitrate 900 900 900 0", "startPublishRtmp " + URL)));

		TXRtmpApi.onPushEvent(1002, described("connected"));
		Bundle status = new Bundle();
		// The empty bundle reaches the app holding a CPU_USAGE entry, which is checked below.
		TXRtmpApi.onNetStatus(null, true, status);
		waitUntil("the status", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !statuses.isEmpty();
			}
		});
		assertTrue(heard.contains("1002 connected"));
		assertTrue(statuses.get(0).containsKey("CPU_USAGE"));
		// A bitrate change is the publisher's own business; a disconnect ends the push.
		TXRtmpApi.onPushEvent(1006, described("bitrate"));
		// 1005 moves the config to the engine's resolution and bitrate.
		Bundle change = described("resolution");
		change.putInt("EVT_PARAM1", 500);
		change.putInt("EVT_PARAM2", 1);
		TXRtmpApi.onPushEvent(1005, change);
		TXRtmpApi.onPushEvent(-1307, described("disconnected"));
		waitUntilHeard("-1307");
		assertEquals(Arrays.asList("1002 connected", "-1307 disconnected"), heard);
		assertFalse(publisher.isPublishing());
		// EVT_PARAM2 of 1 became the resolution and EVT_PARAM1 of 500 became the bitrate.
		assertEquals(1, config.mVideoResolution);
		assertEquals(500, config.mVideoBitrate);
	}

	@Test
	public void cameraPushDrawsThePreviewIntoTheEngineWithTheMicrophone() throws Exception {
		CameraPreviewView preview = startCamera(new TXLivePushConfig());
		// With a default config, the front camera (id 1) is the one that opens.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(0, publisher.startPublish(URL));
		// The camera delivers a frame; the view's GL thread draws.
		((SurfaceTexture.OnFrameAvailableListener) field(preview, "frameListener")).onFrameAvailable(null);
		final CameraPreviewView glView = preview;
		// Each poll draws one frame on the test thread, until both a video frame and microphone
		// PCM have reached the engine.
		waitUntil("a frame and PCM", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				glView.onDrawFrame(null);
				return !engine("sendVideoWithYUV").isEmpty() && !engine("sendAudioWithPCM").isEmpty();
			}
		});
		// The software path reads the 368x656 encode picture back as RGBA.
		assertEquals("sendVideoWithYUV 965632 5 368 656 1", engine("sendVideoWithYUV").get(0));

		// A changed snapshot field reopens the camera.
		TXLivePushConfig changed = new TXLivePushConfig();
		// Only the frame rate differs from the running config, and the reopened camera shows as a
		// new setVideoCaptureState 1.
		changed.setVideoFPS(15);
		EngineRecord.clear();
		publisher.setPushConfig(changed);
		waitUntil("the camera reopens", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return engine("setVideoCaptureState").contains("setVideoCaptureState 1");
			}
		});
		// Detaching the view releases the camera, which shows as the preview's camera field
		// turning null.
		publisher.detachVideoView();
		waitUntil("the camera is released", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return field(preview(), "camera") == null;
			}
		});
	}

	@Test
	public void landscapeCameraIsTurnedByTheHomeOrientation() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.mHomeOrientation = 0;
		startCamera(config);
		// Front camera 640x480 into 640x360: not turned, the whole width kept, top and bottom cut to 16:9.
		java.nio.FloatBuffer drawn = ((java.nio.FloatBuffer) field(field(preview(), "frameRenderer"), "texCoordBuffer")).duplicate();
		// The numbers: the 640x480 picture shown at 16:9 keeps 360/480 = 0.75 of its height, so
		// 0.125 is cut from the top and the bottom, giving t from 0.125 to 0.875.
		float[] coords = new float[8];
		drawn.position(0);
		drawn.get(coords);
		assertEquals("[0.0, 0.125, 1.0, 0.125, 0.0, 0.875, 1.0, 0.875]", Arrays.toString(coords));
	}

	@Test
	public void aDeviceOffTheWhitelistFallsBackToSoftwareEncodingWith1103() throws Exception {
		// A black config whose minimum API is 99 rules out hardware encoding here, so the push
		// falls back with event 1103 and clears mHardwareAccel.
		Method parse = ServerConfig.class.getDeclaredMethod("parseHwBlackConfig", String.class);
		parse.setAccessible(true);
		parse.invoke(null, "{\"HWBlackConfig\":{\"HWMiniSupportAPI\":99,\"InfoList\":[]}}");
		try {
			TXLivePushConfig config = new TXLivePushConfig();
			config.setHardwareAcceleration(true);
			publisher.setPushConfig(config);
			publisher.setVideoView(view);
			waitUntilHeard("1103");
			assertFalse(config.mHardwareAccel);
		} finally {
			// The parsed result is static; resetting it stops it from reaching later tests.
			ReflectionHelpers.setStaticField(ServerConfig.class, "mHwBlackListed", false);
		}
	}

	@Test
	public void switchCameraReopensTheOtherCamera() throws Exception {
		final CameraPreviewView preview = startCamera(new TXLivePushConfig());
		// After startCamera the front camera is open, so the switch goes to id 0; each poll draws
		// a frame so that the GL thread's queued work runs.
		EngineRecord.clear();
		publisher.switchCamera();
		waitUntil("the back camera opens", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				preview.onDrawFrame(null);
				return ShadowCamera.getLastOpenedCameraId() == 0 && engine("setVideoCaptureState").contains("setVideoCaptureState 1");
			}
		});
		assertEquals(Arrays.asList("switchCamera 0"), engine("switchCamera"));
		assertFalse(publisher.getPushConfig().mFrontCamera);
	}

	@Test
	public void aCameraOpenedDirectlyTakesItsFrameRateAndSide() throws Exception {
		// A CameraCapture used without the publisher opens and switches cameras by itself.
		final CameraCapture capture = new CameraCapture(view.getContext());
		capture.startPreview(view, 0, 700, false, 15, true, 1);
		waitUntilHeard("1003");
		capture.stopPreview();
		// Passing 30 as the second argument shows up as a preview frame rate of 30 on the camera
		// that opened.
		capture.openCamera(0, 30, false, false);
		assertEquals(30, ((Camera) field(capture, "camera")).getParameters().getPreviewFrameRate());
		// The back camera is open, so a switch opens the front one.
		capture.toggleCamera();
		waitUntil("the front camera opens", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowCamera.getLastOpenedCameraId() == 1;
			}
		});
		capture.stopPreview();
	}

	@Test
	public void torchAndZoomReachTheCamera() throws Exception {
		startCamera(new TXLivePushConfig());
		Camera camera = (Camera) field(preview(), "camera");
		Camera.Parameters parameters = camera.getParameters();
		// Listing the torch mode and a maximum zoom of 10 lets the torch be set, and makes zoom 11
		// out of range below.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");
		camera.setParameters(parameters);

		// The torch is set on the view's GL thread, which runs its queue before each frame.
		final CameraPreviewView preview = preview();
		// enableFlash waits for the GL thread to run the torch change, so this thread plays the GL
		// thread, drawing a frame every 10 ms until it is stopped.
		Thread glThread = new Thread() {
			@Override
			public void run() {
				while (!isInterrupted()) {
					preview.onDrawFrame(null);
					SystemClock.sleep(10);
				}
			}
		};
		glThread.start();
		publisher.enableFlash(true);
		glThread.interrupt();
		glThread.join();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(10, publisher.getZoomLevel());
		assertTrue(publisher.setZoom(3));
		assertEquals(3, camera.getParameters().getZoom());
		assertFalse(publisher.setZoom(11));

		// A torch call that the GL thread has taken for its next frame when the preview stops
		// answers false once the camera is released, instead of waiting for good.
		FutureTask<Boolean> torch = torchCall(preview);
		// Polling the queued task out of eventQueue models a GL thread that has already taken it;
		// the task runs only after the camera is released, and it must then answer false.
		Runnable taken = (Runnable) ((Queue<?>) field(preview, "eventQueue")).poll();
		publisher.detachVideoView();
		waitUntil("the camera released", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(camera).isReleased();
			}
		});
		taken.run();
		assertFalse(torch.get(10, TimeUnit.SECONDS));

		// A torch call queued after the stop is asked for, but before the GL thread runs it, is
		// dropped with the queue and answered false. The GL thread is held to fix that order.
		startCamera(new TXLivePushConfig());
		waitUntilRunning(preview);
		// The first queued task blocks the GL thread on the latch, so both the stop and the torch
		// call are queued before anything runs, and counting down lets them run in that order.
		final CountDownLatch hold = new CountDownLatch(1);
		preview.queueEvent(new Runnable() {
			@Override
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		preview.stopPreview();
		FutureTask<Boolean> overtaken = torchCall(preview);
		hold.countDown();
		assertFalse(overtaken.get(10, TimeUnit.SECONDS));

		// Started again once the stop is through, a torch call waits for its own answer, none left
		// over from the dropped one.
		waitUntil("the preview stopped", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return (Integer) field(preview, "state") == 0;
			}
		});
		startCamera(new TXLivePushConfig());
		waitUntilRunning(preview);
		Camera reopened = (Camera) field(preview, "camera");
		parameters = reopened.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		reopened.setParameters(parameters);
		FutureTask<Boolean> own = torchCall(preview);
		// Up to 500 frames 10 ms apart, about 5 seconds, are drawn until the new torch call has
		// its answer.
		for (int i = 0; i < 500 && !own.isDone(); i++) {
			preview.onDrawFrame(null);
			Thread.sleep(10);
		}
		assertTrue(own.get(1, TimeUnit.SECONDS));
	}

	/** A torch call on a thread of its own, once it waits for its answer or has one. */
	private static FutureTask<Boolean> torchCall(final CameraPreviewView preview) throws Exception {
		// setTorch blocks its caller until the GL thread answers, so it runs on its own thread.
		// The wait below returns only once that thread is waiting or the call is done, meaning the
		// call is queued or already answered.
		final FutureTask<Boolean> call = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return preview.setTorch(true);
			}
		});
		final Thread caller = new Thread(call);
		caller.start();
		waitUntil("the torch call waiting", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return caller.getState() == Thread.State.WAITING || call.isDone();
			}
		});
		return call;
	}

	private static void waitUntilRunning(final CameraPreviewView preview) throws Exception {
		waitUntil("the preview running", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return (Boolean) field(preview, "running");
			}
		});
	}

	@Test
	public void beautyLevelsRotationAndMuteReachTheirTargets() throws Exception {
		CameraPreviewView preview = startCamera(new TXLivePushConfig());
		// The levels reach the engine as setBeautyFilter 5 3 once the push starts, and the
		// rotation is stored on the preview as 90.
		publisher.setBeautyLevels(5, 3);
		publisher.setRenderRotation(90);
		assertEquals(90, field(preview, "rotation"));
		assertEquals(0, publisher.startPublish(URL));
		assertTrue(engine("setBeautyFilter").contains("setBeautyFilter 5 3"));

		// Collects each PCM chunk the recorder hands on, under the list's lock, because another
		// thread adds while the test reads.
		final List<byte[]> pcm = new ArrayList<byte[]>();
		((TXAudioRecorder) field(publisher, "audioRecorder")).setRecordListener(new TXAudioRecorder.RecordListener() {
			@Override
			public void onRecordPcm(byte[] data) {
				synchronized (pcm) {
					pcm.add(data);
				}
			}
		});
		// Muted chunks start with 0 instead of the microphone's 1s; waiting for two more chunks
		// puts the checked one after the switch.
		publisher.setMute(true);
		assertEquals(0, lastChunkAfterTwoMore(pcm)[0]);
		publisher.setMute(false);
		assertEquals(1, lastChunkAfterTwoMore(pcm)[0]);
	}

	@Test
	public void pauseSendsStillFramesAndStopsTheMicrophoneUntilResume() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		// With mPauseFps at 20, PausePublisher sleeps 1000 / 20 = 50 ms between frames, so two
		// still frames arrive soon.
		config.mCustomModeType = 2;
		config.mPauseFps = 20;
		publisher.setPushConfig(config);
		assertEquals(0, publisher.startPublish(URL));
		// PCM handed in by the app reaches the engine at its own size, 2048.
		TXLivePublisher.sendPcmData(new byte[2048]);
		publisher.pausePublish();
		waitUntil("still frames", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return engine("sendVideoBackgroudWithRBGA").size() >= 2;
			}
		});
		// 921600 is 360 x 640 x 4, one RGBA frame 360 wide and 640 high.
		assertEquals("sendVideoBackgroudWithRBGA 921600 360 640", engine("sendVideoBackgroudWithRBGA").get(0));
		assertTrue(engine("sendAudioWithPCM").contains("sendAudioWithPCM 2048"));
		publisher.resumePublish();
		// Each poll clears the record and waits 100 ms; a running pause thread sends a frame every
		// 50 ms, so an empty record means it has stopped.
		waitUntil("still frames stop", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				EngineRecord.clear();
				Thread.sleep(100);
				return engine("sendVideoBackgroudWithRBGA").isEmpty();
			}
		});

		// A frame whose encoder start swallows the interrupt of the resume still ends the pause thread.
		publisher.pausePublish();
		// The listener's 10 s sleep is cut short by the interrupt, which it swallows.
		// PausePublisher's loop then finds its thread field cleared and ends, so the join within 5
		// s sees a dead thread.
		final AtomicReference<Thread> pauseThread = new AtomicReference<Thread>();
		((PausePublisher) field(publisher, "pausePublisher")).setListener(new PausePublisher.PublishCallback() {
			@Override
			public void onRgbaFrame(byte[] rgba, int width, int height) {
				pauseThread.set(Thread.currentThread());
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					// swallowed, as the encoder starts do
				}
			}
		});
		waitUntil("a frame in the encoder start", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pauseThread.get() != null;
			}
		});
		publisher.resumePublish();
		pauseThread.get().join(5000);
		assertFalse(pauseThread.get().isAlive());
	}

	@Test
	public void screenCaptureAsksForConsentAndNeedsLollipop() throws Exception {
		// The consent step runs in TXScreenCaptureAssistantActivity, whose start becomes visible
		// as waitUntil idles the main looper.
		publisher.startScreenCapture();
		waitUntil("the consent activity", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return started != null && started.getComponent().getClassName().equals(TXScreenCapture.TXScreenCaptureAssistantActivity.class.getName());
			}
		});
		publisher.stopScreenCapture();

		int sdk = Build.VERSION.SDK_INT;
		// With SDK_INT at 19, below Lollipop, screen capture is refused with event -1309; the real
		// value is restored in finally.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			publisher.startScreenCapture();
			waitUntilHeard("-1309");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void customFramesAreCheckedBeforeTheyReachTheEncoderAndTheEngine() throws Exception {
		assertEquals(-5, publisher.sendCustomYUVData(new byte[0], 1, 360, 640));
		TXLivePushConfig config = new TXLivePushConfig();
		config.mCustomModeType = 2;
		config.setHardwareAcceleration(true);
		config.mWatermarkX = 10;
		config.mWatermarkY = 20;
		publisher.setPushConfig(config);
		config.setVideoResolution(9);
		// Resolution 9 gets -1, and with resolution 0 a width of 320 instead of 360 gets -4, so
		// the frame size is checked against the configured resolution.
		assertEquals(-1, publisher.sendCustomYUVData(new byte[360 * 640 * 4], 5, 360, 640));
		config.setVideoResolution(0);
		assertEquals(-4, publisher.sendCustomYUVData(new byte[360 * 640 * 4], 5, 320, 640));
		// An RGBA frame needs 4 bytes a pixel; a short one never reaches the encoder.
		assertEquals(-2, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 5, 360, 640));
		assertEquals(null, field(publisher, "rawPublisher"));
		// Format 7 gets -3; format 3 takes the 360 x 640 x 3 / 2 = 345600-byte frame, and the
		// engine records it at that size.
		assertEquals(-3, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 7, 360, 640));
		assertEquals(0, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 3, 360, 640));
		assertEquals(Arrays.asList("sendVideoWithYUV 345600 3 360 640 1"), engine("sendVideoWithYUV"));
		// The raw encoder gets the bitrate, the pause fps and the GOP that the publisher sets.
		MediaFormat format = ((MediaCodec) field(field(field(publisher, "rawPublisher"), "encoder"), "codec")).getInputFormat();
		// A bitrate of 700 times 1000 gives 700000, and the encoder is 368 wide although the
		// frames are 360.
		assertEquals(700000, format.getInteger(MediaFormat.KEY_BIT_RATE));
		assertEquals(10, format.getInteger(MediaFormat.KEY_FRAME_RATE));
		assertEquals(3, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
		assertEquals(368, format.getInteger(MediaFormat.KEY_WIDTH));
		// The watermark is placed at the configured y.
		assertEquals(20, ((CameraManager.EncodeParams) field(field(field(publisher, "rawPublisher"), "encoder"), "params")).watermarkY);
	}

	@Test
	public void anEncoderStartedAgainSendsAKeyFrameAfterAThreeByteStartCodeAsAKeyFrameWithTheHeaders() throws Exception {
		// The shadow encoder copies each input buffer to its output, so the bytes queued below
		// come back unchanged as encoded data.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}
		}));
		TXRtmpApi.startPublishRtmp(URL);
		// The encoder runs without the publisher, against a push started on the engine directly.
		HwH264Encoder encoder = new HwH264Encoder();
		CameraManager.EncodeParams params = new CameraManager.EncodeParams();
		params.width = 368;
		params.height = 656;
		params.videoBitrate = 700;
		params.fps = 20;
		params.gop = 3;
		encoder.startEncoder(params);
		// A stop asked again after the encoder has ended does not end the next one.
		encoder.signalEndOfStream();
		// The worker's thread field is the last that it clears as it ends.
		for (int i = 0; i < 500 && field(encoder, "workerThread") != null; i++) {
			Thread.sleep(10);
		}
		encoder.signalEndOfStream();
		encoder.startEncoder(params);
		// The restarted encoder's codec is fed input buffers directly.
		MediaCodec codec = (MediaCodec) field(encoder, "codec");
		// The key frame's first slice byte, 0x86, has the low nibble 6.
		for (byte[] data : new byte[][] {{0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, {0, 0, 1, 0x65, (byte) 0x86, 3}}) {
			int index = codec.dequeueInputBuffer(1000000);
			codec.getInputBuffer(index).put(data);
			// Only the 6-byte buffer is flagged as a key frame; the 12-byte buffer holds two
			// units, each after a four-byte start code.
			codec.queueInputBuffer(index, 0, data.length, 0, data.length == 6 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
		}
		waitUntil("the key frame", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !engine("sendVideoWithH264Data").isEmpty();
			}
		});
		// 18 is the 12 header bytes plus the 6 key-frame bytes, sent together as one key frame.
		assertEquals(Arrays.asList("sendVideoWithH264Data 18 0 1 0 0"), engine("sendVideoWithH264Data"));
		encoder.signalEndOfStream();
		TXRtmpApi.stopPublishRtmp();
	}

	@Test
	public void pcmFromTheEnginePlaysLocally() throws Exception {
		assertEquals(0, publisher.startPublish(URL));
		// PCM handed back by the engine sets the player's AudioTrack playing.
		TXRtmpApi.onPcmData(new byte[4096], 48000, 2, 0);
		TXAudioPlayer player = (TXAudioPlayer) field(publisher, "audioPlayer");
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, ((AudioTrack) field(player, "mAudioTrack")).getPlayState());
	}

	private CameraPreviewView startCamera(TXLivePushConfig config) throws Exception {
		// The view's GL callbacks are called directly with a 720x1280 surface, and the camera
		// counts as started once event 1003 is heard.
		publisher.setPushConfig(config);
		publisher.setVideoView(view);
		CameraPreviewView preview = view.getBeautySurfaceView();
		preview.onSurfaceCreated(null, null);
		preview.onSurfaceChanged(null, 720, 1280);
		waitUntilHeard("1003");
		return preview;
	}

	private CameraPreviewView preview() {
		return view.getBeautySurfaceView();
	}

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

	private static Object field(Object owner, String name) throws Exception {
		// Looks up the field on the object's own class only, so an inherited field is not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}

	private void waitUntilHeard(final String event) throws Exception {
		waitUntil("event " + event, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String line : heard) {
					// The trailing space stops 100 from matching 1003.
					if (line.startsWith(event + " ")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 5 s. Each round runs the main looper's pending work, so posted callbacks
		// and started activities become visible, then sleeps 10 ms.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static List<String> engine(String prefix) {
		List<String> calls = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			// An empty prefix returns every recorded call, as the first test relies on.
			if (line.startsWith(prefix)) {
				calls.add(line);
			}
		}
		return calls;
	}
}
