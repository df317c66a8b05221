package com.tencent.rtmp.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A live FLV answer that breaks off mid-stream the first time; the next sends a second apart until
 * the player closes it, which sets closed.
 */
public class CutStream implements HttpHandler {
	public final AtomicInteger requests = new AtomicInteger();
	public final AtomicBoolean closed = new AtomicBoolean();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		// Length 0 sends a chunked body, so the answer can end at any point without a set length.
		exchange.sendResponseHeaders(200, 0);
		try {
			// The first request gets three 1000-byte writes and is then cut; later ones get up to
			// 100 writes, one second apart.
			for (int i = 0; i < 100 && (requests.get() > 1 || i < 3); i++) {
				exchange.getResponseBody().write(new byte[1000]);
				exchange.getResponseBody().flush();
				Thread.sleep(requests.get() > 1 ? 1000 : 0);
			}
		} catch (IOException | InterruptedException e) {
			// A write fails once the player has closed the connection.
			closed.set(true);
		}
		// Thrown in both cases, so the chunked body is never ended and the player sees a broken
		// answer.
		throw new IllegalStateException("cut");
	}
}
