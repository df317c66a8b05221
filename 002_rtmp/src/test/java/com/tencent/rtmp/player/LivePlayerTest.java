/*
 * Tests RtmpHwPlayer against Robolectric's shadowed MediaCodec and the stubbed engine, whose calls
 * are read from EngineRecord. One test feeds frames through a pass-through hardware decoder into a
 * TextureView. It checks that status and events reach the app, and that a 2106 event restarts play
 * without hardware decode and without the app hearing it. Two other tests record the played stream
 * to MP4 and check that starting another URL ends a running recording. The engine side is played
 * by calling TXRtmpApi and the player's onVideoData and record methods directly.
 */
package com.tencent.rtmp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;

import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.RecordedFiles;
import com.tencent.rtmp.video.TextureRenderer;

import enginestub.EngineRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
	/**
	 * Fed as the first frame. The recording test looks for its last four bytes in the written
	 * file.
	 */
	static final byte[] KEY_FRAME = { 0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 9, 9, 9 };
	final PlayEvents listener = new PlayEvents();
	private Activity activity;

	@Before
	public void setUp() {
		EngineRecord.clear();
		// A fully set-up Activity serves as the context for the view and the players.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void rtmpStreamIsDecodedInHardwareIntoTheView() throws Exception {
		String url = "rtmp://127.0.0.1/live/hw";
		// The decoder's output format has no crop keys, as on many devices.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}
		}));
		TextureView view = new TextureView(activity);
		TextureRenderer render = new TextureRenderer(view);
		RtmpHwPlayer player = new RtmpHwPlayer(activity, true);
		player.setVideoRender(render);
		player.setPlayListener(listener);
		// start returns 0 at once, and the startPlay line may come later, so the test polls for
		// it.
		assertEquals(0, player.start(url));
		RecordedFiles.waitFor("startPlay " + url + " 0");
		// The render thread gives the decoder its texture (GL does not run here).
		player.onSurfaceTextureReady(new SurfaceTexture(false), 640, 360);
		// The player is expected to report 2008 once it has the texture.
		listener.waitFor(2008);

		// The engine hands over frames from a key frame on; the decoder reports its size, then
		// its first picture.
		player.onVideoData(KEY_FRAME, 0, 0, 0, 0, 40);
		RecordedFiles.waitFor("notifyVideoResolution " + url + " 640 360");
		player.onVideoData(new byte[] { 0, 0, 0, 1, 0x41, 1 }, 1, 0, 0, 0, 80);
		RecordedFiles.waitFor("reportDecodeFirstIFrameEvt " + url);

		// Status gains the CPU usage; the play events go on to the app.
		TXRtmpApi.onNetStatus(url, false, new Bundle());
		// PlayEvents.event builds a Bundle holding only EVT_DESCRIPTION.
		TXRtmpApi.onPushEvent(url, false, 2003, PlayEvents.event("first frame"));
		listener.waitFor(2003);
		assertNotNull(listener.status.get(0).getString("CPU_USAGE"));

		// A failed hardware decode restarts the stream without it, unseen by the app.
		EngineRecord.clear();
		TXRtmpApi.onPushEvent(url, false, 2106, PlayEvents.event("hw decode failed"));
		// Runs what the 2106 handling posted to the main looper before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = java.util.Arrays.asList(EngineRecord.lines());
		// The order must be stop, then hardware decode switched off, then start again.
		assertTrue(lines.toString(), lines.indexOf("stopPlay " + url) < lines.indexOf("enableHardwareDecode " + url + " 0"));
		assertTrue(lines.indexOf("enableHardwareDecode " + url + " 0") < lines.indexOf("startPlay " + url + " 0"));
		assertFalse(listener.events.contains(2106));
		player.stop();
	}

	@Test
	@Config(shadows = RecordedFiles.FirstFrame.class)
	public void playedStreamIsRecordedToMp4() throws Exception {
		String url = "rtmp://127.0.0.1/live/record";
		// Collects what onRecordComplete is given.
		RecordedFiles.Results results = new RecordedFiles.Results();
		RtmpHwPlayer player = new RtmpHwPlayer(activity, false);
		player.setRecordListener(results);
		// With no recording under way, stopRecord returns -1.
		assertEquals(-1, player.stopRecord());
		player.start(url);
		// The size is reported for this URL before the recording starts.
		TXRtmpApi.notifyVideoResolution(url, 640, 360);
		assertEquals(0, player.startRecord(1));
		// startRecord returns at once and the engine hears setVideoRecord 1 later, so the test
		// polls for it.
		RecordedFiles.waitFor("setVideoRecord " + url + " 1");

		// The engine's stream: H.264 with its header, and AAC after its format.
		byte[] aac = { 0x21, 0x10, 0x33, 0x44, 0x55 };
		player.recordH264(KEY_FRAME, 0, KEY_FRAME.length, 0, 0, 40);
		// Null data carrying only 44100 Hz and 2 channels. The file is expected to start once this
		// and the H.264 header are in.
		player.recordAac(null, 44100, 2, 0);
		// The file begins once both tracks are known.
		RecordedFiles.waitForFile(activity, new byte[] { 0x65, 9, 9, 9 });
		player.recordAac(aac, 44100, 2, 46);
		player.recordH264(new byte[] { 0, 0, 0, 1, 0x41, 5 }, 1, 6, 0, 0, 80);
		RecordedFiles.waitForFile(activity, aac);
		// Returns 0 now that a recording is under way.
		assertEquals(0, player.stopRecord());
		// The recorder ends a second later.
		TXRecordCommon.TXRecordResult result = results.waitForOne();
		assertEquals(0, result.retCode);
		byte[] written = Files.readAllBytes(new File(result.videoPath).toPath());
		assertTrue(RecordedFiles.indexOf(written, new byte[] { 0x65, 9, 9, 9 }) >= 0);
		assertTrue(RecordedFiles.indexOf(written, aac) >= 0);
		// Stopping the recording also switches recording off in the engine for the URL.
		RecordedFiles.waitFor("setVideoRecord " + url + " 0");
	}

	@Test
	public void startingAnotherStreamEndsTheRecordingUnderWay() throws Exception {
		String url = "rtmp://127.0.0.1/live/record";
		RtmpHwPlayer player = new RtmpHwPlayer(activity, false);
		player.start(url);
		assertEquals(0, player.startRecord(1));
		RecordedFiles.waitFor("setVideoRecord " + url + " 1");
		// Starts a second URL while the first is recording. The engine must then hear recording
		// switched off for the first URL.
		player.start("rtmp://127.0.0.1/live/next");
		// The recorder ends a second later.
		for (int i = 0; i < 300 && !java.util.Arrays.asList(EngineRecord.lines()).contains("setVideoRecord " + url + " 0"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		RecordedFiles.waitFor("setVideoRecord " + url + " 0");
		player.stop();
	}

}
