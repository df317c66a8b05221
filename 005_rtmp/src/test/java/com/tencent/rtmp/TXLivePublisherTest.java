/*
 * Exercises the publisher under Robolectric against an engine stub that records each call as a
 * text line. Each test drives the public API or fakes an engine callback through TXRtmpApi, then
 * checks the recorded lines, the push config, the camera shadow or private fields read by
 * reflection. setUp gives every test a microphone source, a live activity, a publisher wired to
 * the listener and a 720x1280 view whose beauty preview already has its surface. tearDown stops
 * preview and publish, then destroys that surface. Work on other threads is awaited with
 * waitUntil, which idles the main looper between polls so that callbacks posted to the main thread
 * are delivered while a test waits.
 */
package com.tencent.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraManager;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.SurfaceInputCodec;
import com.tencent.rtmp.video.TXScreenCapture;
import com.tencent.rtmp.video.TestCameras;

import enginestub.EngineRecord;

import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputCodec.class)
public class TXLivePublisherTest {
	/**
	 * Publish address; the faked engine callbacks name it too, so they match the running push.
	 */
	private static final String URL = "rtmp://127.0.0.1/live/005";

	/**
	 * Events in arrival order. An event delivered off the main looper gets the suffix " off main",
	 * so an exact match such as "1002" also proves main-thread delivery. Reads and writes lock the
	 * list because the listener can be called from other threads.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Net status bundles in arrival order; tests read them after idling the main looper.
	 */
	private final List<Bundle> statuses = new ArrayList<Bundle>();
	private final ITXLivePushListener listener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			synchronized (heard) {
				// For example, event 1002 delivered on a worker thread would be stored as "1002
				// off main" and fail the exact list check in
				// eventsAndStatusReachTheAppOnTheMainThread.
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
		TestCameras.install();
		// The microphone gives a chunk of ones every 20 ms, as a real one blocks until it has data.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Only the requested range is filled, and returning size makes every read look
				// full; an interrupt cuts the sleep short and reports no data.
				Arrays.fill(data, offset, offset + size, (byte) 1);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		// setup() takes the activity through create, start and resume, so it is a live context for
		// the publisher and the views.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		publisher = new TXLivePublisher(activity);
		publisher.setPushListener(listener);
		view = new TXCloudVideoView(activity);
		// Exact measure specs plus layout give the view its 720x1280 portrait size without
		// attaching it to a window.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		// The beauty view is switched on before getBeautySurfaceView fetches the preview that the
		// tests inspect.
		view.setUseBeautyView(true);
		preview = view.getBeautySurfaceView();
		// The window gives the preview its surface.
		preview.surfaceCreated(preview.getHolder());
		// The surface is reported as 720x1280, the same size as the layout.
		preview.surfaceChanged(preview.getHolder(), 0, 720, 1280);
		// Anything the surface callbacks posted runs first, so the record cleared next holds
		// nothing from setup.
		shadowOf(Looper.getMainLooper()).idle();
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		// Both stops run even when a test never started them; the idle lets their posted work
		// finish before the preview's surface goes away.
		publisher.stopPreview();
		publisher.stopPublish();
		shadowOf(Looper.getMainLooper()).idle();
		preview.surfaceDestroyed(preview.getHolder());
	}

	@Test
	public void qualityPresetsReachTheEngine() {
		// Quality 3 is expected to choose resolution 4 with hardware encode, and to reach the
		// engine as the bitrate triple 1800, 15 fps and a link-mic line ending in 0.
		publisher.setVideoQuality(3);
		TXLivePushConfig config = publisher.getPushConfig();
		assertEquals(4, config.mVideoResolution);
		assertEquals(1, config.mHardwareAccel);
		assertTrue(engine().toString(), engine().containsAll(Arrays.asList("setHardwareAcceleration 1", "setVideoEncodeBitrate 1800 1800 1800 4", "setVideoEncodeFPS 15", "enableLinkMicState 1 null 0")));

		// The link-mic level keeps the video of level 3 and turns on the echo canceller at 48 kHz.
		EngineRecord.clear();
		// Level 4 keeps level 3's bitrate line and is expected to change the existing config
		// object in place: echo cancelling on, 48000 Hz, link-mic line ending in 1.
		publisher.setVideoQuality(4);
		assertTrue(config.mEnableAec);
		assertEquals(48000, config.mAudioSample);
		assertTrue(engine().toString(), engine().containsAll(Arrays.asList("setVideoEncodeBitrate 1800 1800 1800 4", "setAudioParam 48000 1 16", "enableLinkMicState 1 null 1")));

		// A config of the app's own replaces it.
		TXLivePushConfig own = new TXLivePushConfig();
		// Auto-adjust with a 300 to 900 range and no hardware setting is expected to produce
		// "setHardwareAcceleration 0" and "setVideoEncodeBitrate 300 900 900 2".
		own.setAutoAdjustBitrate(true);
		own.setMinVideoBitrate(300);
		own.setMaxVideoBitrate(900);
		publisher.setPushConfig(own);
		assertEquals(own, publisher.getPushConfig());
		assertTrue(engine().toString(), engine().containsAll(Arrays.asList("setHardwareAcceleration 0", "setVideoEncodeBitrate 300 900 900 2")));
	}

	@Test
	public void eventsAndStatusReachTheAppOnTheMainThread() throws Exception {
		// The push must be running before the callbacks, since they are addressed to URL.
		publisher.startPublish(URL);
		// The engine calls back from its own thread.
		Thread engine = new Thread() {
			@Override
			public void run() {
				// The engine thread sends one event and one status; the exact list ["1002"] below
				// checks both that only one event arrived and that it was delivered on the main
				// thread.
				TXRtmpApi.onPushEvent(URL, true, 1002, described("connected"));
				Bundle status = new Bundle();
				status.putInt("NET_SPEED", 800);
				TXRtmpApi.onNetStatus(URL, true, status);
			}
		};
		engine.start();
		engine.join();
		// join() ensures both callbacks were made; idle() then runs whatever they posted to the
		// main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1002"), heard);
		assertEquals(800, statuses.get(0).getInt("NET_SPEED"));
		// The app's bundle keeps the engine's NET_SPEED and gains a CPU_USAGE string shaped like
		// digits%/digits%; the string itself serves as the failure message.
		assertTrue(statuses.get(0).getString("CPU_USAGE"), statuses.get(0).getString("CPU_USAGE").matches("\\d+%/\\d+%"));

		// The engine ending the push ends it here too.
		TXRtmpApi.onPushEvent(URL, true, -1307, described("disconnected"));
		// The -1307 event is sent from the test thread here; after idling, the push is expected to
		// have stopped.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(publisher.isPublishing());
	}

	@Test
	public void pushToAUrlWithTheMicrophone() throws Exception {
		// An empty URL is refused with -1 and leaves no push running.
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
		// A 100 ms sleep covers several 20 ms reads, so an empty PCM list shows the microphone
		// stopped together with the push.
		Thread.sleep(100);
		assertTrue(engine("sendAudioWithPCM").isEmpty());

		// A stop within that half second leaves no microphone to start.
		publisher.startPublish(URL);
		// Stopping before the 500 ms elapse means the delayed start, when it finally runs, must
		// leave audioRecorder null.
		publisher.stopPublish();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(null, ReflectionHelpers.<Object>getField(publisher, "audioRecorder"));
	}

	@Test
	public void cameraPreviewEncodesInHardware() throws Exception {
		SurfaceInputCodec.install();
		TXLivePushConfig config = new TXLivePushConfig();
		// 1000 kbps in the config is expected to reach the MediaFormat as 1000 * 1000 = 1000000
		// bits per second.
		config.setHardwareAcceleration(1);
		config.setVideoBitrate(1000);
		publisher.setPushConfig(config);
		publisher.startPreview(view);
		shadowOf(Looper.getMainLooper()).idle();
		// 1003 is the camera's open event; the push config's front camera is expected to be camera
		// id 1.
		waitUntilHeard("1003");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Resolution 2 is encoded at the camera's 368x656 in portrait, at the config's bitrate.
		waitUntil("the encoder starts", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the engine's pixel size and the codec shadow's encoder are set off the test
				// thread, hence the polling.
				return engine().contains("setVideoPixel 368 656") && SurfaceInputCodec.encoder != null;
			}
		});
		MediaFormat format = SurfaceInputCodec.encoder.getOutputFormat();
		assertEquals(368, format.getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(1000000, format.getInteger(MediaFormat.KEY_BIT_RATE));

		// The open posts the view's show after its event; once a task queued now has run, that post
		// comes before the stop's hide.
		final CountDownLatch opened = new CountDownLatch(1);
		// postTask is private and is called by reflection. Its runnable runs after the tasks
		// queued before it, including the open's post of show().
		ReflectionHelpers.callInstanceMethod(preview, "postTask", ReflectionHelpers.ClassParameter.from(Runnable.class, new Runnable() {
			@Override
			public void run() {
				opened.countDown();
			}
		}));
		assertTrue(opened.await(10, TimeUnit.SECONDS));
		publisher.stopPreview();
		shadowOf(Looper.getMainLooper()).idle();
		// After the stop and an idle, the preview ends up invisible: the hide ran after the show.
		assertEquals(View.INVISIBLE, preview.getVisibility());
	}

	@Test
	public void switchCameraTorchAndMirror() throws Exception {
		publisher.startPreview(view);
		waitUntilHeard("1003");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		publisher.switchCamera();
		// switchCamera is expected to flip mFrontCamera at once, while the reopen itself completes
		// asynchronously.
		assertFalse(publisher.getPushConfig().mFrontCamera);
		waitUntil("the back camera opens", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (heard) {
					// Reopened: the camera's open event comes a second time.
					return engine().contains("switchCamera 0") && heard.indexOf("1003") != heard.lastIndexOf("1003");
				}
			}
		});
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The shadow must list torch as a supported flash mode before setTorchEnabled is expected
		// to return true and set it.
		shadowOf(camera().getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		assertTrue(publisher.setTorchEnabled(true));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertTrue(publisher.setEncoderMirror(true));
		assertTrue(publisher.getPushConfig().mVideoEncoderXMirror);
	}

	@Test
	public void beautyFiltersAndFaceLevels() throws Exception {
		publisher.startPreview(view);
		waitUntilHeard("1003");
		// Beauty level 5 and whitening level 3; the config is expected to hold them, with eye
		// scale 4 and face slim 2, in that order.
		publisher.setBeautyFilter(5, 3);
		publisher.setEyeScale(4);
		publisher.setFaceSlim(2);
		TXLivePushConfig config = publisher.getPushConfig();
		assertEquals(Arrays.asList(5, 3, 4, 2), Arrays.asList(config.mBeautyLevel, config.mWhiteningLevel, config.mEyeScaleLevel, config.mFaceSlimLevel));
		// The filter index and type are the camera's zoom.
		camera().getParameters().set("zoom-supported", "true");
		// With zoom supported and max zoom 10, index 2 is expected to become zoom 2, the filter
		// type to be 10, and index 11 to be refused.
		camera().getParameters().set("max-zoom", 10);
		assertTrue(publisher.setFilterIndex(2));
		assertEquals(2, camera().getParameters().getZoom());
		assertEquals(camera().getParameters().getMaxZoom(), publisher.getFilterType());
		assertFalse(publisher.setFilterIndex(camera().getParameters().getMaxZoom() + 1));
		// The levels open the next preview.
		publisher.stopPreview();
		publisher.startPreview(view);
		waitUntil("the preview restarts with the levels", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				CameraManager.CameraConfig started = ReflectionHelpers.getField(preview, "config");
				// The preview's config for the new start is expected to carry the levels, and
				// whitening 3 appears there as brightnessLevel.
				return started.beautyLevel == 5 && started.brightnessLevel == 3 && started.eyeScaleLevel == 4 && started.faceSlimLevel == 2;
			}
		});
	}

	@Test
	public void watermarkBlendRatioAndExtraText() throws Exception {
		// 8 * 8 pixels * 4 bytes per ARGB pixel = 256, the byte count expected first in the
		// setWatermark line, followed by the size and the 10, 20 position.
		Bitmap mark = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		TXLivePushConfig config = new TXLivePushConfig();
		config.mWatermark = mark;
		config.mWatermarkX = 10;
		config.mWatermarkY = 20;
		publisher.setPushConfig(config);
		assertTrue(engine().toString(), engine().contains("setWatermark 256 8 8 10 20"));
		// Extra text set before the preview starts is expected in that preview's config.
		publisher.setExtraText("live");
		publisher.startPreview(view);
		waitUntilHeard("1003");
		publisher.setWatermarkBitmap(mark);
		publisher.setBlendRatio(0.3f);
		// The bitmap and the 0.3 blend ratio are expected in the preview's own fields once its
		// camera has opened.
		CameraManager.CameraConfig started = ReflectionHelpers.getField(preview, "config");
		assertEquals("live", started.extraText);
		assertEquals(mark, ReflectionHelpers.getField(preview, "watermarkBitmap"));
		assertEquals(0.3f, (Float) ReflectionHelpers.getField(preview, "watermarkAlpha"), 0);
	}

	@Test
	public void pauseSendsThePauseImageThroughTheRawEncoderAndResumeStartsThePreviewAgain() throws Exception {
		SurfaceInputCodec.install();
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(1);
		publisher.setPushConfig(config);
		// A view whose preview has no surface yet: the camera waits for it.
		TXCloudVideoView waiting = new TXCloudVideoView(activity);
		publisher.startPreview(waiting);
		publisher.startPublish(URL);
		shadowOf(Looper.getMainLooper()).idle();
		EngineRecord.clear();
		publisher.pausePublish();
		// Pause is expected to send "OnAudioControl 1 2" at once, and resume "OnAudioControl 1 3".
		assertTrue(engine().contains("OnAudioControl 1 2"));
		// The raw encoder runs at the pause frame rate.
		waitUntil("the raw encoder starts", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SurfaceInputCodec.encoder != null && !engine("setVideoEncoderParam").isEmpty();
			}
		});
		// In hardware mode the pause image goes through the raw encoder at 10 fps, and no RGBA
		// pause frames go to the engine.
		assertEquals(10, SurfaceInputCodec.encoder.getOutputFormat().getInteger(MediaFormat.KEY_FRAME_RATE));
		assertTrue(engine("sendVideoBackgroudWithRBGA").isEmpty());

		publisher.resumePublish();
		assertTrue(engine().contains("OnAudioControl 1 3"));
		shadowOf(Looper.getMainLooper()).idle();
		// Resume restarts the preview, which again waits for a surface; this preview is closed
		// here because tearDown only handles the main view's preview.
		assertTrue(ReflectionHelpers.<Boolean>getField(waiting.getBeautySurfaceView(), "startPending"));
		waiting.getBeautySurfaceView().closeCamera();
	}

	@Test
	public void pauseInSoftwareSendsThePauseImageToTheEngineButNotForPureAudio() throws Exception {
		// A default config encodes in software, so the pause image goes to the engine as RGBA
		// frames.
		publisher.setPushConfig(new TXLivePushConfig());
		publisher.startPublish(URL);
		publisher.pausePublish();
		waitUntil("pause frames reach the engine", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !engine("sendVideoBackgroudWithRBGA").isEmpty();
			}
		});
		// The frames have this part's size for resolution 2.
		assertEquals("sendVideoBackgroudWithRBGA " + 360 * 640 * 4 + " 360 640", engine("sendVideoBackgroudWithRBGA").get(0));
		publisher.resumePublish();
		publisher.stopPublish();

		TXLivePushConfig pureAudio = new TXLivePushConfig();
		pureAudio.enablePureAudioPush(true);
		publisher.setPushConfig(pureAudio);
		publisher.startPreview(view);
		publisher.startPublish(URL);
		EngineRecord.clear();
		publisher.pausePublish();
		// After 300 ms of pause, pure audio must still have sent no pause frame, and its preview
		// must have opened no camera.
		Thread.sleep(300);
		assertTrue(engine("sendVideoBackgroudWithRBGA").isEmpty());
		assertTrue(engine().contains("OnAudioControl 1 2"));
		assertEquals(null, camera());
	}

	@Test
	public void customVideoAndAudio() {
		// Custom data is refused with -5 before any custom mode is set.
		assertEquals(-5, publisher.sendCustomYuvData(new byte[16], 1, 4, 4));
		TXLivePushConfig config = new TXLivePushConfig();
		config.mCustomModeType = 3;
		config.setVideoResolution(0);
		publisher.setPushConfig(config);
		byte[] frame = new byte[360 * 640 * 3 / 2];
		// A 360x640 frame does not match resolution 0 and is refused with -1.
		assertEquals(-1, publisher.sendCustomYuvData(frame, 1, 360, 640));
		config.setVideoResolution(2);
		// The engine encodes at this part's size for the code.
		EngineRecord.clear();
		publisher.setPushConfig(config);
		// Setting the changed config again is expected to send the engine's encoder size for
		// resolution 2: 360x640.
		assertEquals(Arrays.asList("setVideoEncoderParam 360 640 0"), engine("setVideoEncoderParam"));
		// -4 for a width that differs from the resolution's, -2 for a 100-byte buffer, -3 for type
		// 6, which is outside the accepted types 1 to 5.
		assertEquals(-4, publisher.sendCustomYuvData(frame, 1, 320, 640));
		assertEquals(-2, publisher.sendCustomYuvData(new byte[100], 1, 360, 640));
		assertEquals(-3, publisher.sendCustomYuvData(frame, 6, 360, 640));
		for (int type = 1; type <= 5; type++) {
			assertEquals(0, publisher.sendCustomYuvData(frame, type, 360, 640));
			// 360 * 640 * 3 / 2 = 345600, the YUV frame's byte count that leads each engine line.
			assertTrue(engine().contains("sendVideoWithYUV 345600 " + type + " 360 640 1"));
		}
		// Static call; the engine is expected to receive all 2048 bytes.
		TXLivePublisher.sendPcmAudio(new byte[2048]);
		assertTrue(engine().contains("sendAudioWithPCM 2048"));
	}

	@Test
	public void customVideoInHardwareGoesThroughTheRawEncoder() throws Exception {
		SurfaceInputCodec.install();
		TXLivePushConfig config = new TXLivePushConfig();
		config.mCustomModeType = 2;
		config.setHardwareAcceleration(1);
		config.setVideoResolution(7);
		publisher.setPushConfig(config);
		assertEquals(0, publisher.sendCustomYuvData(new byte[640 * 360 * 4], 5, 640, 360));
		// A 640x360 frame of type 5 is expected to set the engine's encoder to 640x368 while the
		// raw encoder's output stays 640 wide; no YUV reaches the engine directly.
		assertTrue(engine().contains("setVideoEncoderParam 640 368 0"));
		assertEquals(640, SurfaceInputCodec.encoder.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH));
		assertTrue(engine("sendVideoWithYUV").isEmpty());
	}

	@Test
	public void screenCaptureAsksForConsentAndStopsWhenTheEngineSaysSo() throws Exception {
		SurfaceInputCodec.install();
		publisher.setPushConfig(new TXLivePushConfig());
		publisher.startScreenCapture();
		// Screen capture is expected to switch a software config to hardware and pass that on to
		// the engine.
		assertEquals(1, publisher.getPushConfig().mHardwareAccel);
		assertTrue(engine().contains("setHardwareAcceleration 1"));
		waitUntil("the consent is asked", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each poll looks at the
				// next started activity.
				Intent consent = shadowOf(activity.getApplication()).getNextStartedActivity();
				return consent != null && consent.getComponent().getClassName().equals(TXScreenCapture.TXScreenCaptureAssistantActivity.class.getName());
			}
		});
		// -1310 from the engine is expected to reach the app and clear the capture.
		TXRtmpApi.onPushEvent(URL, true, -1310, described("screen capture stopped"));
		waitUntilHeard("-1310");
		assertEquals(null, ReflectionHelpers.getField(publisher, "screenCapture"));
	}

	@Test
	public void screenCaptureWithoutAConfigEncodesInHardware() {
		// With no config set, screen capture is still expected to switch to hardware encode.
		publisher.startScreenCapture();
		assertEquals(1, publisher.getPushConfig().mHardwareAccel);
		publisher.stopScreenCapture();
	}

	@Test
	public void screenCaptureBeforeApi21IsRefused() throws Exception {
		publisher.setPushConfig(new TXLivePushConfig());
		int sdk = Build.VERSION.SDK_INT;
		// SDK 19 is forced only around the call; finally restores the real level even if the call
		// throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			publisher.startScreenCapture();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// Below API 21 the app is expected to get -1309 and no capture is created.
		waitUntilHeard("-1309");
		assertEquals(null, ReflectionHelpers.getField(publisher, "screenCapture"));
	}

	@Test
	public void muteReverbAndLocalMonitorPlayback() {
		final List<byte[]> played = new ArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				// Each written buffer is copied as it arrives.
				played.add(data.clone());
			}
		});
		publisher.setMute(true);
		publisher.setReverb(3);
		publisher.setReverb(7);
		// The "set" prefix keeps only setter lines: setReverb(7) adds none, so only level 3
		// reaches the engine.
		assertEquals(Arrays.asList("setTraeMute 1", "setReverb 3", "setTraeReverb 3"), engine("set"));

		// The engine's local mix plays on the device.
		publisher.startPublish(URL);
		byte[] pcm = { 1, 2, 3, 4 };
		// onPcmData is not public and is called by reflection: 4 bytes from the local mix source
		// at 48000 Hz, 1 channel, time 0.
		ReflectionHelpers.callStaticMethod(TXRtmpApi.class, "onPcmData",
				ReflectionHelpers.ClassParameter.from(String.class, "TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER"), ReflectionHelpers.ClassParameter.from(byte[].class, pcm),
				ReflectionHelpers.ClassParameter.from(int.class, 48000), ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(long.class, 0L));
		assertEquals(1, played.size());
		// The same four bytes are expected to be played exactly once on the device.
		assertTrue(Arrays.equals(pcm, played.get(0)));
	}

	@Test
	public void backgroundMusicNotifications() {
		final List<String> notified = new ArrayList<String>();
		TXLivePusher.OnBGMNotify notify = new TXLivePusher.OnBGMNotify() {
			@Override
			public void onBGMStart() {
				notified.add("start");
			}

			@Override
			public void onBGMProgress(long progress, long duration) {
				notified.add(progress + "/" + duration);
			}

			@Override
			public void onBGMComplete(int err) {
				notified.add("complete " + err);
			}
		};
		TXLivePublisher.setBgmNotify(notify);
		// Codes 0, 1 and 2 are expected to map to start, progress with its position and duration,
		// and complete with its error.
		TXRtmpApi.onBGMNotify(0, 0, 0);
		TXRtmpApi.onBGMNotify(1, 5, 10);
		TXRtmpApi.onBGMNotify(2, 0, 0);
		assertEquals(Arrays.asList("start", "5/10", "complete 0"), notified);
	}

	@Test
	public void autoModeOffTheWhitelistEncodesInSoftwareUntilTheDeviceIsTooSlow() throws Exception {
		publisher.setVideoQuality(2);
		publisher.startPreview(new TXCloudVideoView(activity));
		shadowOf(Looper.getMainLooper()).idle();
		// No whitelist names this device: software, and CPU and frame rate are watched.
		assertEquals(0, publisher.getPushConfig().mHardwareAccel);
		assertTrue(engine().contains("setHardwareAcceleration 0"));
		// i runs from 0 to 10, so eleven statuses with VIDEO_FPS 3 are reported.
		for (int i = 0; i <= 10; i++) {
			Bundle status = new Bundle();
			status.putInt("VIDEO_FPS", 3);
			TXRtmpApi.onNetStatus(URL, true, status);
		}
		shadowOf(Looper.getMainLooper()).idle();
		EngineRecord.clear();
		waitUntil("a slow device moves to hardware", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll advances the main clock by 1 s, so timed checks can run; up to 500
				// simulated seconds in all.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return engine().contains("setHardwareAcceleration 1");
			}
		});
		assertEquals(1, publisher.getPushConfig().mHardwareAccel);
	}

	@Test
	public void engineEventsAdaptBitrateResolutionAndEncoder() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(1);
		publisher.setPushConfig(config);
		publisher.startPreview(new TXCloudVideoView(activity));
		publisher.startPublish(URL);
		Bundle bitrate = described("bitrate");
		bitrate.putInt("EVT_PARAM1", 500);
		TXRtmpApi.onPushEvent(URL, true, 1006, bitrate);
		waitUntilHeard("1006");
		// Event 1006 with EVT_PARAM1 500 is expected to set the bitrate in the config object
		// itself.
		assertEquals(500, config.mVideoBitrate);
		Bundle resolution = described("resolution");
		resolution.putInt("EVT_PARAM1", 900);
		resolution.putInt("EVT_PARAM2", 3);
		TXRtmpApi.onPushEvent(URL, true, 1005, resolution);
		waitUntilHeard("1005");
		assertEquals(3, config.mVideoResolution);
		// Event 1005 is expected to take the bitrate from EVT_PARAM1 (900) and the resolution from
		// EVT_PARAM2 (3).
		assertEquals(900, config.mVideoBitrate);
		// The user's resolution and bitrate come back at the stop.
		publisher.stopPublish();
		assertEquals(2, config.mVideoResolution);
		// Stopping is expected to restore the config's earlier values: resolution 2 and 700 kbps.
		assertEquals(700, config.mVideoBitrate);
		// The engine's hardware encode failing moves the push to software.
		EngineRecord.clear();
		TXRtmpApi.onPushEvent(URL, true, 1103, described("hardware encode failed"));
		waitUntilHeard("1103");
		// 1103 is expected to switch the config to software encode and tell the engine.
		assertEquals(0, config.mHardwareAccel);
		assertTrue(engine().contains("setHardwareAcceleration 0"));
		// Fixed rate control that no running encoder can drop moves the push to software too.
		publisher.stopPreview();
		config.setHardwareAcceleration(1);
		EngineRecord.clear();
		// With the preview stopped, no encoder is running; 1106 is expected to switch the config
		// to software as well.
		TXRtmpApi.onPushEvent(URL, true, 1106, described("fixed rate control unsupported"));
		waitUntilHeard("1106");
		assertEquals(0, config.mHardwareAccel);
		assertTrue(engine().contains("setHardwareAcceleration 0"));
	}

	private Camera camera() {
		// The preview's open camera, read by reflection; null when none is open.
		return ReflectionHelpers.getField(preview, "camera");
	}

	private static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}

	private static List<String> engine() {
		// An empty prefix matches every line.
		return engine("");
	}

	private static List<String> engine(String prefix) {
		List<String> lines = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			// Log lines are dropped so that the list checks see only engine calls.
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
				// Locked because the listener may add to the list from another thread.
				synchronized (heard) {
					return heard.contains(event);
				}
			}
		});
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// At most 500 polls 10 ms apart, idling the main looper before each check so posted
		// callbacks run; on timeout the error message carries the engine record.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out: " + what + " " + engine());
	}
}
