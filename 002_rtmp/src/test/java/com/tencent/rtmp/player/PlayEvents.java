/*
 * Keeps every play event code and status Bundle the player hands to the app, in arrival order, so
 * tests can wait on them and inspect them.
 */
package com.tencent.rtmp.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.tencent.rtmp.ITXLivePlayListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's play listener: what it heard. */
class PlayEvents implements ITXLivePlayListener {
	final List<Integer> events = new ArrayList<Integer>();
	final List<Bundle> status = new ArrayList<Bundle>();

	@Override
	public void onPlayEvent(int event, Bundle param) {
		events.add(event);
	}

	@Override
	public void onNetStatus(Bundle bundle) {
		status.add(bundle);
	}

	/** Waits until the event has come, letting time pass on the main looper's clock. */
	void waitFor(int event) throws InterruptedException {
		// Runs up to 1500 rounds of 10 ms real sleep plus 20 ms of main-looper time. That is about
		// 15 s real and 30 s on the looper clock, so delayed posts such as retries come due.
		for (int i = 0; i < 1500 && !events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(event + " " + events, events.contains(event));
	}

	static Bundle event(String description) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", description);
		return bundle;
	}
}
