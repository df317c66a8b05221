/*
 * Robolectric tests of FlvPlayer against a local HTTP server that serves LENGTH zero bytes and
 * honours open-ended Range requests. The player fetches once TXRtmpApi.onRecvConnectNotify names
 * its URL; what it parses is read back from parseStreamData lines in EngineRecord, what it asked
 * for from the asked list, and its events from the listener. Retry delays are pushed through by
 * advancing the Robolectric clock. lines and count come from RtmpMediaPlayerTest.
 */
package com.tencent.rtmp.player;

import static com.tencent.rtmp.player.RtmpMediaPlayerTest.count;
import static com.tencent.rtmp.player.RtmpMediaPlayerTest.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXRtmpApi;

import enginestub.EngineRecord;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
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
public class FlvPlayerTest {
	private static final int LENGTH = 3000;
	/** What the server was asked for: the Range header of each request, "-" without one. */
	private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
	private final List<Integer> events = new ArrayList<Integer>();
	private HttpServer server;
	private String url;
	private FlvPlayer player;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String range = exchange.getRequestHeaders().getFirst("Range");
				asked.add(range == null ? "-" : range);
				// Every non-digit is stripped, so "bytes=1500-" gives 1500.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				// As a server does, a range past the end is refused.
				if (from >= LENGTH) {
					exchange.sendResponseHeaders(416, -1);
					exchange.close();
					return;
				}
				// 200 without a Range, 206 with one; from 1000 the body is 2000 bytes.
				exchange.sendResponseHeaders(range == null ? 200 : 206, LENGTH - from);
				exchange.getResponseBody().write(new byte[LENGTH - from]);
				exchange.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/b.flv";
		player = new FlvPlayer(RuntimeEnvironment.getApplication(), false);
		// Set before start, as an app does.
		player.setPlayListener(new ITXLivePlayListener() {
			@Override
			public void onPlayEvent(int event, Bundle param) {
				events.add(event);
			}

			@Override
			public void onNetStatus(Bundle status) {
			}
		});
		// Cleared last so calls made while setting up are not counted.
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		player.stop();
		server.stop(0);
	}

	@Test
	public void liveStreamIsFetchedWhenTheEngineAsksAndNotAfterStop() throws Exception {
		// The .mp4 form of the URL is refused with -1.
		assertEquals(-1, player.start(url.replace(".flv", ".mp4")));
		player.setPlayType(1);
		assertEquals(0, player.start(url));
		assertTrue(player.isPlaying());
		// Play type 1 fetches on the connect notice with one request without a Range and parses
		// all 3000 bytes.
		TXRtmpApi.onRecvConnectNotify(url);
		waitForParsed(LENGTH);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[-]", asked.toString());
		assertEquals("[2001]", events.toString());
		assertTrue(lines().contains("notifyConnectedServerIP " + url + " 127.0.0.1"));

		// After stop the engine's connect notice no longer reaches the player.
		player.stop();
		assertFalse(player.isPlaying());
		assertEquals(1, count("stopPlay " + url));
		// Counting before and after a second notice shows stop unhooked the player from the
		// connect notice.
		int seeks = count("setLoadFinished " + url + " 0");
		TXRtmpApi.onRecvConnectNotify(url);
		assertEquals(seeks, count("setLoadFinished " + url + " 0"));
	}

	@Test
	public void onDemandStreamSeeksByByteRange() throws Exception {
		// Play type 2 asks with "bytes=0-" and reports setLoadFinished 1 once the whole body is
		// in.
		player.setPlayType(2);
		player.start(url);
		TXRtmpApi.onRecvConnectNotify(url);
		waitFor("setLoadFinished " + url + " 1");
		assertEquals("[bytes=0-]", asked.toString());
		// All of it is loaded: a resume asks for nothing more; the seek asks again.
		player.pause();
		player.resume();
		player.seek(7);
		// Waits up to 5 s for the second request, which the seek makes, again from byte 0.
		for (int i = 0; i < 500 && asked.size() < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals("[bytes=0-, bytes=0-]", asked.toString());
		assertTrue(lines().contains("seek " + url + " 7"));
	}

	@Test
	public void streamThatDoesNotAnswerIsRetriedThenGivenUp() throws Exception {
		// Binding then closing a socket yields a local port with nothing listening, so connects
		// are refused.
		ServerSocket closed = new ServerSocket(0);
		String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/live/c.flv";
		closed.close();
		player.setPlayType(1);
		player.setConnectRetryCount(1);
		player.start(dead);
		TXRtmpApi.onRecvConnectNotify(dead);
		// Each pass advances the clock a second and idles the main looper so retry waits elapse;
		// with one retry the expected events are 2103 then -2301.
		for (int i = 0; i < 300 && !events.contains(-2301); i++) {
			Thread.sleep(20);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[2103, -2301]", events.toString());
		assertFalse(player.isPlaying());
	}

	@Test
	public void liveStreamCutMidwayIsFetchedAgainAndStopClosesIt() throws Exception {
		CutStream cut = new CutStream();
		server.createContext("/cut/", cut);
		// url is reassigned, so waitForParsed below matches lines for the /cut/ stream.
		url = url.replace("/live/", "/cut/");
		player.setPlayType(1);
		player.start(url);
		TXRtmpApi.onRecvConnectNotify(url);
		// Advancing the clock lets the second fetch happen without waiting in real time.
		for (int i = 0; i < 300 && cut.requests.get() < 2; i++) {
			Thread.sleep(20);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		}
		assertEquals(2, cut.requests.get());
		// Stopped while the player waits for the next data.
		waitForParsed(4000);
		player.stop();
		// Waits up to 10 s for cut.closed to turn true after stop.
		for (int i = 0; i < 1000 && !cut.closed.get(); i++) {
			Thread.sleep(10);
		}
		assertTrue(cut.closed.get());
	}

	/**
	 * Sums the last field of each parseStreamData line for the current url, polling up to 500
	 * times, and asserts an exact match, so parsing too much also fails.
	 */
	private void waitForParsed(int bytes) throws InterruptedException {
		int parsed = 0;
		for (int i = 0; i < 500 && parsed < bytes; i++) {
			Thread.sleep(10);
			parsed = 0;
			for (String line : lines()) {
				if (line.startsWith("parseStreamData " + url + " ")) {
					parsed += Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
				}
			}
		}
		assertEquals(bytes, parsed);
	}

	private static void waitFor(String line) throws InterruptedException {
		for (int i = 0; i < 500 && !lines().contains(line); i++) {
			Thread.sleep(10);
		}
		assertTrue(lines().toString(), lines().contains(line));
	}
}
