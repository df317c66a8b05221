/*
 * Drives TXLivePlayer's FLV playback against a local HTTP server that serves a body of SIZE zero
 * bytes, then checks what the engine stub recorded in EngineRecord and which play events reached
 * the listener. Each test starts play and then calls TXRtmpApi.onRecvConnectNotify to stand in for
 * the engine asking for the stream. The download runs on another thread, so the tests poll the
 * record and idle the main looper to deliver posted events. The server logs each request's Range
 * header in `ranges`, so a test can see which byte offsets the player asked for.
 */
package com.tencent.rtmp;

import static com.tencent.rtmp.TXLivePlayerTest.assertInOrder;
import static com.tencent.rtmp.TXLivePlayerTest.engineCalls;
import static com.tencent.rtmp.TXLivePlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import enginestub.EngineRecord;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FlvPlayTest {
	/**
	 * Body length in bytes. waitForBytes sums the parseStreamData counts until they reach it.
	 */
	private static final int SIZE = 4000;

	/** The Range header of each request the server got, "none" without one. */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled by the listener; tests read it only after idling the main looper.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final ITXLivePlayListener listener = new ITXLivePlayListener() {
		@Override
		public void onPlayEvent(int event, Bundle param) {
			heard.add("event " + event);
		}

		@Override
		public void onNetStatus(Bundle status) {
		}
	};
	private HttpServer server;
	private String url;
	private TXLivePlayer player;

	@Before
	public void setUp() throws IOException {
		// An FLV file of SIZE bytes that honours an open-ended byte range and refuses one past its end.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/live/a.flv", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String range = exchange.getRequestHeaders().getFirst("Range");
				ranges.add(range == null ? "none" : range);
				// Only the open-ended form "bytes=N-" is parsed: the prefix and the trailing '-'
				// are cut off, so "bytes=1500-" gives 1500. A closed range such as "bytes=0-499"
				// would leave "0-49" and make parseInt throw.
				int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
				if (from >= SIZE) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + SIZE);
					exchange.sendResponseHeaders(416, -1);
					exchange.close();
					return;
				}
				// 200 when there is no Range header, 206 when there is one; the length is what
				// remains, so from 1000 sends 3000 zero bytes.
				exchange.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
				OutputStream body = exchange.getResponseBody();
				body.write(new byte[SIZE - from]);
				body.close();
			}
		});
		server.start();
		// Port 0 made the OS pick a free port, so the URL reads the real port back from the
		// running server.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/a.flv";
		player = new TXLivePlayer(RuntimeEnvironment.getApplication());
		player.setPlayListener(listener);
		// Cleared after the player is built so each test sees only the engine calls it causes.
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		player.stopPlay(true);
		server.stop(0);
	}

	@Test
	public void liveFlvIsDownloadedOnItsOwnThreadIntoTheEngine() throws Exception {
		assertEquals(0, player.startPlay(url, TXLivePlayer.PLAY_TYPE_LIVE_FLV));
		// The engine asks for the stream.
		TXRtmpApi.onRecvConnectNotify(url);
		// Waits until the whole body has been handed to the engine. The idle then delivers the
		// event posted to the main thread.
		waitForBytes(SIZE);
		shadowOf(Looper.getMainLooper()).idle();

		// Live FLV fetches with a plain GET and no Range header.
		assertEquals(Arrays.asList("none"), ranges);
		assertEquals(Arrays.asList("event 2001"), heard);
		// assertInOrder matches prefixes, so the last entry only requires a parseStreamData line
		// whose count begins with 1388.
		assertInOrder(engineCalls(), "startPlay " + url + " 1", "seek " + url + " 0", "setLoadFinished " + url + " 0",
				"notifyConnectedServerIP " + url + " 127.0.0.1", "parseStreamData " + url + " 1388");
		assertTrue(player.isPlaying());
		player.stopPlay(true);
		assertFalse(player.isPlaying());
		assertInOrder(engineCalls(), "stopPlay " + url);
	}

	@Test
	public void onDemandFlvPausesResumesAndSeeks() throws Exception {
		player.startPlay(url, TXLivePlayer.PLAY_TYPE_VOD_FLV);
		TXRtmpApi.onRecvConnectNotify(url);
		// On demand, the request carries "bytes=0-", and the test waits for the record's
		// load-finished flag of 1.
		waitFor("setLoadFinished " + url + " 1");
		assertEquals(Arrays.asList("bytes=0-"), ranges);

		player.pause();
		assertFalse(player.isPlaying());
		player.resume();
		assertTrue(player.isPlaying());
		player.seek(5);
		// The seek is expected to make a second request.
		waitForRequests(2);
		// All of it was loaded, so the resume asked for nothing; the seek asked again.
		assertFalse(ranges.toString(), ranges.contains("bytes=" + SIZE + "-"));
		assertInOrder(engineCalls(), "pause " + url, "resume " + url, "seek " + url + " 5");
	}

	@Test
	public void anFlvUrlThatDoesNotAnswerGivesUpAfterItsRetries() throws Exception {
		// Binding to port 0 and closing right away leaves a local URL where nothing listens, so
		// each connect is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/live/a.flv";
		socket.close();
		TXLivePlayConfig config = new TXLivePlayConfig();
		config.mConnectRetryCount = 1;
		player.setConfig(config);
		player.startPlay(dead, TXLivePlayer.PLAY_TYPE_LIVE_FLV);
		TXRtmpApi.onRecvConnectNotify(dead);

		// Each failed connect is retried after the retry interval, on the worker's clock.
		for (int i = 0; i < 200 && !heard.contains("event -2301"); i++) {
			Thread.sleep(20);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// With one retry allowed, exactly one 2103 comes before the final -2301.
		assertEquals(Arrays.asList("event 2103", "event -2301"), heard);
		assertFalse(player.isPlaying());
	}

	/**
	 * Polls about 3 s, then asserts the exact count, so an extra request also fails; the message
	 * shows the logged ranges.
	 */
	private void waitForRequests(int count) throws InterruptedException {
		for (int i = 0; i < 300 && ranges.size() < count; i++) {
			Thread.sleep(10);
		}
		assertEquals(ranges.toString(), count, ranges.size());
	}

	/**
	 * Recomputes the total from the whole record on each pass instead of adding to it, so no chunk
	 * is counted twice. For example, lines ending 1388 and 2612 add up to 4000. The final equality
	 * also fails on overshoot.
	 */
	private void waitForBytes(int count) throws InterruptedException {
		int bytes = 0;
		for (int i = 0; i < 300 && bytes < count; i++) {
			Thread.sleep(10);
			bytes = 0;
			for (String line : engineCalls()) {
				if (line.startsWith("parseStreamData " + url + " ")) {
					bytes += Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
				}
			}
		}
		assertEquals(count, bytes);
	}
}
