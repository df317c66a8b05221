/*
 * Drives FlvPlayer against a local HTTP server and the stubbed engine, whose calls are read back
 * as text lines from EngineRecord. A VOD run checks the Range offsets and that every byte served
 * is passed to parseStreamData. A live run checks that a stream cut midway is requested again and
 * that stop closes the open connection. A third run checks that a port with nothing listening ends
 * the play after its retry. Each test calls TXRtmpApi.onRecvConnectNotify after start to let the
 * download begin.
 */
package com.tencent.rtmp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ugc.RecordedFiles;

import enginestub.EngineRecord;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlvPlayerTest {
	/**
	 * JUnit builds a new instance for each test, so events heard in one test do not carry into the
	 * next.
	 */
	private final PlayEvents listener = new PlayEvents();

	@Before
	public void clearRecord() {
		// EngineRecord is shared, so it is cleared to make the waits and byte counts below see
		// only this test's calls.
		EngineRecord.clear();
	}

	@Test
	public void vodFlvIsFetchedFromTheOffsetAndHandedToTheEngine() throws Exception {
		final List<String> ranges = new ArrayList<String>();
		final byte[] body = new byte[3000];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/vod.flv", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String range = exchange.getRequestHeaders().getFirst("Range");
				ranges.add(range);
				// Strips every non-digit, so "bytes=1500-" gives 1500. This only reads open-ended
				// ranges that carry a single start number.
				int from = Integer.parseInt(range.replaceAll("\\D", ""));
				// As a server does, a range past the end is refused.
				if (from >= body.length) {
					exchange.sendResponseHeaders(416, -1);
					exchange.close();
					return;
				}
				// Answers with the rest of the body. The first request, from 0, gets 3000 - 0 =
				// 3000 bytes.
				exchange.sendResponseHeaders(206, body.length - from);
				OutputStream out = exchange.getResponseBody();
				out.write(body, from, body.length - from);
				out.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vod.flv";
		FlvPlayer player = new FlvPlayer(RuntimeEnvironment.getApplication(), false);
		player.setPlayType(2);
		player.setPlayListener(listener);
		// An empty URL is refused with -1.
		assertEquals(-1, player.start(""));
		assertEquals(0, player.start(url));
		RecordedFiles.waitFor("startPlay " + url + " 2");
		// The engine is ready for data: the download starts at the offset it gives for 0.
		TXRtmpApi.onRecvConnectNotify(url);
		listener.waitFor(2001);
		// All of the file reaches the demuxer, then it hears the end.
		RecordedFiles.waitFor("setLoadFinished " + url + " 1");
		// Sums the byte count of every parseStreamData line for this URL, taken from the last
		// space-separated field. A body handed over as 1000 + 2000 still totals 3000.
		int parsed = 0;
		for (String line : EngineRecord.lines()) {
			if (line.startsWith("parseStreamData " + url + " ")) {
				parsed += Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
			}
		}
		assertEquals(body.length, parsed);
		assertEquals("bytes=0-", ranges.get(0));
		// All of it is loaded: a resume asks for nothing more; a seek to 0 asks again.
		player.pause();
		player.resume();
		player.seek(0);
		// The server records the seek's request on its own thread, so this polls for up to 5 s
		// (500 x 10 ms) for a second Range header.
		for (int i = 0; i < 500 && ranges.size() < 2; i++) {
			Thread.sleep(10);
		}
		// There are exactly two requests, both from 0, so the resume asked for nothing.
		assertEquals("[bytes=0-, bytes=0-]", ranges.toString());
		player.stop();
		server.stop(0);
	}

	@Test
	public void liveFlvCutMidwayIsFetchedAgainAndStopClosesIt() throws Exception {
		CutStream cut = new CutStream();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/live.flv", cut);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.flv";
		FlvPlayer player = new FlvPlayer(RuntimeEnvironment.getApplication(), false);
		player.setPlayType(1);
		player.setPlayListener(listener);
		player.start(url);
		TXRtmpApi.onRecvConnectNotify(url);
		// The first response breaks off after three 1000-byte writes, and the player is expected
		// to request the stream again.
		listener.waitFor(2103);
		// Stopped while the player waits for the next data.
		for (int i = 0; i < 500 && parsed(url) < 4000; i++) {
			Thread.sleep(10);
		}
		// Only the refetch is still open at this point, so there are exactly two requests.
		assertEquals(2, cut.requests.get());
		player.stop();
		// CutStream sets closed only once a write, flush or sleep on the second connection fails
		// after stop. This can take up to its one-second pause, so the loop allows up to 10 s.
		for (int i = 0; i < 1000 && !cut.closed.get(); i++) {
			Thread.sleep(10);
		}
		assertTrue(cut.closed.get());
		assertFalse(player.isPlaying());
		server.stop(0);
	}

	/**
	 * The same sum as in the VOD test, made reusable for the polling loop.
	 */
	private static int parsed(String url) {
		int parsed = 0;
		for (String line : EngineRecord.lines()) {
			if (line.startsWith("parseStreamData " + url + " ")) {
				parsed += Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
			}
		}
		return parsed;
	}

	@Test
	public void liveFlvThatDoesNotAnswerEndsThePlay() throws Exception {
		// Binds a free port and then closes it, so the URL points at a port where connects are
		// refused.
		ServerSocket closed = new ServerSocket(0);
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/live.flv";
		closed.close();
		FlvPlayer player = new FlvPlayer(RuntimeEnvironment.getApplication(), false);
		player.setPlayType(1);
		// With a single retry allowed, the listener is expected to hear 2103 and finally -2301.
		player.setConnectRetryCount(1);
		player.setPlayListener(listener);
		player.start(url);
		TXRtmpApi.onRecvConnectNotify(url);
		// One retry after the interval, then the play is given up.
		listener.waitFor(-2301);
		assertTrue(listener.events.toString(), listener.events.contains(2103));
		player.stop();
	}
}
