/*
 * Drives screen capture through TXScreenCapture, with SurfaceInputCodec as the codec, and checks
 * the engine calls that EngineRecord records and the push events the listener gets. The static
 * helpers here (config, waitForConsent, encodeStream, engineLines, waitForFrames) are also used by
 * the package's other tests. A test installs the codec, starts publishing, feeds encoded buffers,
 * then polls the record. setUp clears the collected events and the record, so each test sees only
 * its own.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXRtmpApi;

import enginestub.EngineRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputCodec.class)
public class TXScreenCaptureTest {
	/**
	 * events and bundles grow together under the events lock, so the same index in both belongs to
	 * the same push event.
	 */
	private static final List<Integer> events = new ArrayList<Integer>();
	private static final List<Bundle> bundles = new ArrayList<Bundle>();
	static final ITXLivePushListener listener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			synchronized (events) {
				events.add(event);
				bundles.add(param);
			}
		}

		@Override
		public void onNetStatus(Bundle status) {
		}
	};

	@Before
	public void setUp() {
		synchronized (events) {
			events.clear();
			bundles.clear();
		}
		TXRtmpApi.setPushListener(listener);
		EngineRecord.clear();
	}

	/**
	 * Each call builds a new config, so callers may change its fields without affecting other
	 * tests.
	 */
	static CameraManager.CameraConfig config() {
		CameraManager.CameraConfig config = new CameraManager.CameraConfig();
		config.width = 720;
		config.height = 1280;
		config.videoBitrate = 1200;
		config.fps = 20;
		config.gop = 3;
		return config;
	}

	@Test
	public void screenIsAskedForAndEncodedFramesArePushed() throws Exception {
		SurfaceInputCodec.install();
		Application app = RuntimeEnvironment.getApplication();
		// Publishing starts before the capture, so the frames encoded later are sent to the
		// engine.
		TXRtmpApi.startPublishRtmp("rtmp://127.0.0.1/live/screen");
		TXScreenCapture capture = new TXScreenCapture(app);
		capture.start(config());

		// The user is asked to allow the capture, through the assistant activity.
		Intent consent = waitForConsent();
		assertNotNull(consent.getParcelableExtra("SCREEN_CAPTURE_INTENT"));

		// What the encoder makes of the screen goes to the engine from the first key frame on,
		// with the codec's SPS/PPS in front.
		encodeStream();
		List<String> sent = waitForFrames(2);
		// The P frame sent before any key frame is not sent on. 19 is the 12-byte SPS/PPS plus the
		// 7-byte key frame, and 6 is the trailing 6-byte P frame.
		assertTrue(sent.get(0), sent.get(0).startsWith("sendVideoWithH264DataWithPTS 19 0 1 0 "));
		assertTrue(sent.get(1), sent.get(1).startsWith("sendVideoWithH264DataWithPTS 6 1 1 1 "));
		List<String> lines = engineLines();
		assertTrue(lines.contains("setVideoEncoderParam 720 1280 0"));
		assertTrue(lines.contains("setVideoPixel 720 1280"));
		// The encoder runs at the configured kbps, the unit its later bitrate changes use too.
		assertEquals(1200000, SurfaceInputCodec.encoder.getOutputFormat().getInteger(MediaFormat.KEY_BIT_RATE));
		synchronized (events) {
			assertEquals(Integer.valueOf(1008), events.get(0));
		}
		capture.stop();
		TXRtmpApi.stopPublishRtmp();
	}

	@Test
	public void noHardwareEncoderFailsTheStart() throws Exception {
		// Without SurfaceInputCodec.install, no AVC encoder is listed. The events are read right
		// after start with no wait, so the failure must be reported before start returns.
		TXScreenCapture capture = new TXScreenCapture(RuntimeEnvironment.getApplication());
		capture.start(config());
		synchronized (events) {
			assertEquals(Integer.valueOf(-1308), events.get(events.size() - 1));
			assertEquals(400, bundles.get(bundles.size() - 1).getInt("EVT_PARAM1"));
		}
		assertTrue(engineLines().contains("reportEvt40003 2003 TXScreenCapture Init Fail 1"));
		// When the encoder cannot be made, the encoder parameters never reach the engine.
		assertFalse(engineLines().contains("setVideoEncoderParam 720 1280 0"));
		capture.stop();
	}

	/** The request for the user's consent that the capture has started, through its activity. */
	static Intent waitForConsent() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent consent = null;
		// The loop polls 500 times at 10 ms, about five seconds, because the activity may be
		// started from another thread.
		for (int i = 0; i < 500 && consent == null; i++) {
			consent = shadowOf(app).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertNotNull(consent);
		assertEquals(TXScreenCapture.TXScreenCaptureAssistantActivity.class.getName(), consent.getComponent().getClassName());
		return consent;
	}

	/** A P frame before the stream's first key frame, the SPS/PPS, a key frame and a P frame. */
	static void encodeStream() throws InterruptedException {
		// Each encode call waits for the codec to exist. This buffer comes before the first key
		// frame, so it tests that such frames are dropped.
		SurfaceInputCodec.encode(new byte[] { 0, 0, 0, 1, 0x41, 1 }, 0);
		SurfaceInputCodec.encode(new byte[] { 0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2 }, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(new byte[] { 0, 0, 0, 1, 0x65, 3, 3 }, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		SurfaceInputCodec.encode(new byte[] { 0, 0, 0, 1, 0x41, 4 }, 0);
	}

	static List<String> engineLines() {
		List<String> lines = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			// Log lines are left out, so the contains checks see only engine calls.
			if (!line.startsWith("writeLogMessage")) {
				lines.add(line);
			}
		}
		return lines;
	}

	static List<String> waitForFrames(int count) throws InterruptedException {
		List<String> sent = new ArrayList<String>();
		// Each poll rebuilds the list from the whole record. It stops at count or after about five
		// seconds, and the assert fails if fewer or more frames were sent.
		for (int i = 0; i < 500 && sent.size() < count; i++) {
			Thread.sleep(10);
			sent.clear();
			for (String line : engineLines()) {
				if (line.startsWith("sendVideoWithH264DataWithPTS")) {
					sent.add(line);
				}
			}
		}
		assertEquals(sent.toString(), count, sent.size());
		return sent;
	}
}
