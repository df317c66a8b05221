/*
 * Robolectric tests of RtmpMediaPlayer with a TXCloudVideoView laid out at 720x1280 in a started
 * activity. Engine events and status are fed through TXRtmpApi's static calls and checked after
 * the main looper is idled; engine calls are read from EngineRecord. The hardware-decode tests
 * register a ShadowMediaCodec decoder, hand frames in through a non-public TXRtmpApi method by
 * reflection, and read private fields of the player and its decoder to check threads, surfaces and
 * decoders. count and lines are shared with FlvPlayerTest.
 */
package com.tencent.rtmp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;

import enginestub.EngineRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RtmpMediaPlayerTest {
	static final String URL = "rtmp://127.0.0.1/live/play";
	final List<String> heard = new ArrayList<String>();
	final ITXLivePlayListener listener = new ITXLivePlayListener() {
		@Override
		public void onPlayEvent(int event, Bundle param) {
			heard.add("event " + event);
		}

		@Override
		public void onNetStatus(Bundle status) {
			// The status bundles fed in carry no CPU_USAGE, so the matched digits%/digits% value
			// must be added by the player.
			heard.add("status " + status.getString("CPU_USAGE"));
		}
	};
	TXCloudVideoView view;

	@Before
	public void setUp() {
		EngineRecord.clear();
		// An activity-backed context holds the view; measuring and laying out fixes its size at
		// 720x1280.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new TXCloudVideoView(activity);
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
	}

	@Test
	public void listenerSetBeforeStartHearsTheStreamUntilStop() {
		RtmpMediaPlayer player = new RtmpMediaPlayer(view.getContext(), false);
		player.setVideoView(view);
		player.setPlayListener(listener);
		player.start(URL);
		// Starting sends startPlay with the URL and 0.
		assertTrue(lines().contains("startPlay " + URL + " 0"));
		assertTrue(player.isPlaying());

		TXRtmpApi.onPushEvent(URL, false, 2003, described("first frame"));
		TXRtmpApi.onNetStatus(URL, false, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, heard.size());
		assertEquals("event 2003", heard.get(0));
		assertTrue(heard.get(1), heard.get(1).matches("status \\d+%/\\d+%"));
		// The video view is visible after the first-frame event is handled.
		assertEquals(View.VISIBLE, view.getVisibility());

		// Pause and resume stop and restart the same stream, which the listener still hears.
		player.pause();
		player.resume();
		// The pause and resume pair sends one stopPlay and one more startPlay for the same URL.
		assertEquals(2, count("startPlay " + URL + " 0"));
		assertEquals(1, count("stopPlay " + URL));
		TXRtmpApi.onPushEvent(URL, false, -2301, described("gave up"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("event -2301", heard.get(2));
		// After the -2301 event the player reports it is no longer playing.
		assertFalse(player.isPlaying());

		player.stop();
		TXRtmpApi.onPushEvent(URL, false, 2003, described("first frame"));
		shadowOf(Looper.getMainLooper()).idle();
		// Size stays 3: after stop the event no longer reaches the listener.
		assertEquals(3, heard.size());
	}

	@Test
	public void hardwareDecodeShowsTheEnginesFramesOnTheTextureView() throws Exception {
		// The decoder's output format has no crop keys, as on many devices.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}
		}));
		RtmpMediaPlayer player = new RtmpMediaPlayer(view.getContext(), true);
		player.setVideoView(view);
		player.start(URL);
		// Hardware decode turned on after start reaches the engine as enableHardwareDecode with
		// the URL and 1.
		player.setHWDec(true);
		assertTrue(lines().contains("enableHardwareDecode " + URL + " 1"));
		// The window gives the TextureView its surface.
		view.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);

		// The engine hands over the stream's frames: a P frame that is dropped, then a key frame.
		for (int type : new int[] {1, 0, 1}) {
			// onVideoData is reached by reflection; each call passes the same six bytes, with only
			// the type changing.
			ReflectionHelpers.callStaticMethod(TXRtmpApi.class, "onVideoData", ClassParameter.from(String.class, URL),
					ClassParameter.from(byte[].class, new byte[] {0, 0, 0, 1, 0x65, 1}), ClassParameter.from(int.class, type),
					ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
					ClassParameter.from(long.class, 0L));
		}
		// Waits up to 5 s for the decoder to report the stream's start to the engine.
		for (int i = 0; i < 500 && !lines().contains("reportVideoStreamBeginEvt " + URL); i++) {
			Thread.sleep(10);
		}
		assertTrue(lines().toString(), lines().contains("reportVideoStreamBeginEvt " + URL));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.getHWVideoView().getVisibility());
		// The decoder thread is read from private fields before stop so the join below can check
		// that it ends.
		HandlerThread thread = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "hwDecoder"), "decoderThread");
		player.stop();
		// The decoder's thread ends with it.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void theSurfaceOfANewViewReleasesTheDecoderOfTheLastOne() throws Exception {
		// This codec writes nothing; only creating and releasing decoders matters here.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
			}
		}));
		RtmpMediaPlayer player = new RtmpMediaPlayer(view.getContext(), true);
		player.setVideoView(view);
		player.start(URL);
		player.setHWDec(true);
		view.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);
		Object last = ReflectionHelpers.getField(player, "hwDecoder");
		Surface lastSurface = ReflectionHelpers.getField(last, "surface");
		// Waits up to 5 s for the first decoder to be created.
		for (int i = 0; i < 500 && ReflectionHelpers.getField(last, "decoder") == null; i++) {
			Thread.sleep(10);
		}
		// The stream moves to another view, whose surface comes later.
		TXCloudVideoView next = new TXCloudVideoView(view.getContext());
		player.setVideoView(next);
		// Hardware decode is set again for the new view before its surface arrives.
		player.setHWDec(true);
		next.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);
		// The old decoder's surface field turning null marks its release; its codec must then be
		// gone and its Surface no longer valid.
		for (int i = 0; i < 500 && ReflectionHelpers.getField(last, "surface") != null; i++) {
			Thread.sleep(10);
		}
		assertNull(ReflectionHelpers.getField(last, "decoder"));
		assertFalse(lastSurface.isValid());
		// The last view's surface goes later; the new view keeps its decoder.
		TextureView.SurfaceTextureListener left = view.getHWVideoView().getSurfaceTextureListener();
		// The old view's listener may already be null; destroying its surface must not drop the
		// player's current decoder.
		if (left != null) {
			left.onSurfaceTextureDestroyed(new SurfaceTexture(false));
		}
		assertNotNull(ReflectionHelpers.getField(player, "hwDecoder"));
		player.stop();
	}

	static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}

	/**
	 * Counts exact matches only.
	 */
	static int count(String line) {
		int n = 0;
		for (String l : lines()) {
			if (l.equals(line)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Drops only writeLogMessage lines, unlike LivePublisherTest's filter, which also drops "log "
	 * lines.
	 */
	static List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			if (!line.startsWith("writeLogMessage")) {
				lines.add(line);
			}
		}
		return lines;
	}
}
