/*
 * Runs HardwareDecodePlayer on Robolectric. A shadow decoder copies each input straight to output.
 * Engine calls are seen as EngineRecord lines through RecordedFiles.waitFor, and app events
 * through PlayEvents. The tests cover frames held until a surface exists, a decoder failing during
 * decode or configure, the stream moving to another view's surface, and recording the played
 * stream to MP4. FailingDecoder and MuxerTracks are shadows enabled per test. Their static
 * counters and list are shared, so tests reset them before use.
 */
package com.tencent.rtmp.player;

import static com.tencent.rtmp.ugc.RecordedFiles.indexOf;
import static com.tencent.rtmp.ugc.RecordedFiles.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.RecordedFiles;
import com.tencent.rtmp.ui.TXCloudVideoView;

import enginestub.EngineRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

/** Live play into the view with hardware decode, and recording the played stream, as an app does. */
@RunWith(RobolectricTestRunner.class)
public class HardwareDecodePlayerTest {
	/**
	 * An H.264 SPS NAL unit: header 0x67 (type 7) and two payload bytes.
	 */
	static final byte[] SPS = { 0x67, 1, 2 };
	/**
	 * Annex B access unit with 4-byte start codes: SPS, PPS (0x68), then an IDR slice (0x65).
	 */
	static final byte[] KEY_FRAME = { 0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 9, 9, 9 };
	/**
	 * The same key frame with 3-byte start codes.
	 */
	static final byte[] SHORT_CODE_KEY_FRAME = { 0, 0, 1, 0x67, 1, 2, 0, 0, 1, 0x68, 3, 0, 0, 1, 0x65, 9, 9, 9 };
	/**
	 * A single non-IDR slice (0x41), so not a key frame.
	 */
	static final byte[] DELTA_FRAME = { 0, 0, 0, 1, 0x41, 1 };
	final PlayEvents listener = new PlayEvents();
	private Activity activity;
	private TXCloudVideoView view;

	@Before
	public void setUp() {
		EngineRecord.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new TXCloudVideoView(activity);
		// Measured and laid out at 640×360 so the view has a real size.
		view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 640, 360);
		// Registers an AVC decoder with 4096-byte buffers whose processing just copies input to
		// output.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}
		}));
	}

	@Test
	public void framesWaitForTheViewsSurfaceThenAreDecodedIntoIt() throws Exception {
		// The decoder's output format has no crop keys, as on many devices.
		String url = "rtmp://127.0.0.1/live/hw";
		HardwareDecodePlayer player = playIntoView(url);
		waitFor("startPlay " + url + " 0");

		// The engine's frames come before the view has its surface: they are kept.
		player.onVideoData(KEY_FRAME, 0, 0, 0, 0, 40);
		player.onVideoData(DELTA_FRAME, 1, 1, 1, 0, 80);
		// Calling the listener directly stands for the TextureView's surface becoming ready.
		view.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
		listener.waitFor(2008);
		waitFor("notifyVideoResolution " + url + " ");
		waitFor("reportDecodeFirstIFrameEvt " + url);
		// Visibility changes are posted to the main looper, so the loop idles it while polling for
		// up to 5 s.
		for (int i = 0; i < 500 && view.getHWVideoView().getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, view.getHWVideoView().getVisibility());

		// Status reaches the app on the main thread with the CPU usage, and so do events.
		TXRtmpApi.onNetStatus(url, false, new Bundle());
		TXRtmpApi.onPushEvent(url, false, 2003, PlayEvents.event("first frame"));
		listener.waitFor(2003);
		assertNotNull(listener.status.get(0).getString("CPU_USAGE"));

		// Pause stops the stream; resume plays it again.
		EngineRecord.clear();
		player.pause();
		player.resume();
		List<String> lines = Arrays.asList(EngineRecord.lines());
		// Pause and resume show up as a stopPlay followed by a new startPlay.
		assertTrue(lines.toString(), lines.indexOf("stopPlay " + url) < lines.indexOf("startPlay " + url + " 0"));
		player.stop();
	}

	@Test
	@Config(shadows = FailingDecoder.class)
	public void aDecoderThatFailsIsReleasedAndTheNextWaitsForAKeyFrame() throws Exception {
		String url = "rtmp://127.0.0.1/live/failing";
		HardwareDecodePlayer player = playIntoView(url);
		view.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
		// The counters are static, so earlier tests would otherwise add to them.
		FailingDecoder.releases.set(0);
		FailingDecoder.queued.set(0);
		// The next dequeueOutputBuffer throws once.
		FailingDecoder.fail = true;
		player.onVideoData(KEY_FRAME, 0, 0, 0, 0, 40);
		for (int i = 0; i < 500 && FailingDecoder.releases.get() == 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, FailingDecoder.releases.get());

		// A frame that is not a key frame is not given to the new decoder.
		EngineRecord.clear();
		int queued = FailingDecoder.queued.get();
		player.onVideoData(DELTA_FRAME, 1, 1, 1, 0, 80);
		// The engine is told the delta frame was consumed, yet nothing more was queued to the
		// decoder.
		waitFor("notifyVideoFrameConsumed " + url + " 1");
		assertEquals(queued, FailingDecoder.queued.get());
		player.stop();
	}

	@Test
	@Config(shadows = FailingDecoder.class)
	public void aDecoderThatCannotBeConfiguredIsReleased() throws Exception {
		// Replaces the AVC decoder with one whose configure throws, so the decoder fails before
		// any frame.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				throw new IllegalArgumentException("unsupported size");
			}
		}));
		FailingDecoder.releases.set(0);
		HardwareDecodePlayer player = playIntoView("rtmp://127.0.0.1/live/unsupported");
		view.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
		// FailingDecoder counts releases without passing them on, so the count shows the player's
		// call.
		for (int i = 0; i < 500 && FailingDecoder.releases.get() == 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, FailingDecoder.releases.get());
		player.stop();
	}

	@Test
	public void theSurfaceOfANewViewReleasesTheDecoderOfTheLastOne() throws Exception {
		HardwareDecodePlayer player = playIntoView("rtmp://127.0.0.1/live/moved");
		view.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
		// hwDecoder and its thread and surface are private, so they are read by reflection.
		Thread last = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "hwDecoder"), "decodeThread");
		Surface lastSurface = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "hwDecoder"), "surface");
		// The stream moves to another view, whose surface comes later.
		TXCloudVideoView next = new TXCloudVideoView(activity);
		player.setVideoView(next);
		player.setHWDec(true);
		next.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
		// Waits up to 5 s for the old decode thread to end.
		last.join(5000);
		assertFalse(last.isAlive());
		assertFalse(lastSurface.isValid());
		// The last view's surface goes later; the new view keeps its decoder.
		TextureView.SurfaceTextureListener left = view.getHWVideoView().getSurfaceTextureListener();
		// The old view may already have no listener, in which case there is nothing to destroy.
		if (left != null) {
			left.onSurfaceTextureDestroyed(new SurfaceTexture(false));
		}
		assertNotNull(ReflectionHelpers.getField(player, "hwDecoder"));
		player.stop();
	}

	@Test
	public void startingAnotherStreamEndsTheRecordingUnderWay() throws Exception {
		String url = "rtmp://127.0.0.1/live/record";
		HardwareDecodePlayer player = new HardwareDecodePlayer(activity, false);
		player.start(url);
		assertEquals(0, player.startRecord(1));
		waitFor("setVideoRecord " + url + " 1");
		player.start("rtmp://127.0.0.1/live/next");
		// Starting a new stream sends "setVideoRecord … 0" for the old URL.
		waitFor("setVideoRecord " + url + " 0");
		player.stop();
	}

	@Test
	@Config(shadows = { RecordedFiles.FirstFrame.class, MuxerTracks.class })
	public void playedStreamIsRecordedToMp4() throws Exception {
		String url = "rtmp://127.0.0.1/live/record";
		RecordedFiles.Results results = new RecordedFiles.Results();
		HardwareDecodePlayer player = new HardwareDecodePlayer(activity, false);
		player.setRecordListener(results);
		// Nothing is recorded yet, so there is nothing to stop.
		assertEquals(-1, player.stopRecord());
		player.start(url);
		// The video size is given before recording starts.
		TXRtmpApi.notifyVideoResolution(url, 640, 360);
		MuxerTracks.csd0.clear();
		assertEquals(0, player.startRecord(1));
		// A second start while recording is refused with -1.
		assertEquals(-1, player.startRecord(1));
		waitFor("setVideoRecord " + url + " 1");

		// The engine's stream: H.264 from a key frame with its parameter sets, and AAC after its
		// format.
		byte[] aac = { 0x21, 0x10, 0x33, 0x44, 0x55 };
		player.recordH264(KEY_FRAME, 0, 640, 360, 0, 40);
		// A null buffer with rate and channels gives the audio format before any frame.
		player.recordAac(null, 44100, 2, 0);
		// Waits until the file holds the IDR slice's payload.
		RecordedFiles.waitForFile(activity, new byte[] { 0x65, 9, 9, 9 });
		player.recordAac(aac, 44100, 2, 46);
		player.recordH264(DELTA_FRAME, 1, 640, 360, 0, 80);
		RecordedFiles.waitForFile(activity, aac);
		assertEquals(0, player.stopRecord());
		TXRecordCommon.TXRecordResult result = results.waitForOne();
		assertEquals(0, result.retCode);
		assertTrue(result.videoPath.endsWith(".mp4"));
		assertTrue(new File(result.coverPath).exists());
		byte[] written = Files.readAllBytes(new File(result.videoPath).toPath());
		assertTrue(indexOf(written, DELTA_FRAME) >= 0);
		assertTrue(indexOf(written, aac) >= 0);
		waitFor("setVideoRecord " + url + " 0");
		// The video track's csd-0 is the SPS alone, after a 4-byte start code as after a 3-byte one.
		assertArrayEquals(SPS, MuxerTracks.csd0.get(0));

		results.results.clear();
		MuxerTracks.csd0.clear();
		// A second recording, now with 3-byte start codes, to check csd-0 is cut the same way.
		assertEquals(0, player.startRecord(1));
		player.recordH264(SHORT_CODE_KEY_FRAME, 0, 640, 360, 0, 120);
		player.recordAac(null, 44100, 2, 0);
		// Polls up to 5 s for the muxer to receive the video track.
		for (int i = 0; i < 500 && MuxerTracks.csd0.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertArrayEquals(SPS, MuxerTracks.csd0.get(0));
		player.stop();
	}

	/** The app's calls: hardware decode into the view. */
	private HardwareDecodePlayer playIntoView(String url) {
		HardwareDecodePlayer player = new HardwareDecodePlayer(activity, true);
		player.setPlayListener(listener);
		player.setVideoView(view);
		player.setHWDec(true);
		assertEquals(0, player.start(url));
		return player;
	}

	/** A decoder whose output fails once when told to; it counts what it is given and releases. */
	@Implements(MediaCodec.class)
	public static class FailingDecoder extends ShadowMediaCodec {
		static volatile boolean fail;
		static final AtomicInteger releases = new AtomicInteger();
		static final AtomicInteger queued = new AtomicInteger();

		@Implementation
		protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
			queued.incrementAndGet();
			super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
		}

		@Implementation
		protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
			// The flag is cleared before throwing, so only one output call fails.
			if (fail) {
				fail = false;
				throw new IllegalStateException("decoder failed");
			}
			return super.native_dequeueOutputBuffer(info, timeoutUs);
		}

		@Implementation
		public void release() {
			// Only counts, and does not call the parent's release.
			releases.incrementAndGet();
		}
	}

	/** Robolectric's muxer, keeping the csd-0 of each video track it is given. */
	@Implements(MediaMuxer.class)
	public static class MuxerTracks extends ShadowMediaMuxer {
		static final List<byte[]> csd0 = new ArrayList<byte[]>();

		@Implementation
		protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
			List<String> names = Arrays.asList(keys);
			if (values[names.indexOf("mime")].equals("video/avc")) {
				ByteBuffer buffer = (ByteBuffer) values[names.indexOf("csd-0")];
				byte[] bytes = new byte[buffer.remaining()];
				// Reads through a duplicate so the buffer's position is unchanged when the real
				// muxer adds the track.
				buffer.duplicate().get(bytes);
				csd0.add(bytes);
			}
			return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
		}
	}
}
