/*
 * Runs LivePublisher on Robolectric against an engine stub that records each engine call as a text
 * line in EngineRecord. Tests drive the publisher, fake engine callbacks through TXRtmpApi's
 * static methods, and then run the main looper so posted callbacks reach the listener. Assertions
 * check the recorded lines, listener events and the config. Each test gets a cleared record and a
 * new publisher. tearDown stops the push and resets the static blacklist flag that one test sets.
 */
package com.tencent.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.rtmp.net.ServerConfig;

import enginestub.EngineRecord;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LivePublisherTest {
	public static final String URL = "rtmp://127.0.0.1/live/a";
	/**
	 * Event codes and status bundles, in the order the listener received them.
	 */
	private final List<Integer> events = new ArrayList<Integer>();
	private final List<Bundle> bundles = new ArrayList<Bundle>();
	private final ITXLivePushListener listener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			events.add(event);
		}

		@Override
		public void onNetStatus(Bundle status) {
			bundles.add(status);
		}
	};
	private LivePublisher publisher;
	// TXRtmpApi holds the notify weakly.
	private TXLivePusher.OnBGMNotify bgmNotify;

	@Before
	public void setUp() {
		EngineRecord.clear();
		publisher = new LivePublisher(RuntimeEnvironment.getApplication());
		publisher.setPushListener(listener);
		// Runs anything the constructor posted to the main looper before the test begins.
		idle();
	}

	@After
	public void tearDown() {
		publisher.stopPublish();
		// The flag is static, so leaving it set would make later tests encode in software.
		ReflectionHelpers.setStaticField(ServerConfig.class, "mHwBlackListed", false);
	}

	/**
	 * Listener callbacks are posted to the main looper, so they arrive only once its due tasks
	 * run.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Recorded lines have the form "name args…", so a prefix picks the calls to one engine method.
	 */
	public static List<String> lines(String prefix) {
		List<String> lines = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			if (line.startsWith(prefix)) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Polls every 10 ms, up to 2000 times (about 20 s), for lines written by background threads.
	 * On failure, the message shows the lines found.
	 */
	public static List<String> waitForLines(String prefix, int count) throws InterruptedException {
		for (int i = 0; i < 2000 && lines(prefix).size() < count; i++) {
			Thread.sleep(10);
		}
		assertTrue(lines(prefix).toString(), lines(prefix).size() >= count);
		return lines(prefix);
	}

	private static TXLivePushConfig config(boolean hardware) {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setHardwareAcceleration(hardware);
		return config;
	}

	@Test
	public void pushStartsOnlyWithAUrlAndCarriesTheCpuUsage() {
		TXLivePushConfig config = config(false);
		publisher.setConfig(config);
		assertSame(config, publisher.getConfig());
		// An empty URL returns -1 and reaches no engine call.
		assertEquals(-1, publisher.startPublish(""));
		assertFalse(publisher.isPublishing());
		assertTrue(lines("startPublishRtmp").isEmpty());

		// The spaces are trimmed, since the engine records the bare URL.
		assertEquals(0, publisher.startPublish(" " + URL + " "));
		assertEquals("[startPublishRtmp " + URL + "]", lines("startPublishRtmp").toString());
		assertTrue(publisher.isPublishing());

		// The engine's status reaches the app with the CPU usage added.
		TXRtmpApi.onNetStatus(URL, true, new Bundle());
		idle();
		assertEquals(1, bundles.size());
		assertNotNull(bundles.get(0).getString("CPU_USAGE"));

		publisher.stopPublish();
		assertFalse(publisher.isPublishing());
		assertTrue(lines("stopPublishRtmp").size() > 0);
	}

	@Test
	public void deviceOffTheWhitelistEncodesInSoftware() {
		// Marks the device as blacklisted before hardware encoding is asked for, so the push has
		// to fall back.
		ReflectionHelpers.setStaticField(ServerConfig.class, "mHwBlackListed", true);
		publisher.setConfig(config(true));
		publisher.startPublish(URL);
		idle();
		// The fallback is reported as event 1103, and the config and engine both switch to
		// software.
		assertTrue(events.toString(), events.contains(1103));
		assertFalse(publisher.getConfig().mHardwareAccel);
		assertTrue(lines("setHardwareAcceleration").toString(), lines("setHardwareAcceleration").contains("setHardwareAcceleration 0"));
	}

	@Test
	public void microphoneIsPushedMutedAndPlayedBack() throws Exception {
		publisher.setConfig(config(false));
		publisher.startPublish(URL);
		// The recorder starts half a second after the push.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Captured PCM reaches the engine from another thread, so the test waits for it.
		waitForLines("sendAudioWithPCM", 1);
		publisher.setMute(true);
		assertTrue(lines("setTraeMute").contains("setTraeMute 1"));

		// The engine's locally mixed sound is played back.
		final List<byte[]> played = new ArrayList<byte[]>();
		ShadowAudioTrack.OnAudioDataWrittenListener track = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format) {
				played.add(data);
			}
		};
		ShadowAudioTrack.addAudioDataListener(track);
		// onPcmData is private, so it is called by reflection: source name, 2048 bytes, 48000 Hz,
		// 1 channel, timestamp 0.
		Method onPcmData = TXRtmpApi.class.getDeclaredMethod("onPcmData", String.class, byte[].class, int.class, int.class, long.class);
		onPcmData.setAccessible(true);
		onPcmData.invoke(null, "TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER", new byte[2048], 48000, 1, 0L);
		ShadowAudioTrack.removeAudioDataListener(track);
		// The listener is removed straight after the call, yet one write is seen, so playback
		// happens within the call itself.
		assertEquals(1, played.size());
		assertEquals(2048, played.get(0).length);

		// Echo cancellation moves the capture to the engine's own recorder.
		TXLivePushConfig aec = config(false);
		aec.enableAEC(true);
		publisher.setConfig(aec);
		// Changing the config during a push with AEC on starts the engine's recorder at once.
		assertTrue(lines("startTraeAudioRecord").size() > 0);
		publisher.stopPublish();
		assertTrue(lines("stopTraeAudioRecord").contains("stopTraeAudioRecord 0"));
	}

	@Test
	public void aPushStoppedWithinHalfASecondLeavesNoRecorderToStart() {
		publisher.setConfig(config(false));
		publisher.startPublish(URL);
		publisher.stopPublish();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(null, ReflectionHelpers.<Object>getField(publisher, "audioRecorder"));
	}

	@Test
	public void pauseSendsStillFramesAndStopsTheMicrophone() throws Exception {
		TXLivePushConfig config = config(false);
		config.mPauseFlag = 3;
		config.mPauseFps = 10;
		config.mPauseTime = 300;
		publisher.setConfig(config);
		publisher.startPublish(URL);
		publisher.pausePublish();
		// Pause sends "OnAudioControl 1 2" to the engine and resume sends "1 3".
		assertTrue(lines("OnAudioControl").contains("OnAudioControl 1 2"));
		List<String> frames = waitForLines("sendVideoBackgroudWithRBGA", 2);
		// One still frame is RGBA at 360×640, so 360·640·4 = 921600 bytes.
		assertEquals("sendVideoBackgroudWithRBGA " + 360 * 640 * 4 + " 360 640", frames.get(0));

		publisher.resumePublish();
		assertTrue(lines("OnAudioControl").contains("OnAudioControl 1 3"));
		int sent = lines("sendVideoBackgroudWithRBGA").size();
		Thread.sleep(300);
		// After resume, at most one more still may slip through (one already under way) within 300
		// ms.
		assertTrue(lines("sendVideoBackgroudWithRBGA").size() <= sent + 1);
	}

	@Test
	public void customFramesAreCheckedThenPushed() {
		// A YUV420 frame at 360×640 is 360·640·3/2 = 345600 bytes.
		byte[] frame = new byte[360 * 640 * 3 / 2];
		// With no config set yet, the result is -5.
		assertEquals(-5, publisher.sendCustomYuv(frame, 1, 360, 640));
		TXLivePushConfig config = config(false);
		config.setVideoResolution(7);
		publisher.setConfig(config);
		// Resolution 7 is refused with -1.
		assertEquals(-1, publisher.sendCustomYuv(frame, 1, 360, 640));
		config.setVideoResolution(0);
		// A width that does not match resolution 0 gives -4.
		assertEquals(-4, publisher.sendCustomYuv(frame, 1, 320, 640));
		// A buffer too short for the size gives -2, and format 7 below gives -3.
		assertEquals(-2, publisher.sendCustomYuv(new byte[100], 1, 360, 640));
		assertEquals(-3, publisher.sendCustomYuv(frame, 7, 360, 640));
		assertEquals(0, publisher.sendCustomYuv(frame, 3, 360, 640));
		config.setVideoResolution(6);
		// Resolution 6 accepts a 320×480 frame.
		assertEquals(0, publisher.sendCustomYuv(frame, 3, 320, 480));
		assertEquals("[sendVideoWithYUV " + frame.length + " 3 360 640 1, sendVideoWithYUV " + frame.length + " 3 320 480 1]", lines("sendVideoWithYUV").toString());

		// The static PCM entry goes straight to the engine.
		LivePublisher.sendPcmData(new byte[2048]);
		assertEquals("[sendAudioWithPCM 2048]", lines("sendAudioWithPCM").toString());
	}

	@Test
	public void backgroundMusicNotificationsReachTheAppUntilThePushStops() {
		final List<String> calls = new ArrayList<String>();
		LivePublisher.setBGMNotify(bgmNotify = new TXLivePusher.OnBGMNotify() {
			@Override
			public void onBGMStart() {
				calls.add("start");
			}

			@Override
			public void onBGMProgress(long progress, long duration) {
				calls.add("progress " + progress + "/" + duration);
			}

			@Override
			public void onBGMComplete(int err) {
				calls.add("complete " + err);
			}
		});
		publisher.startPublish(URL);
		// Types 0, 1 and 2 map to start, progress (progress/duration) and complete.
		TXRtmpApi.onBGMNotify(0, 0, 0);
		TXRtmpApi.onBGMNotify(1, 5, 10);
		TXRtmpApi.onBGMNotify(2, 0, 0);
		idle();
		assertEquals("[start, progress 5/10, complete 0]", calls.toString());
		publisher.stopPublish();
		// After the stop, a notification no longer reaches the app, so the count stays at 3.
		TXRtmpApi.onBGMNotify(0, 0, 0);
		idle();
		assertEquals(3, calls.size());
	}

	@Test
	public void engineEventsAdjustThePushAndReachTheApp() {
		publisher.setConfig(config(false));
		publisher.startPublish(URL);
		Bundle bitrate = new Bundle();
		bitrate.putString("EVT_DESCRIPTION", "bitrate");
		bitrate.putInt("EVT_PARAM1", 900);
		TXRtmpApi.onPushEvent(URL, true, 1006, bitrate);
		Bundle resolution = new Bundle();
		resolution.putString("EVT_DESCRIPTION", "resolution");
		resolution.putInt("EVT_PARAM1", 600);
		resolution.putInt("EVT_PARAM2", 1);
		// The resolution event's PARAM1 becomes the bitrate (600) and PARAM2 the resolution (1).
		TXRtmpApi.onPushEvent(URL, true, 1005, resolution);
		idle();
		assertEquals("[1006, 1005]", events.toString());
		assertEquals(600, publisher.getConfig().mVideoBitrate);
		assertEquals(1, publisher.getConfig().mVideoResolution);

		// Without a resolution the change is dropped; a failed hardware encoder falls back.
		Bundle incomplete = new Bundle();
		incomplete.putString("EVT_DESCRIPTION", "resolution");
		TXRtmpApi.onPushEvent(URL, true, 1005, incomplete);
		publisher.getConfig().setHardwareAcceleration(true);
		Bundle failed = new Bundle();
		failed.putString("EVT_DESCRIPTION", "encoder");
		TXRtmpApi.onPushEvent(URL, true, 1103, failed);
		idle();
		// The dropped resolution event is also not passed to the app; only 1103 is added.
		assertEquals("[1006, 1005, 1103]", events.toString());
		assertFalse(publisher.getConfig().mHardwareAccel);
	}

	@Test
	public void theEngineStoppingThePushEndsItWithoutAListener() {
		publisher.setPushListener(null);
		publisher.startPublish(URL);
		// Calls the publisher's own handler directly. The push ends even though no listener is
		// set.
		publisher.onPushEvent(-1307, new Bundle());
		idle();
		assertFalse(publisher.publishing);
	}
}
