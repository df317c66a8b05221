/*
 * Robolectric tests drive a LivePublisher and check both sides of it: the calls it makes on the
 * engine, read as text lines from EngineRecord, and the events, status and audio it hands back to
 * the app. setUp clears the shared record and the static callback list, then builds a publisher
 * with the static listener; tearDown stops publishing. Engine callbacks are fed in through
 * TXRtmpApi's static entry points, and the test idles the main looper before checking what the
 * listener heard. Lines that appear later are awaited by polling the record.
 */
package com.tencent.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import enginestub.EngineRecord;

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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LivePublisherTest {
	static final String URL = "rtmp://127.0.0.1/live/push";
	/**
	 * Static because the listener that fills it is static; cleared in setUp and locked on every
	 * read and write.
	 */
	static final List<String> heard = new ArrayList<String>();
	static final ITXLivePushListener listener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			synchronized (heard) {
				heard.add("event " + event);
			}
		}

		@Override
		public void onNetStatus(Bundle status) {
			synchronized (heard) {
				// Records the speed and the CPU_USAGE string; the test's status bundle carries
				// only NET_SPEED, so the CPU figure must be added on the way to the app.
				heard.add("status " + status.getInt("NET_SPEED") + " " + status.getString("CPU_USAGE"));
			}
		}
	};
	private LivePublisher publisher;
	// TXRtmpApi holds the notify weakly.
	private TXLivePusher.OnBGMNotify bgmNotify;

	@Before
	public void setUp() {
		synchronized (heard) {
			heard.clear();
		}
		EngineRecord.clear();
		publisher = new LivePublisher(RuntimeEnvironment.getApplication());
		publisher.setPushListener2(listener);
	}

	@After
	public void tearDown() {
		// Stops any publish a test left running, so it adds no lines to the next test's record.
		publisher.stopPublish();
	}

	@Test
	public void pushReachesTheEngineAndItsEventsTheApp() throws Exception {
		TXLivePushConfig config = new TXLivePushConfig();
		config.mVideoBitrate = 900;
		publisher.setConfig(config);
		// One bitrate of 900 reaches the engine as three values of 900 in a single call.
		assertTrue(lines().contains("setVideoEncodeBitrate 900 900 900 0"));

		// An empty URL is refused with -1 and leaves the publisher idle.
		assertEquals(-1, publisher.startPublish(""));
		assertFalse(publisher.isPublishing2());
		// A trailing space is accepted; the engine is then sent the URL without it.
		assertEquals(0, publisher.startPublish(URL + " "));
		assertTrue(publisher.isPublishing2());
		assertTrue(lines().contains("startPublishRtmp " + URL));
		// The microphone's PCM goes to the engine, as does the app's own.
		waitForLine("sendAudioWithPCM 2048");
		LivePublisher.sendPCMData(new byte[100]);
		assertTrue(lines().contains("sendAudioWithPCM 100"));

		// The engine's events and status reach the app, the status with the CPU usage.
		Bundle status = new Bundle();
		status.putInt("NET_SPEED", 512);
		TXRtmpApi.onNetStatus(URL, true, status);
		TXRtmpApi.onPushEvent(URL, true, 1002, described("connected"));
		TXRtmpApi.onPushEvent(URL, true, -1307, described("gave up"));
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (heard) {
			assertEquals(3, heard.size());
			assertTrue(heard.get(0), heard.get(0).matches("status 512 \\d+%/\\d+%"));
			assertEquals("event 1002", heard.get(1));
			assertEquals("event -1307", heard.get(2));
		}
		// After the -1307 event the publisher reports it is no longer publishing.
		assertFalse(publisher.isPublishing2());

		// Background music notices of the engine go to the app's notify.
		final List<String> bgm = new ArrayList<String>();
		// Stored in the field so the weakly held notify stays reachable while the notices below
		// arrive.
		LivePublisher.setBGMNotify2(bgmNotify = new TXLivePusher.OnBGMNotify() {
			@Override
			public void onBGMStart() {
				bgm.add("start");
			}

			@Override
			public void onBGMProgress(long progress, long duration) {
				bgm.add(progress + "/" + duration);
			}

			@Override
			public void onBGMComplete(int err) {
				bgm.add("complete " + err);
			}
		});
		// Notice types 0, 1 and 2 map to start, progress with its two values, and complete.
		TXRtmpApi.onBGMNotify(0, 0, 0);
		TXRtmpApi.onBGMNotify(1, 1500, 3000);
		TXRtmpApi.onBGMNotify(2, 0, 0);
		assertEquals("[start, 1500/3000, complete 0]", bgm.toString());

		publisher.stopPublish();
		assertTrue(lines().contains("stopPublishRtmp"));
	}

	@Test
	public void customFramesAreCheckedThenSent() {
		// With no config set yet the frame is refused with -5.
		assertEquals(-5, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 1, 360, 640));
		TXLivePushConfig config = new TXLivePushConfig();
		config.mCustomModeType = 0x2;
		config.mVideoResolution = 7;
		publisher.setConfig(config);
		// Each later check changes one thing and expects its own code: resolution 7 gives -1,
		// width 352 gives -4, a 1000-byte buffer gives -2 and type 6 gives -3. The test relies on
		// fields changed on config after setConfig being seen.
		assertEquals(-1, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 1, 360, 640));
		config.mVideoResolution = 0;
		assertEquals(-4, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 1, 352, 640));
		assertEquals(-2, publisher.sendCustomYUVData(new byte[1000], 1, 360, 640));
		assertEquals(-3, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 6, 360, 640));
		// Cleared so only the accepted frames appear in the final comparison.
		EngineRecord.clear();
		assertEquals(0, publisher.sendCustomYUVData(new byte[360 * 640 * 3 / 2], 3, 360, 640));
		assertEquals(0, publisher.sendCustomYUVData(new byte[360 * 640 * 4], 5, 360, 640));
		config.mVideoResolution = 6;
		assertEquals(0, publisher.sendCustomYUVData(new byte[320 * 480 * 3 / 2], 3, 320, 480));
		// Byte counts traced: 360*640*3/2 = 345600, 360*640*4 = 921600 and 320*480*3/2 = 230400.
		assertEquals("[sendVideoWithYUV 345600 3 360 640 1, sendVideoWithYUV 921600 5 360 640 1, sendVideoWithYUV 230400 3 320 480 1]", lines().toString());
	}

	@Test
	public void pauseSendsStillFramesUntilResumed() throws Exception {
		publisher.setConfig(new TXLivePushConfig());
		publisher.startPublish(URL);
		EngineRecord.clear();
		// Pausing tells the engine OnAudioControl 1 2, and resuming OnAudioControl 1 3.
		publisher.pausePublish();
		assertTrue(lines().contains("OnAudioControl 1 2"));
		// Frames of the configured resolution keep coming while paused.
		waitForLine("sendVideoBackgroudWithRBGA 921600 360 640");
		publisher.resumePublish();
		assertTrue(lines().contains("OnAudioControl 1 3"));
		waitForLine("sendAudioWithPCM 2048");
		// Clearing the record and then waiting for a fresh PCM line shows audio flows again and no
		// still frame came in between.
		EngineRecord.clear();
		waitForLine("sendAudioWithPCM 2048");
		assertFalse(lines().contains("sendVideoBackgroudWithRBGA 921600 360 640"));
	}

	@Test
	public void screenCaptureStartsTheCaptureAndNeedsLollipop() throws Exception {
		publisher.setConfig(new TXLivePushConfig());
		publisher.startScreenCapture();
		// No hardware encoder is listed here, so the capture reports its failure.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lines().contains("reportEvt40003 2003 TXScreenCapture Init Fail 1"));
		publisher.stopScreenCapture();

		int sdk = Build.VERSION.SDK_INT;
		// API level 19 is below Lollipop's 21; the only thing heard is event -1309, and the
		// finally block restores the real level for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			synchronized (heard) {
				heard.clear();
			}
			publisher.startScreenCapture();
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (heard) {
				assertEquals("[event -1309]", heard.toString());
			}
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void mergedAudioOfTheEngineIsPlayedHere() throws Exception {
		final List<String> played = new ArrayList<String>();
		ShadowAudioTrack.OnAudioDataWrittenListener track = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format) {
				played.add(data.length + " " + format.getSampleRate());
			}
		};
		// The shadow's listener sees every AudioTrack write; it is removed in finally so later
		// tests are not affected.
		ShadowAudioTrack.addAudioDataListener(track);
		try {
			publisher.setConfig(new TXLivePushConfig());
			publisher.startPublish(URL);
			// onPcmData is called by reflection with the local-merger source, 640 bytes and 16000
			// Hz; exactly one write of that size and rate must follow.
			ReflectionHelpers.callStaticMethod(TXRtmpApi.class, "onPcmData", ClassParameter.from(String.class, "TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER"),
					ClassParameter.from(byte[].class, new byte[640]), ClassParameter.from(int.class, 16000), ClassParameter.from(int.class, 1),
					ClassParameter.from(long.class, 0L));
			assertEquals("[640 16000]", played.toString());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(track);
		}
	}

	static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}

	/**
	 * Drops writeLogMessage and "log " lines so assertions see only the engine calls under test.
	 */
	static List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			if (!line.startsWith("writeLogMessage") && !line.startsWith("log ")) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Polls every 10 ms, up to 500 times (about 5 s); on failure the message lists the current
	 * lines.
	 */
	static void waitForLine(String line) throws InterruptedException {
		for (int i = 0; i < 500 && !lines().contains(line); i++) {
			Thread.sleep(10);
		}
		assertTrue(lines().toString(), lines().contains(line));
	}
}
