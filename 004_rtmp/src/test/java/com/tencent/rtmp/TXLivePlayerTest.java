/*
 * Checks TXLivePlayer under Robolectric against the engine stub. It looks at the recorded engine
 * calls, the view's visibility, video decoded through a shadow MediaCodec, PCM written to a shadow
 * AudioTrack, the thread that listener callbacks run on, and per-frame broadcasts. Engine
 * callbacks are simulated by calling TXRtmpApi's static on* methods directly, once from a separate
 * thread. Idling the main looper then delivers whatever the player posted. The static helpers
 * engineCalls, assertInOrder and waitFor at the end are shared with FlvPlayTest.
 */
package com.tencent.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.tencent.rtmp.ui.TXCloudVideoView;

import enginestub.EngineRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class TXLivePlayerTest {
	private static final String URL = "rtmp://127.0.0.1/live/a";
	private static final String NEXT = "rtmp://127.0.0.1/live/next";
	private static final String HLS = "http://127.0.0.1/vod/a.m3u8";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Records each callback with a " main" or " elsewhere" suffix, so tests can tell which thread
	 * delivered it.
	 */
	private final ITXLivePlayListener listener = new ITXLivePlayListener() {
		@Override
		public void onPlayEvent(int event, Bundle param) {
			heard.add("event " + event + onMain());
		}

		@Override
		public void onNetStatus(Bundle status) {
			// NET_SPEED is read as an int and CPU_USAGE as a string; one test matches the latter
			// as two percentages.
			heard.add("status " + status.getInt("NET_SPEED") + " " + status.getString("CPU_USAGE") + onMain());
		}
	};
	private TXCloudVideoView view;
	private TXLivePlayer player;

	@Before
	public void setUp() {
		view = new TXCloudVideoView(context);
		player = new TXLivePlayer(context);
		player.setPlayerView(view);
		// Cleared after the view is attached, so setup calls stay out of the assertions.
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		player.stopPlay(true);
		view.onDestroy();
	}

	@Test
	public void playsALiveRtmpStreamAndRefusesBadArguments() {
		assertEquals(0, player.startPlay(URL, TXLivePlayer.PLAY_TYPE_LIVE_RTMP));
		// A config given for the next stream reaches the stream that startPlay starts.
		TXLivePlayConfig config = new TXLivePlayConfig();
		config.mConnectRetryCount = 7;
		player.setConfig(config);
		assertEquals(0, player.startPlay(NEXT, TXLivePlayer.PLAY_TYPE_LIVE_RTMP));
		assertEquals(7, TXRtmpApi.getConnectRetryCount());
		assertTrue(player.isPlaying());
		assertEquals(NEXT, TXRtmpApi.getCurrentPlayUrl());
		player.stopPlay(true);

		assertFalse(player.isPlaying());
		// Stopping hides the video view.
		assertEquals(View.GONE, view.getVisibility());
		// Starting NEXT while URL plays stops URL first, and the record shows that order.
		assertInOrder(engineCalls(), "setDeviceInfo null", "startPlay " + URL + " 0", "stopPlay " + URL,
				"startPlay " + NEXT + " 0", "stopPlay " + NEXT);

		EngineRecord.clear();
		// An empty URL returns -1 and an unknown play type (9) returns -3. Neither reaches the
		// engine, which the check below confirms.
		assertEquals(-1, player.startPlay("", TXLivePlayer.PLAY_TYPE_LIVE_RTMP));
		assertEquals(-3, player.startPlay(URL, 9));
		assertFalse(engineCalls().toString(), engineCalls().toString().contains("startPlay"));
		assertFalse(player.isPlaying());
	}

	@Test
	public void playsHlsAndMp4OnDemandIntoTheTextureViewWithPauseResumeAndSeek() throws Exception {
		final AtomicInteger decoded = new AtomicInteger();
		// Registers a fake "video/avc" decoder whose process step only counts inputs, so the test
		// can see a frame get decoded.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				decoded.incrementAndGet();
			}
		}));
		player.enableHardwareDecode(true);
		TextureView textureView = view.getTextureView();
		// Kept so the test can confirm later that stopPlay puts the view's own listener back.
		TextureView.SurfaceTextureListener ownListener = textureView.getSurfaceTextureListener();
		assertEquals(0, player.startPlay(HLS, TXLivePlayer.PLAY_TYPE_VOD_HLS));
		// The window makes the view's texture available, telling the listener it has then, once.
		SurfaceTexture texture = new SurfaceTexture(1);
		textureView.setSurfaceTexture(texture);
		textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
		assertTrue(player.isPlaying());
		player.pause();
		assertFalse(player.isPlaying());
		player.resume();
		player.seek(10);
		// The native_* lines come from the on-demand path. "mediacodec 1" follows from enabling
		// hardware decode. seek(10) takes seconds and reaches the engine as 10000 ms.
		assertInOrder(engineCalls(), "native_setup", "native_setOption 4 mediacodec 1", "native_setDataSource " + HLS,
				"native_prepareAsync", "native_start", "startPlay " + HLS + " 3", "native_setVideoSurface surface",
				"native_pause", "native_start", "native_seekTo 10000");

		// Cleared before stopPlay, so the surface-null, stop and release lines below come from
		// stopping the HLS play.
		EngineRecord.clear();
		player.stopPlay(true);
		// The view has its texture back for a hardware-decoded live stream.
		assertSame(ownListener, textureView.getSurfaceTextureListener());
		assertEquals(0, player.startPlay("http://127.0.0.1/vod/a.mp4", TXLivePlayer.PLAY_TYPE_VOD_MP4));
		assertInOrder(engineCalls(), "native_setVideoSurface null", "native_stop", "native_release",
				"native_setDataSource http://127.0.0.1/vod/a.mp4", "startPlay http://127.0.0.1/vod/a.mp4 4");

		// A hardware-decoded live stream then decodes into that texture.
		player.startPlay(URL, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
		// A tiny frame that starts with an H.264 start code, fed as the engine would feed live
		// video.
		TXRtmpApi.onVideoData(new byte[] { 0, 0, 0, 1, 0x65, 9 }, 0, 640, 360, 0, 0L);
		idle();
		// Decoding happens off the test thread, so it polls up to about 5 s. It then expects
		// exactly one processed input.
		for (int i = 0; i < 500 && decoded.get() == 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, decoded.get());
	}

	@Test
	public void pauseResumeAndSeekAreRefusedForLiveRtmp() {
		player.startPlay(URL, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
		// Cleared after starting, so any engine call from pause, resume or seek would show up. For
		// live RTMP there must be none, and play continues.
		EngineRecord.clear();
		player.pause();
		player.resume();
		player.seek(10);
		assertEquals(new ArrayList<String>(), engineCalls());
		assertTrue(player.isPlaying());
	}

	@Test
	public void hardwareDecodeShowsTheTextureViewAndCanBeTurnedOff() {
		assertTrue(player.enableHardwareDecode(true));
		player.startPlay(URL, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
		assertEquals(View.VISIBLE, view.getTextureView().getVisibility());

		assertTrue(player.enableHardwareDecode(false));
		// Turning hardware decode off during play hides the texture view without removing its
		// space, and sends the engine a 0 flag for this URL.
		assertEquals(View.INVISIBLE, view.getTextureView().getVisibility());
		assertInOrder(engineCalls(), "enableHardwareDecode " + URL + " 0");
	}

	@Test
	public void pcmPlaysThroughAnAudioTrackAndMuteSilencesIt() {
		final List<byte[]> written = new ArrayList<byte[]>();
		final List<AudioFormat> formats = new ArrayList<AudioFormat>();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				// Cloned so that each entry keeps the bytes exactly as they were passed at that
				// write.
				written.add(data.clone());
				formats.add(format);
			}
		});
		byte[] pcm = { 1, 2, 3, 4, 5, 6, 7, 8 };
		player.setMute(true);
		player.startPlay(URL, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
		TXRtmpApi.onPcmData(pcm, 48000, 2, 0);
		player.setMute(false);
		TXRtmpApi.onPcmData(pcm, 48000, 2, 20);
		player.setMute(true);
		TXRtmpApi.onPcmData(pcm, 48000, 2, 40);

		// Muting still writes one buffer per PCM frame, but as zeros of the same length (8 here).
		// Only the unmuted frame carries the real bytes.
		assertEquals(3, written.size());
		assertArrayEquals(new byte[8], written.get(0));
		assertArrayEquals(pcm, written.get(1));
		assertArrayEquals(new byte[8], written.get(2));
		assertEquals(48000, formats.get(0).getSampleRate());
		assertEquals(2, formats.get(0).getChannelCount());
	}

	@Test
	public void eventsAndStatusReachTheListenerOnTheMainThreadAndShowTheView() throws Exception {
		player.setPlayListener(listener);
		player.startPlay(URL, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
		assertEquals(View.GONE, view.getVisibility());
		// Callbacks come from a non-main thread. Nothing may reach the listener until the main
		// looper is idled, which shows the player posts them there.
		Thread engine = new Thread(new Runnable() {
			@Override
			public void run() {
				TXRtmpApi.onPushEvent(URL, false, 2003, described("first frame"));
				Bundle status = new Bundle();
				status.putInt("NET_SPEED", 800);
				TXRtmpApi.onNetStatus(URL, false, status);
				TXRtmpApi.onPushEvent(URL, false, -2301, described("gone"));
			}
		});
		engine.start();
		engine.join();
		assertTrue(heard.isEmpty());
		idle();

		assertEquals(3, heard.size());
		assertEquals("event 2003 main", heard.get(0));
		// NET_SPEED passes through as 800, and the player fills in CPU_USAGE in the form "a%/b%".
		assertTrue(heard.get(1), heard.get(1).matches("status 800 \\d+%/\\d+% main"));
		assertEquals("event -2301 main", heard.get(2));
		// The view is shown once the 2003 event arrives, and the -2301 event leaves the player not
		// playing.
		assertEquals(View.VISIBLE, view.getVisibility());
		assertFalse(player.isPlaying());
	}

	@Test
	public void anEscapedUrlPlaysAsGivenAndItsFirstFrameShowsTheViewWithNoListener() {
		String escaped = "rtmp://127.0.0.1/live/a%20b?txSecret=x%2Fy";
		player.startPlay(escaped, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
		// The percent-escaped URL reaches the engine unchanged.
		assertTrue(engineCalls().toString(), engineCalls().contains("startPlay " + escaped + " 0"));
		assertEquals(View.GONE, view.getVisibility());
		TXRtmpApi.onPushEvent(escaped, false, 2003, described("first frame"));
		idle();
		// The 2003 event shows the view even though no listener was set.
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void eachVideoFrameIsBroadcastWithItsExtras() {
		final List<Intent> frames = new ArrayList<Intent>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				frames.add(intent);
			}
		}, new IntentFilter(TXLivePlayer.ON_RECEIVE_VIDEO_FRAME), Context.RECEIVER_NOT_EXPORTED);
		player.startPlay(URL, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
		byte[] frame = { 0, 0, 0, 1, 0x65, 9 };
		// The arguments after the buffer land in the extras checked below: 0 in frameType, 1280 in
		// gopIndex, 720 in frameIndex, 90 in frameAngle and 1234 in timeStamp.
		TXRtmpApi.onVideoData(frame, 0, 1280, 720, 90, 1234L);
		idle();

		assertEquals(1, frames.size());
		Intent intent = frames.get(0);
		assertArrayEquals(frame, intent.getByteArrayExtra("buffer"));
		assertEquals(0, intent.getIntExtra("frameType", -1));
		assertEquals(1280, intent.getIntExtra("gopIndex", -1));
		assertEquals(720, intent.getIntExtra("frameIndex", -1));
		assertEquals(90, intent.getIntExtra("frameAngle", -1));
		assertEquals(1234L, intent.getLongExtra("timeStamp", -1));
	}

	private static String onMain() {
		// The leading space lets callers append the result straight to the recorded text.
		return Looper.myLooper() == Looper.getMainLooper() ? " main" : " elsewhere";
	}

	private static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine's call record, less the log lines. */
	static List<String> engineCalls() {
		// Built fresh on each call from the current record, dropping writeLogMessage and
		// setLogLevel lines so that logging never shifts an assertion.
		List<String> calls = new ArrayList<String>();
		for (String line : EngineRecord.lines()) {
			if (!line.startsWith("writeLogMessage") && !line.startsWith("setLogLevel")) {
				calls.add(line);
			}
		}
		return calls;
	}

	/** Each expected line is the start of a recorded line, in this order. */
	static void assertInOrder(List<String> calls, String... expected) {
		// Scans forward only and matches by prefix. Each expected line uses up the recorded line
		// it matched, and gaps are allowed. With calls [a1, x, b], expecting "a", "b" passes and
		// expecting "b", "a" fails.
		int at = 0;
		for (String line : expected) {
			while (at < calls.size() && !calls.get(at).startsWith(line)) {
				at++;
			}
			assertTrue("no " + line + " in order in " + calls, at < calls.size());
			at++;
		}
	}

	static void waitFor(String line) throws InterruptedException {
		// Needs an exact match with a filtered line and polls for about 3 s before failing with
		// the whole record.
		for (int i = 0; i < 300 && !engineCalls().contains(line); i++) {
			Thread.sleep(10);
		}
		assertTrue(engineCalls().toString(), engineCalls().contains(line));
	}
}
