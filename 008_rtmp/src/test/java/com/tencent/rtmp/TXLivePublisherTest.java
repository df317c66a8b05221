/*
 * Robolectric tests of TXLivePublisher with two shadow cameras and a microphone that yields ones
 * every 20 ms. They drive preview, push, config changes, events, focus, mute and custom frames,
 * and check them against the engine's call record and private fields read by reflection. The
 * listener fills heard and statuses, and helpers poll with a 15 s deadline while idling the main
 * looper. tearDown stops the preview, waits until no PCM arrives for 100 ms, then stops the push
 * and destroys the view.
 */
package com.tencent.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.ui.FocusIndicatorView;
import com.tencent.rtmp.ui.SoftwareVideoView;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.ui.TXLogView;

import enginestub.EngineRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class TXLivePublisherTest {
	private static final String URL = "rtmp://127.0.0.1/live/a";
	/**
	 * An NV21 frame for the 640x480 preview: 640*480*3/2 = 460800 bytes.
	 */
	private static final byte[] NV21_640X480 = new byte[640 * 480 * 3 / 2];

	private final List<String> heard = new ArrayList<String>();
	private final List<Bundle> statuses = new ArrayList<Bundle>();
	private final ITXLivePushListener listener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			// Tags any event delivered off the main looper, so the exact-match assertions fail if
			// an event arrives on the wrong thread.
			heard.add(event + " " + param.getString("EVT_DESCRIPTION") + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
		}

		@Override
		public void onNetStatus(Bundle status) {
			statuses.add(status);
		}
	};
	private TXLivePublisher publisher;
	private TXCloudVideoView view;
	/**
	 * Set whenever the shadow asks for a source for an AudioRecord. It is volatile because the
	 * test thread polls it.
	 */
	private volatile int micRate;

	@Before
	public void setUp() {
		// Camera 0 faces back at 90 degrees and camera 1 faces front at 270. The tests expect 1 to
		// open by default.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// The microphone gives a chunk of ones every 20 ms, as a real one blocks until it has data.
		final ShadowAudioRecord.AudioRecordSource ones = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// A chunk of ones every 20 ms, so muted chunks show up as zeros.
				Arrays.fill(data, offset, offset + size, (byte) 1);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				// Records the rate of each recorder built, so a sample-rate change can be seen
				// reaching the microphone.
				micRate = record.getSampleRate();
				return ones;
			}
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		publisher = new TXLivePublisher(activity);
		publisher.setPushListener(listener);
		view = new TXCloudVideoView(activity);
		EngineRecord.clear();
	}

	@After
	public void tearDown() throws Exception {
		publisher.stopPreview();
		// Each round clears the record and waits 100 ms. At 20 ms a chunk, any PCM in that window
		// means the microphone still runs.
		waitUntil("the microphone stops", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				EngineRecord.clear();
				Thread.sleep(100);
				return engine("sendAudioWithPCM").isEmpty();
			}
		});
		publisher.stopPublish();
		view.onDestroy();
	}

	@Test
	public void configReachesTheEngineAndAChangedFpsRestartsThePreview() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setVideoFPS(15);
		config.setVideoBitrate(900);
		publisher.setConfig(config);
		// engine("setVideo") gathers both the bitrate line and the fps line.
		assertTrue(engine("setVideo").containsAll(Arrays.asList("setVideoEncodeBitrate 900 900 900 0", "setVideoEncodeFPS 15")));

		publisher.startPreview(view);
		waitUntilHeard("1003");
		final Camera first = camera();
		// The preview opens at the config's 15 fps.
		assertEquals(15, first.getParameters().getPreviewFrameRate());

		// A change of another setting passes on without a restart.
		TXLivePushConfig beauty = new TXLivePushConfig();
		beauty.setVideoFPS(15);
		beauty.setBeautyFilter(4, 2);
		publisher.setConfig(beauty);
		// Still the same Camera object.
		assertSame(first, camera());
		assertTrue(engine("setBeautyFilter").contains("setBeautyFilter 4 2"));

		TXLivePushConfig faster = new TXLivePushConfig();
		faster.setVideoFPS(30);
		publisher.setConfig(faster);
		// A new fps releases the old camera at once. The new camera opens later, hence the wait
		// for a different Camera that is previewing.
		assertTrue(shadowOf(first).isReleased());
		waitUntil("the camera reopens", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Camera camera = camera();
				return camera != null && camera != first && shadowOf(camera).isPreviewing();
			}
		});
		assertEquals(30, camera().getParameters().getPreviewFrameRate());
		assertTrue(engine("setVideoEncodeFPS").contains("setVideoEncodeFPS 30"));

		// A new sample rate reaches the microphone as well as the engine.
		faster.mAudioSample = 48000;
		// The active config's field is changed and the config is set again, and the new rate still
		// reaches both sides.
		publisher.setConfig(faster);
		waitUntil("the microphone records at 48000 Hz", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return micRate == 48000;
			}
		});
		assertTrue(engine("setAudioParam").contains("setAudioParam 48000 1 16"));
	}

	@Test
	public void eventsAndStatusReachTheListenerOnTheMainThread() throws Exception {
		publisher.startPreview(view);
		waitUntilHeard("1003");
		// The preview's own events are cleared, so only the engine's calls below are heard.
		heard.clear();

		// The engine calls back from its own thread.
		Thread engine = new Thread() {
			@Override
			public void run() {
				// This overload takes the URL and a flag before the event code.
				TXRtmpApi.onPushEvent(URL, true, 1002, described("connected"));
				Bundle status = new Bundle();
				status.putInt("NET_SPEED", 800);
				TXRtmpApi.onNetStatus(URL, true, status);
			}
		};
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("1002 connected"), heard);
		assertEquals(1, statuses.size());
		assertEquals(800, statuses.get(0).getInt("NET_SPEED"));
		// CPU_USAGE was not in the engine's bundle; the publisher adds it.
		assertTrue(statuses.get(0).getString("CPU_USAGE"), statuses.get(0).getString("CPU_USAGE").matches("\\d+%/\\d+%"));
		// Both are also written to the view's on-screen log.
		TXLogView log = child(view, TXLogView.class);
		// The log's first child shows the status as "key: value" lines. The second shows each
		// event as a time stamp, id and description.
		assertTrue(((TextView) log.getChildAt(0)).getText().toString().contains("NET_SPEED: 800"));
		assertTrue(((TextView) log.getChildAt(1)).getText().toString().contains("1002 connected"));
	}

	@Test
	public void previewSendsCameraFramesAndMicrophonePcmUntilStopped() throws Exception {
		publisher.startPreview(view);
		waitUntilHeard("1003");
		Camera camera = camera();
		// The config's default: the front camera, 360x640 (camera size 640x480), 20 fps (15 is nearest).
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters parameters = camera.getParameters();
		assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
		assertEquals(640, parameters.getPreviewSize().width);
		assertEquals(480, parameters.getPreviewSize().height);
		assertEquals(15, parameters.getPreviewFrameRate());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
		// The engine gets the encoder size as 640 360.
		assertTrue(engine("setVideoEncoderParam").contains("setVideoEncoderParam 640 360 0"));

		shadowOf(camera).invokePreviewCallback(NV21_640X480);
		// The frame is passed on whole: 460800 bytes at 640x480.
		assertEquals(Arrays.asList("sendVideoWithYUV 460800 1 640 480 0"), engine("sendVideoWithYUV"));
		waitUntil("microphone pcm reaches the engine", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return engine("sendAudioWithPCM").contains("sendAudioWithPCM 2048");
			}
		});

		publisher.stopPreview();
		// Stopping the preview releases the camera and reports capture state 0 to the engine.
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(engine("setVideoCaptureState").contains("setVideoCaptureState 0"));
		waitUntil("the microphone stops", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				EngineRecord.clear();
				Thread.sleep(100);
				return engine("sendAudioWithPCM").isEmpty();
			}
		});
	}

	@Test
	public void publishesToAUrlWithTheDefaultConfigUntilStoppedOrDisconnected() throws Exception {
		assertEquals(-1, publisher.startPublish(""));
		assertFalse(publisher.isPublishing());
		assertTrue(engine("startPublishRtmp").isEmpty());

		// Spaces around the URL are trimmed before it reaches the engine.
		assertEquals(0, publisher.startPublish(" " + URL + " "));
		assertTrue(publisher.isPublishing());
		// Every engine line starting with "s". The default 700 kbps is among them, setDeviceInfo
		// comes just before startPublishRtmp, and startPublishRtmp comes last.
		List<String> calls = engine("s");
		assertTrue(calls.contains("setVideoEncodeBitrate 700 700 700 0"));
		assertTrue(calls.get(calls.size() - 2), calls.get(calls.size() - 2).startsWith("setDeviceInfo null "));
		assertEquals("startPublishRtmp " + URL, calls.get(calls.size() - 1));

		// The engine reports the push as broken.
		TXRtmpApi.onPushEvent(URL, true, -1307, described("disconnected"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("-1307 disconnected"), heard);
		// -1307 alone ends the push on the publisher's side, once the main looper runs it.
		assertFalse(publisher.isPublishing());

		assertEquals(0, publisher.startPublish(URL));
		assertTrue(publisher.isPublishing());
		assertEquals(0, publisher.stopPublish());
		assertFalse(publisher.isPublishing());
		assertEquals("stopPublishRtmp", engine("stopPublishRtmp").get(0));
	}

	@Test
	public void switchesCameraAndTurnsTheTorchOnAndOff() throws Exception {
		publisher.startPreview(view);
		waitUntilHeard("1003");
		// The first frame of a newly opened camera tells the view which way it faces.
		waitUntilTheViewMirrors(true);
		// The back camera's first frame turns mirroring off.
		publisher.switchCamera();
		waitUntilTheViewMirrors(false);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(publisher.getConfig().mFrontCamera);
		assertTrue(engine("switchCamera").contains("switchCamera 0"));
		Camera back = camera();

		Camera.Parameters parameters = back.getParameters();
		// Torch is declared as a supported flash mode before it is asked for.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		back.setParameters(parameters);
		assertTrue(publisher.turnOnFlashLight(true));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
		// Turning the torch off also returns true and sets FLASH_MODE_OFF.
		assertTrue(publisher.turnOnFlashLight(false));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
	}

	@Test
	public void aTapOnThePreviewFocusesTheCameraAndShowsTheIndicator() throws Exception {
		// The view is laid out at 720x1280 so the touch has a size to map against.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		publisher.startPreview(view);
		waitUntilHeard("1003");
		Camera camera = camera();

		long now = SystemClock.uptimeMillis();
		// A down event at x 0 and y 640: the left edge, halfway down.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 640, 0));

		// One focus area and one metering area are set, and autofocus is requested.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		assertEquals(1, camera.getParameters().getFocusAreas().size());
		// The 640x480 preview, turned 90 degrees, covers the view as 960x1280: the view's left edge
		// lies 750 from the centre in the camera's -1000..1000 units.
		assertEquals(750, camera.getParameters().getFocusAreas().get(0).rect.bottom);
		assertEquals(1, camera.getParameters().getMeteringAreas().size());
		FocusIndicatorView indicator = child(view, FocusIndicatorView.class);
		assertEquals(View.VISIBLE, indicator.getVisibility());
	}

	@Test
	public void muteTurnsTheMicrophonePcmToSilence() throws Exception {
		// Mute is set before the preview and still applies to the recorder the preview creates.
		publisher.setMute(true);
		publisher.startPreview(view);
		waitUntilHeard("1003");
		final List<byte[]> pcm = new ArrayList<byte[]>();
		// The recorder field is polled because it is set only after the preview starts.
		waitUntil("the microphone starts", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return field(publisher, "mAudioRecorder") != null;
			}
		});
		((TXAudioRecorder) field(publisher, "mAudioRecorder")).setRecordListener(new TXAudioRecorder.RecordListener() {
			@Override
			public void onRecordPcm(byte[] data) {
				synchronized (pcm) {
					pcm.add(data);
				}
			}
		});

		// Muted chunks are zeros; unmuted chunks carry the source's ones.
		assertEquals(0, lastChunkAfterTwoMore(pcm)[0]);
		publisher.setMute(false);
		assertEquals(1, lastChunkAfterTwoMore(pcm)[0]);
	}

	@Test
	public void beautyAndWhiteningLevelsReachTheEngine() {
		// Without a config only the engine gets them.
		publisher.setBeautyFilter(3, 1);
		// setBeautyFilter was called before any config, so only the engine got 3 and 1.
		TXLivePushConfig config = new TXLivePushConfig();
		publisher.setConfig(config);
		publisher.setBeautyFilter(7, 2);
		// After setConfig the levels are also stored in the config.
		assertEquals(7, config.mBeautyLevel);
		assertEquals(2, config.mWhiteningLevel);
		List<String> calls = engine("setBeautyFilter");
		assertEquals("setBeautyFilter 3 1", calls.get(0));
		assertEquals("setBeautyFilter 7 2", calls.get(calls.size() - 1));
	}

	@Test
	public void customYuvAndPcmReachTheEngineAndBadFramesAreRefused() {
		TXLivePushConfig config = new TXLivePushConfig();
		// Custom mode 3 with resolution 4 takes 960x540 frames here.
		config.mCustomModeType = 3;
		config.setVideoResolution(4);
		publisher.setConfig(config);
		EngineRecord.clear();

		// 777600 = 960*540*3/2, a full frame.
		assertEquals(0, publisher.sendCustomYUVData(new byte[960 * 540 * 3 / 2]));
		// Only 960*540 bytes, two thirds of a frame, gives -2.
		assertEquals(-2, publisher.sendCustomYUVData(new byte[960 * 540]));
		config.setVideoResolution(6);
		// After the change to resolution 6, the same frame is refused with -1.
		assertEquals(-1, publisher.sendCustomYUVData(new byte[960 * 540 * 3 / 2]));
		publisher.sendCustomPCMData(new byte[2048]);

		// Refused frames never reach the engine. Only the good frame and then the PCM do.
		assertEquals(Arrays.asList("sendVideoWithYUV 777600 960 540 1", "sendAudioWithPCM 2048"), engine("send"));
	}

	/** Gives the open camera frames until one of them tells the view which way the camera faces. */
	private void waitUntilTheViewMirrors(final boolean mirror) throws Exception {
		// A frame is fed on every poll, because after a switch the camera may still be reopening.
		waitUntil("the view mirrors " + mirror, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Camera camera = camera();
				if (camera != null) {
					shadowOf(camera).invokePreviewCallback(NV21_640X480);
				}
				shadowOf(Looper.getMainLooper()).idle();
				return field(child(view, SoftwareVideoView.class), "mMirror").equals(mirror);
			}
		});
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

	/**
	 * Returns the first direct child of the type, and fails the test when there is none.
	 */
	private static <T> T child(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (type.isInstance(group.getChildAt(i))) {
				return type.cast(group.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * mVideoRecorder.camera is the open Camera. It changes after a switch or an fps change, so
	 * callers read it again each time.
	 */
	private Camera camera() throws Exception {
		return (Camera) field(field(publisher, "mVideoRecorder"), "camera");
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Matches the code followed by a space anywhere in heard.
	 */
	private void waitUntilHeard(final String event) throws Exception {
		waitUntil("event " + event, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String line : heard) {
					if (line.startsWith(event + " ")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Polls every 10 ms for up to 15 s, idling the main looper each round.
	 */
	private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Lines from EngineRecord starting with the prefix, in order. "s" or "send" gathers several
	 * methods at once.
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

	/**
	 * EVT_DESCRIPTION is the key the listener prints after the event code.
	 */
	private static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}
}
