/*
 * Runs HwVideoDecoder against a Robolectric MediaCodec decoder that copies its input and records
 * each frame's tag byte. It checks what reaches the engine record, the player listener and the
 * application's broadcasts. One test feeds frames through start-up, a stall, a codec error and
 * release. The decoded and playEvents lists are filled from other threads, hence the synchronized
 * lists. waitUntil polls them with a 10 s deadline.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXRtmpApi;

import enginestub.EngineRecord;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HwVideoDecoderTest {
	// The sixth byte tags each frame; the codec fails on tag 9.
	private final List<Byte> decoded = Collections.synchronizedList(new ArrayList<Byte>());
	private final List<Integer> playEvents = Collections.synchronizedList(new ArrayList<Integer>());
	private final ITXLivePlayListener player = new ITXLivePlayListener() {
		@Override
		public void onPlayEvent(int event, Bundle param) {
			playEvents.add(event);
		}

		@Override
		public void onNetStatus(Bundle status) {
		}
	};

	@Test
	public void decodesToTheSurfaceReportsTheStreamAndRecoversFromAnError() throws Exception {
		// A decoder that passes its input through and reports a 1280x720 picture, with no crop keys
		// as on many devices.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				// Index 5 is where frame() puts the tag, so decoded lists the frames the codec
				// saw, in order.
				decoded.add(in.get(5));
				// Throwing on tag 9 makes the decoder's codec fail on that frame.
				if (in.get(5) == 9) {
					throw new IllegalStateException("decode error");
				}
				out.put(in);
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				// These make the output format report 1280x720, although the decoder is built for
				// 640x360.
				format.setInteger(MediaFormat.KEY_WIDTH, 1280);
				format.setInteger(MediaFormat.KEY_HEIGHT, 720);
			}
		}));
		// Player events go through TXRtmpApi, so the listener is added there and removed at the
		// end.
		TXRtmpApi.addPlayListener(player);
		EngineRecord.clear();
		Application app = RuntimeEnvironment.getApplication();
		Surface surface = new Surface(new SurfaceTexture(1));
		final HwVideoDecoder decoder = new HwVideoDecoder(app, surface, 640, 360);
		// A frame before the first key frame is dropped; the key frame is shown once the next arrives.
		decoder.decodeFrame(frame(1), 1);
		// Frame 2 carries 0 as its second argument while the others carry 1.
		decoder.decodeFrame(frame(2), 0);
		decoder.decodeFrame(frame(3), 1);
		waitUntil("the first frame", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Arrays.asList(EngineRecord.lines()).contains("reportVideoStreamBeginEvt ");
			}
		});
		List<String> engine = Arrays.asList(EngineRecord.lines());
		// The resolution comes from the format set in onConfigured, not from the 640x360 passed
		// in.
		assertTrue(engine.contains("notifyVideoResolution  1280 720"));
		assertTrue(engine.contains("reportDecodeFirstIFrameEvt "));
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The size-change broadcast comes first, then the first-frame broadcast.
		assertEquals("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange", broadcasts.get(0).getAction());
		assertEquals(1280, broadcasts.get(0).getIntExtra("width", 0));
		assertEquals(720, broadcasts.get(0).getIntExtra("height", 0));
		assertEquals("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame", broadcasts.get(1).getAction());

		// A frame shown more than a second after the last is a stall, for the player and the engine.
		Thread.sleep(1100);
		// 1100 ms is just past the one-second limit.
		decoder.decodeFrame(frame(4), 1);
		waitUntil("the stall", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Arrays.toString(EngineRecord.lines()).contains("reportVideoStreamBlockEvt  1");
			}
		});
		// 2105 is the event the player hears for the stall.
		assertTrue(playEvents.contains(2105));

		// A decode error releases the codec; decoding starts again at the next key frame.
		decoder.decodeFrame(frame(9), 1);
		// decoded holding 9 shows the codec saw the failing frame, and a null codec shows it was
		// released.
		waitUntil("the codec is released", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return decoded.contains((byte) 9) && codec(decoder) == null;
			}
		});
		// Frame 5 is not a key frame, so it is dropped. Frame 6 restarts decoding.
		decoder.decodeFrame(frame(5), 1);
		decoder.decodeFrame(frame(6), 0);
		// Released after frame 6 is queued, yet 6 is still decoded before the codec goes.
		decoder.releaseDecoder();
		waitUntil("the last frame", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return decoded.contains((byte) 6) && codec(decoder) == null;
			}
		});
		// Frames 1 and 5 are missing: each arrived while the decoder waited for a key frame.
		assertEquals(Arrays.asList((byte) 2, (byte) 3, (byte) 4, (byte) 9, (byte) 6), decoded);
		// The decoder's thread ends with the release, which lets its surface go.
		Thread thread = ReflectionHelpers.getField(decoder, "decodeThread");
		thread.join(5000);
		assertFalse(thread.isAlive());
		// A false isValid shows the release also let go of the surface passed in.
		assertFalse(surface.isValid());
		TXRtmpApi.delPlayListener(player);
	}

	/**
	 * Tags 2 and 6 get 0x65 as their fifth byte and the rest get 0x41. The expected decoded list
	 * treats exactly 2 and 6 as key frames.
	 */
	private static byte[] frame(int tag) {
		return new byte[] {0, 0, 0, 1, (byte) (tag == 2 || tag == 6 ? 0x65 : 0x41), (byte) tag};
	}

	private static Object codec(HwVideoDecoder decoder) throws Exception {
		Field field = HwVideoDecoder.class.getDeclaredField("decoder");
		field.setAccessible(true);
		return field.get(decoder);
	}

	/**
	 * Unlike the publisher tests' helper, this one does not idle the main looper.
	 */
	private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			Thread.sleep(10);
		}
	}
}
