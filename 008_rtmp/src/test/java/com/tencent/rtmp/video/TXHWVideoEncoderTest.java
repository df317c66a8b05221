/*
 * Test that registers a fake AVC encoder, drives TXHWVideoEncoder as the native engine would and
 * checks the sendVideoWithH264Data calls it records. The encoded deque is shared: each process
 * call pops one buffer in order, so each encode call needs one queued buffer.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import enginestub.EngineRecord;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class TXHWVideoEncoderTest {
	/**
	 * YUV 4:2:0 at 1.5 bytes per pixel for 640x368 is 353280 bytes, where 368 is 360 rounded up to
	 * a multiple of 16. The same value is the codec's input buffer size.
	 */
	private static final int FRAME = 640 * 368 * 3 / 2;
	// What the fake hardware encoder emits for each frame it is given, in order.
	private final Deque<byte[]> encoded = new ArrayDeque<byte[]>();

	@Test
	public void engineDrivesTheEncoderAndGetsH264Frames() throws Exception {
		// Makes a codec list lookup find an AVC encoder that offers COLOR_FormatYUV420SemiPlanar.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
				.setName("OMX.vendor.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar }).build())
				.build());
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, 64, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				// Marks the whole input frame consumed.
				in.position(in.limit());
				out.put(encoded.poll());
			}
		}));
		// 14 bytes of SPS (0x67) and PPS (0x68), then an 8-byte IDR, then a 6-byte P frame.
		encoded.add(new byte[] { 0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 4 });
		encoded.add(new byte[] { 0, 0, 0, 1, 0x65, 9, 9, 9 });
		encoded.add(new byte[] { 0, 0, 0, 1, 0x41, 8 });
		// A later, shorter SPS/PPS replaces the first one whole.
		encoded.add(new byte[] { 0, 0, 0, 1, 0x67, 5, 0, 0, 0, 1, 0x68 });
		encoded.add(new byte[] { 0, 0, 0, 1, 0x65, 7 });
		EngineRecord.clear();

		// The engine, as over JNI: construct, init (private), encode, query and set by code, stop.
		TXHWVideoEncoder encoder = new TXHWVideoEncoder();
		// 21 is the value of COLOR_FormatYUV420SemiPlanar registered above.
		assertEquals(21, encoder.getSupportColorFomat());
		// initEncoder is private, so it is reached by reflection.
		Method init = TXHWVideoEncoder.class.getDeclaredMethod("initEncoder", int.class, int.class, int.class, int.class, int.class);
		init.setAccessible(true);
		assertEquals(0, init.invoke(encoder, 640, 360, 15, 800, 45));
		for (int i = 0; i < 5; i++) {
			// Five frames 66 ms apart take the five queued buffers, at pts 0, 66, 132, 198 and
			// 264.
			encoder.encode(new byte[FRAME], i * 66);
		}
		assertEquals(15, encoder.callMethod(TXHWVideoEncoder.def_Method_GetEncFps, 0));
		assertEquals(0, encoder.callMethod(TXHWVideoEncoder.def_Method_SetBitrate, 600));
		// SetBitrate returns 0 and the new bitrate is then what GetEncBitrate reports.
		assertEquals(600, encoder.callMethod(TXHWVideoEncoder.def_Method_GetEncBitrate, 0));
		assertEquals(0, encoder.callMethod(TXHWVideoEncoder.def_Method_SetFrameType, 0));
		// The queue is empty here, so two more buffers are queued for the two encodes after
		// re-initialising.
		encoder.stop();
		// Initialised again after the stop, it encodes with a new codec.
		encoded.add(new byte[] { 0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 4 });
		encoded.add(new byte[] { 0, 0, 0, 1, 0x65, 9, 9, 9 });
		assertEquals(0, init.invoke(encoder, 640, 360, 15, 800, 45));
		encoder.encode(new byte[FRAME], 330);
		encoder.encode(new byte[FRAME], 396);
		encoder.stop();

		// In each record, the first field is the byte count, the second is 0 for IDR sends and 1
		// for the P frame, and the last is the pts. The IDRs go out at 66, 264 and 396 and the P
		// frame at 132. Buffers holding only SPS/PPS, at pts 0, 198 and 330, get no send of their
		// own.
		List<String> sent = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			if (line.startsWith("sendVideoWithH264Data")) {
				sent.add(line);
			}
		}
		// SPS/PPS go out only ahead of each IDR: 14 + 8, then 11 + 6 bytes.
		assertEquals(Arrays.asList("sendVideoWithH264Data 22 0 1 1 66", "sendVideoWithH264Data 6 1 1 2 132",
				"sendVideoWithH264Data 17 0 2 1 264", "sendVideoWithH264Data 22 0 1 1 396"), sent);
	}
}
