/*
 * Exercises the hardware H.264 decoder under Robolectric, using a shadow "video/avc" codec that
 * copies its input to its output and puts 1280x720 in its configured format. Each test feeds
 * frames through decodeFrame. It then polls EngineRecord and reads the Intents collected by the
 * listener, because both arrive asynchronously. One test checks the reports produced when a stream
 * opens with the accepted frame, and that release lets the surface go. The other checks that
 * frames fed without that first frame produce no engine calls and no events.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.tencent.rtmp.player.VideoEventListener;

import enginestub.EngineRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HardwareVideoDecoderTest {
	/**
	 * The listener appends and the test reads under this list's own lock, since the two can run on
	 * different threads.
	 */
	private final List<Intent> events = new ArrayList<Intent>();
	private final VideoEventListener listener = new VideoEventListener() {
		@Override
		public void onVideoEvent(Intent intent) {
			synchronized (events) {
				events.add(intent);
			}
		}
	};
	private HardwareVideoDecoder decoder;

	@Before
	public void setUp() {
		// A decoder that passes its input through and reports a 1280x720 picture in its output format,
		// with no crop keys as on many devices.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				format.setInteger(MediaFormat.KEY_WIDTH, 1280);
				format.setInteger(MediaFormat.KEY_HEIGHT, 720);
			}
		}));
		EngineRecord.clear();
		// The 640x360 given here differs from the expected 1280x720, so the assertions show that
		// the reported size comes from the codec's output format.
		decoder = new HardwareVideoDecoder(listener, new Surface(new SurfaceTexture(1)), 640, 360);
		// Every engine record line names this URL, which is how the assertions match them.
		decoder.setStreamUrl("rtmp://127.0.0.1/live/a");
	}

	@Test
	public void keyFrameIsDecodedAndReported() throws Exception {
		// Both frames share the 4-byte start code and differ in the next byte; only a stream
		// opened by this first one is expected to produce reports.
		decoder.decodeFrame(new byte[] { 0, 0, 0, 1, 0x65, 1, 2, 3 }, 0);
		decoder.decodeFrame(new byte[] { 0, 0, 0, 1, 0x41, 4 }, 1);
		// Waits up to 2 s (200 × 10 ms) for this call; the other calls are checked only after it
		// appears.
		waitFor("reportVideoStreamBeginEvt rtmp://127.0.0.1/live/a");
		List<String> record = engineCalls();
		assertTrue(record.contains("notifyVideoResolution rtmp://127.0.0.1/live/a 1280 720"));
		assertTrue(record.contains("reportDecodeFirstIFrameEvt rtmp://127.0.0.1/live/a"));
		synchronized (events) {
			// Order matters: the size change Intent comes first, then the first frame Intent.
			assertEquals("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange", events.get(0).getAction());
			assertEquals(1280, events.get(0).getIntExtra("width", 0));
			assertEquals(720, events.get(0).getIntExtra("height", 0));
			assertEquals("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame", events.get(1).getAction());
		}
		// The release lets the decoder's surface go.
		Surface surface = ReflectionHelpers.getField(decoder, "surface");
		decoder.release();
		// Polls for up to 5 s (500 × 10 ms), because the surface is let go asynchronously.
		for (int i = 0; i < 500 && surface.isValid(); i++) {
			Thread.sleep(10);
		}
		assertFalse(surface.isValid());
	}

	@Test
	public void framesBeforeTheKeyFrameAreDropped() throws Exception {
		decoder.decodeFrame(new byte[] { 0, 0, 0, 1, 0x41, 1 }, 1);
		decoder.decodeFrame(new byte[] { 0, 0, 0, 1, 0x41, 2 }, 1);
		decoder.release();
		// Nothing is expected to arrive, so there is no line to wait for; a fixed pause gives any
		// stray call time to show up.
		Thread.sleep(300);
		assertEquals(new ArrayList<String>(), engineCalls());
		assertTrue(events.isEmpty());
	}

	/** The engine's call record, less the log lines. */
	private static List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			// Log lines are dropped so that the assertions see only the engine calls.
			if (!line.startsWith("writeLogMessage")) {
				calls.add(line);
			}
		}
		return calls;
	}

	private static void waitFor(String line) throws InterruptedException {
		for (int i = 0; i < 200 && !engineCalls().contains(line); i++) {
			Thread.sleep(10);
		}
		// The failure message prints the whole record.
		assertTrue(engineCalls().toString(), engineCalls().contains(line));
	}
}
