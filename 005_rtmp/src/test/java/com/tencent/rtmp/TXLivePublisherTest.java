package com.tencent.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.SurfaceInputCodec;

import enginestub.EngineRecord;

import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputCodec.class)
public class TXLivePublisherTest {
	private static final String URL = "rtmp://127.0.0.1/live/005";

	private final List<String> heard = new ArrayList<String>();
	private final List<Bundle> statuses = new ArrayList<Bundle>();
	private final ITXLivePushListener listener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			synchronized (heard) {
				heard.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
			}
		}

		@Override
		public void onNetStatus(Bundle status) {
			statuses.add(status);
		}
	};
	private Activity activity;
	private TXLivePublisher publisher;
	private TXCloudVideoView view;
	private CameraPreviewView preview;

	@Before
	public void setUp() {
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			info.orientation = facing == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// The microphone gives a chunk of ones every 20 ms, as a real one blocks until it has data.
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
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		publisher = new TXLivePublisher(activity);
		publisher.setPushListener(listener);
		view = new TXCloudVideoView(activity);
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		view.setUseBeautyView(true);
		preview = view.getBeautySurfaceView();
		// The window gives the preview its surface.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 720, 1280);
		shadowOf(Looper.getMainLooper()).idle();
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		publisher.stopPreview();
		publisher.stopPublish();
		shadowOf(Looper.getMainLooper()).idle();
		preview.surfaceDestroyed(preview.getHolder());
	}

	@Test
	public void qualityPresetsReachTheEngine() {
		publisher.setVideoQuality(3);
		TXLivePushConfig config = publisher.getPushConfig();
		assertEquals(4, config.mVideoResolution);
		assertEquals(1, config.mHardwareAccel);
		assertTrue(engine().toString(), engine().containsAll(Arrays.asList("setHardwareAcceleration 1", "setVideoEncodeBitrate 1800 1800 1800 4", "setVideoEncodeFPS 15", "enableLinkMicState 1 null 0")));

		// The link-mic level keeps the video of level 3 and turns on the echo canceller at 48 kHz.
		EngineRecord.clear();
		publisher.setVideoQuality(4);
		assertTrue(config.mEnableAec);
		assertEquals(48000, config.mAudioSample);
		assertTrue(engine().toString(), engine().containsAll(Arrays.asList("setVideoEncodeBitrate 1800 1800 1800 4", "setAudioParam 48000 1 16", "enableLinkMicState 1 null 1")));

		// A config of the app's own replaces it.
		TXLivePushConfig own = new TXLivePushConfig();
		own.setAutoAdjustBitrate(true);
		own.setMinVideoBitrate(300);
		own.setMaxVideoBitrate(900);
		publisher.setPushConfig(own);
		assertEquals(own, publisher.getPushConfig());
		assertTrue(engine().toString(), engine().containsAll(Arrays.asList("setHardwareAcceleration 0", "setVideoEncodeBitrate 300 900 900 2")));
	}

	@Test
	public void eventsAndStatusReachTheAppOnTheMainThread() throws Exception {
		publisher.startPublish(URL);
		// The engine calls back from its own thread.
		Thread engine = new Thread() {
			@Override
			public void run() {
				TXRtmpApi.onPushEvent(URL, true, 1002, described("connected"));
				Bundle status = new Bundle();
				status.putInt("NET_SPEED", 800);
				TXRtmpApi.onNetStatus(URL, true, status);
			}
		};
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1002"), heard);
		assertEquals(800, statuses.get(0).getInt("NET_SPEED"));
		assertTrue(statuses.get(0).getString("CPU_USAGE"), statuses.get(0).getString("CPU_USAGE").matches("\\d+%/\\d+%"));

		// The engine ending the push ends it here too.
		TXRtmpApi.onPushEvent(URL, true, -1307, described("disconnected"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(publisher.isPublishing());
	}

	@Test
	public void pushToAUrlWithTheMicrophone() throws Exception {
		assertEquals(-1, publisher.startPublish(""));
		assertFalse(publisher.isPublishing());
		assertEquals(0, publisher.startPublish(URL));
		assertTrue(publisher.isPublishing());
		assertTrue(engine().contains("startPublishRtmp " + URL));
		// The microphone starts half a second later and its PCM goes to the engine.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitUntil("the microphone's PCM reaches the engine", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !engine("sendAudioWithPCM").isEmpty();
			}
		});

		assertEquals(0, publisher.stopPublish());
		assertFalse(publisher.isPublishing());
		assertTrue(engine().contains("stopPublishRtmp"));
		EngineRecord.clear();
		Thread.sleep(100);
		assertTrue(engine("sendAudioWithPCM").isEmpty());
	}

	@Test
	public void cameraPreviewEncodesInHardware() throws Exception {
		SurfaceInputCodec.install();
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(1);
		config.setVideoBitrate(1000);
		publisher.setPushConfig(config);
		publisher.startPreview(view);
		shadowOf(Looper.getMainLooper()).idle();
		waitUntilHeard("1003");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Resolution 2 is encoded at the camera's 368x656 in portrait, at the config's bitrate.
		assertTrue(engine().toString(), engine().contains("setVideoPixel 368 656"));
		MediaFormat format = SurfaceInputCodec.encoder.getOutputFormat();
		assertEquals(368, format.getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(1000000, format.getInteger(MediaFormat.KEY_BIT_RATE));

		publisher.stopPreview();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, preview.getVisibility());
	}

	private static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}

	private static List<String> engine() {
		return engine("");
	}

	private static List<String> engine(String prefix) {
		List<String> lines = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			if (line.startsWith(prefix) && !line.startsWith("writeLogMessage")) {
				lines.add(line);
			}
		}
		return lines;
	}

	private void waitUntilHeard(final String event) throws Exception {
		waitUntil(event + " is heard", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (heard) {
					return heard.contains(event);
				}
			}
		});
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out: " + what);
	}
}
