package com.tencent.rtmp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import enginestub.EngineRecord;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {
	private static final String ACTION = "com.tencent.rtmp.net.serverconfig.get";
	// What an earlier run decrypted and kept.
	private static final String CACHED = "{\"ExposureWhiteConfig\":{\"InfoList\":[{\"Manufacture\":\"robolectric\",\"Model\":\"robolectric\",\"ExposureCompensation\":3}]},"
			+ "\"HWWhiteList\":{\"SWToHWThreshold\":{\"CPU\":40,\"FPS\":55}}}";

	private final List<String> ifModifiedSince = new ArrayList<String>();

	@Test
	public void servedBodyIsRefusedThenTheCachedConfigApplies() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/serverConfig", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				synchronized (ifModifiedSince) {
					// Recorded in order, so each request's date can be checked.
					ifModifiedSince.add(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
					if (ifModifiedSince.size() == 1) {
						// A body no private key of the config service signed.
						byte[] body = "c29tZSBjb25maWcgdGhhdCBpcyBub3Qgc2lnbmVk".getBytes("UTF-8");
						// Only the first answer brings a new date; the later ones answer 304 with
						// no body.
						exchange.getResponseHeaders().add("Last-Modified", "Sun, 13 Dec 2026 08:00:00 GMT");
						exchange.sendResponseHeaders(200, body.length);
						OutputStream out = exchange.getResponseBody();
						out.write(body);
						out.close();
					} else {
						exchange.sendResponseHeaders(304, -1);
					}
				}
				exchange.close();
			}
		});
		server.start();
		try {
			ServerConfig.mServerConfigUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/serverConfig";
			Application app = RuntimeEnvironment.getApplication();
			// commit writes synchronously, so the cache is there before init.
			app.getSharedPreferences("serverconfig", 0).edit().putString("last_modify", "Sat, 12 Dec 2026 08:00:00 GMT")
					.putString("local_config", CACHED).commit();
			// Cleared so that waitForLog sees only this test's lines.
			EngineRecord.clear();
			ServerConfig config = ServerConfig.getInstance();
			config.init(app);

			config.fetchServerConfig();
			waitForLog("fetchconfig catch exception");
			// Refused: the defaults stand, the cache is kept and nothing is announced.
			assertEquals(60, config.getHwWhiteCpuThreshold());
			assertEquals(0, config.getExposureCompensation());
			assertEquals(CACHED, app.getSharedPreferences("serverconfig", 0).getString("local_config", ""));
			assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

			// After the failure a new fetch may start; it asks with the date the server gave last.
			for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
				// The failed fetch clears its flag on the main thread; till then this is a no-op.
				shadowOf(Looper.getMainLooper()).idle();
				config.fetchServerConfig();
				Thread.sleep(10);
			}
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			assertEquals(ACTION, broadcasts.get(0).getAction());
			synchronized (ifModifiedSince) {
				// The second request carries the refused answer's Last-Modified, so that date was
				// kept although the body was not.
				assertEquals("Sat, 12 Dec 2026 08:00:00 GMT", ifModifiedSince.get(0));
				assertEquals("Sun, 13 Dec 2026 08:00:00 GMT", ifModifiedSince.get(1));
			}
			// 55 is the FPS threshold in CACHED.
			waitFor(config, 55);
			assertEquals(40, config.getHwWhiteCpuThreshold());
			assertEquals(3, config.getExposureCompensation());
			assertTrue(ServerConfig.isHardwareSupported());
		} finally {
			server.stop(0);
		}
	}

	private static void waitForLog(String text) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			for (String line : EngineRecord.lines()) {
				if (line.contains(text)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no log " + text);
	}

	/**
	 * The white list is parsed last, under the config's lock, and its FPS threshold is the last value it sets here.
	 * Read under that lock, the threshold being in means the whole parse is through.
	 */
	private static void waitFor(ServerConfig config, int fpsThreshold) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			// The same lock the parse holds, as the method comment says.
			synchronized (config) {
				if (config.getHwWhiteFpsThreshold() == fpsThreshold) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("FPS threshold still " + config.getHwWhiteFpsThreshold());
	}
}
