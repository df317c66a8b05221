package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's codec with an input Surface, as a hardware encoder has. Nothing draws on that
 * surface here, so a test hands the codec its output as input buffers (encode), which pass through
 * unchanged with the flags given.
 */
@Implements(MediaCodec.class)
public class SurfaceInputCodec extends ShadowMediaCodec {
	/**
	 * The codec that last handed out an input surface; encode() waits for it to be set, so it is
	 * cleared in install().
	 */
	public static volatile MediaCodec encoder;
	/** While set, the codec gives no input surface, so the encoder cannot be made. */
	public static volatile boolean refuse;

	@RealObject
	private MediaCodec realCodec;

	/** Lists an AVC encoder, as the device's codec list would. */
	public static void install() {
		encoder = null;
		refuse = false;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.vendor.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface }).build())
				.build());
		// Input and output buffers hold 1024 bytes each, so encode() data longer than that
		// overflows the input buffer. Each buffer is copied to the output as it is.
		ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(1024, 1024, new CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}
		}));
		// An earlier test's encoder thread may have cached the codec list before this codec was in it.
		ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
		ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
	}

	/**
	 * Handing out a surface is what marks this codec as the encoder under test.
	 */
	@Implementation
	protected Surface createInputSurface() {
		if (refuse) {
			throw new IllegalStateException("no input surface");
		}
		encoder = realCodec;
		return new Surface(new SurfaceTexture(false));
	}

	/**
	 * Left empty, so ending the input stream queues nothing and the test alone decides what the
	 * codec outputs.
	 */
	@Implementation
	protected void signalEndOfInputStream() {
	}

	/** What the surface would have produced: one encoded buffer. */
	public static void encode(byte[] data, int flags) throws InterruptedException {
		// Waits up to 500 x 10 ms = 5 s for the encoder thread to call createInputSurface; if it
		// never does, encoder is still null on the next line.
		for (int i = 0; i < 500 && encoder == null; i++) {
			Thread.sleep(10);
		}
		// Waits up to 1,000,000 us = 1 s for a free input buffer; a timeout gives index -1.
		int index = encoder.dequeueInputBuffer(1000000);
		encoder.getInputBuffer(index).put(data);
		// The presentation time is in microseconds, as MediaCodec expects.
		encoder.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
	}
}
