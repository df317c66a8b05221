package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import enginestub.EngineRecord;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HwVideoDecoderTest {
	/**
	 * A 4-byte start code and then 0x65, an H.264 IDR slice. In these calls a second argument of 0
	 * marks a key frame.
	 */
	private static final byte[] FRAME = {0, 0, 0, 1, 0x65, 1, 2, 3};

	@Test
	public void aDecodeErrorDropsTheCodecAndWaitsForTheNextKeyFrame() throws Exception {
		// A codec whose first frame fails and later ones pass through.
		final AtomicInteger decoded = new AtomicInteger();
		// The counter counts every frame that reaches the codec, the failing first one included.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				if (decoded.incrementAndGet() == 1) {
					throw new IllegalStateException("decode error");
				}
				out.put(in);
			}
		}));
		Surface surface = new Surface(new SurfaceTexture(1));
		HwVideoDecoder decoder = new HwVideoDecoder(RuntimeEnvironment.getApplication(), surface, 640, 360);
		Field codec = HwVideoDecoder.class.getDeclaredField("codec");
		codec.setAccessible(true);
		decoder.decodeFrame(FRAME, 0);
		waitFor(decoded, 1);
		// The decode error must drop the codec.
		waitForNoCodec(decoder, codec);
		// After the error a frame that is not a key frame is dropped; the next key frame decodes
		// and is shown, though the codec's output format has no crop keys.
		EngineRecord.clear();
		decoder.decodeFrame(FRAME, 1);
		decoder.decodeFrame(FRAME, 0);
		decoder.decodeFrame(FRAME, 1);
		// The failed frame plus the two from the key frame on make 3. The leading non-key frame
		// never reaches the codec.
		waitFor(decoded, 3);
		// Once the release queued after them has run, every frame has been handled, the
		// decoder's thread ends and its surface is released.
		decoder.releaseDecoder();
		// The release is queued after the frames, so the codec is gone only once all three have
		// been handled.
		waitForNoCodec(decoder, codec);
		assertEquals(3, decoded.get());
		assertTrue(Arrays.toString(EngineRecord.lines()).contains("reportVideoStreamBeginEvt"));
		// Read after the release, when the thread should be ending.
		Thread thread = ReflectionHelpers.getField(decoder, "decodeThread");
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertFalse(surface.isValid());
	}

	private static void waitForNoCodec(HwVideoDecoder decoder, Field codec) throws Exception {
		// Polls up to 5 s.
		for (int i = 0; i < 500 && codec.get(decoder) != null; i++) {
			Thread.sleep(10);
		}
		if (codec.get(decoder) != null) {
			fail("the codec was kept");
		}
	}

	private static void waitFor(AtomicInteger count, int value) throws InterruptedException {
		for (int i = 0; i < 500 && count.get() < value; i++) {
			Thread.sleep(10);
		}
		if (count.get() < value) {
			fail("only " + count.get() + " frames reached the codec");
		}
	}
}
