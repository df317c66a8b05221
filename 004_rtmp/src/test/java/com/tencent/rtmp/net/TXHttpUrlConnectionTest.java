/*
 * Tests TXHttpUrlConnection against a local server that logs each request as method plus URI and
 * answers with a fixed body: a two-line JSON text for /config and "stored" for any other path. The
 * class reports results to the engine asynchronously, so the tests poll EngineRecord for exact
 * "dataCallback <code> <body>" lines. Failure cases point at a local port where nothing listens.
 */
package com.tencent.rtmp.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import enginestub.EngineRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TXHttpUrlConnectionTest {
	/**
	 * Written under its own lock by the server's handler thread and read by the test after the
	 * callback is seen.
	 */
	private final List<String> requests = new ArrayList<String>();
	private byte[] uploaded;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				synchronized (requests) {
					requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
				}
				uploaded = readAll(exchange.getRequestBody());
				// The /config body contains a newline, yet the expected callback has none:
				// "{"a":1,\n"b":2}" arrives as "{"a":1,"b":2}".
				byte[] body = (exchange.getRequestURI().getPath().equals("/config") ? "{\"a\":1,\n\"b\":2}" : "stored").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void requestHandsTheBodyToTheEngineAndEmptyOnFailure() throws Exception {
		TXHttpUrlConnection connection = new TXHttpUrlConnection();
		connection.mTimeout = 5;
		connection.mUrl = base + "/config";
		connection.request();
		waitFor("dataCallback 0 {\"a\":1,\"b\":2}");
		assertEquals(Arrays.asList("GET /config"), requests);

		connection.mUrl = closedUrl();
		connection.request();
		// A failed GET reports code 0 with an empty body. A failed upload below reports -1.
		waitFor("dataCallback 0 ");
	}

	@Test
	public void uploadLogFilePostsTheFileAndHandsTheAnswerToTheEngine() throws Exception {
		File file = File.createTempFile("txrtmp", ".log");
		file.deleteOnExit();
		byte[] log = "line 1\nline 2\n".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(file);
		out.write(log);
		out.close();

		new TXHttpUrlConnection().uploadLogFile(file.getPath(), base + "/upload", "rtmp://127.0.0.1/live/a b");
		waitFor("dataCallback 0 stored");
		// The stream URL is form-encoded into the query, so ':' becomes %3A, '/' becomes %2F and
		// the space becomes '+'. Platform and SDK version parameters follow it.
		assertEquals(Arrays.asList("POST /upload?streamUrl=rtmp%3A%2F%2F127.0.0.1%2Flive%2Fa+b&platform=Android&sdkversion=1.0.0"), requests);
		// The request body is exactly the file's bytes.
		assertArrayEquals(log, uploaded);

		new TXHttpUrlConnection().uploadLogFile(file.getPath(), closedUrl(), "rtmp://127.0.0.1/live/a");
		waitFor("dataCallback -1 ");
	}

	/**
	 * Binds to a free port and closes it at once, so connecting to the returned URL is refused.
	 */
	private static String closedUrl() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/config";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Stops once read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static void waitFor(String line) throws InterruptedException {
		// Matches against the raw record, log lines included, and polls for about 3 s.
		for (int i = 0; i < 300 && !Arrays.asList(EngineRecord.lines()).contains(line); i++) {
			Thread.sleep(10);
		}
		assertTrue(Arrays.asList(EngineRecord.lines()).toString(), Arrays.asList(EngineRecord.lines()).contains(line));
	}
}
