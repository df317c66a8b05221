/*
 * Drives an on-demand TXFFPlayer against a recording engine stub. The test checks four things in
 * turn: start, and a surface becoming available, must reach the engine as recorded native calls;
 * engine events posted through the player's private static callback must reach the app listener as
 * play events once the main looper runs; and stop must clear the playing state and stop the
 * engine.
 */
package com.tencent.rtmp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;

import com.tencent.rtmp.ITXLivePlayListener;

import enginestub.EngineRecord;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TXFFPlayerTest {
	private static final String HLS = "http://127.0.0.1/vod/a.m3u8";

	@Test
	public void onDemandPlaybackReportsTheEnginesPrepareAndErrorToTheApp() throws Exception {
		final List<Integer> events = new ArrayList<Integer>();
		TXFFPlayer player = new TXFFPlayer(RuntimeEnvironment.getApplication());
		player.setPlayListener(new ITXLivePlayListener() {
			@Override
			public void onPlayEvent(int event, Bundle param) {
				events.add(event);
			}

			@Override
			public void onNetStatus(Bundle status) {
			}
		});
		TextureView view = new TextureView(RuntimeEnvironment.getApplication());
		player.setTextureView(view);
		player.setPlayType(3);
		// The record is cleared just before start, so the checks below see only the calls made by
		// this start and the later steps.
		EngineRecord.clear();
		assertEquals(0, player.start(HLS));
		// The surface callback is fired by hand because no real view attaches it; the engine is
		// expected to receive the surface only through this path.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
		assertTrue(Arrays.asList(EngineRecord.lines()).containsAll(Arrays.asList("native_setDataSource " + HLS, "native_start", "native_setVideoSurface surface")));

		// The engine reports the stream prepared (200), then an error (100).
		Method post = TXFFPlayer.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
		// The callback is private and static and takes the player as an Object, so it is reached
		// by reflection and given a WeakReference, as the engine would pass it.
		post.setAccessible(true);
		post.invoke(null, new WeakReference<TXFFPlayer>(player), 200, 0, 0, null);
		// Idling the main looper runs the posted handling, so the listener has the event before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		post.invoke(null, new WeakReference<TXFFPlayer>(player), 100, -5, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Traced here: engine event 200 arrived as play event 2004, and event 100 (with arg -5)
		// arrived as -2301.
		assertEquals(Arrays.asList(2004, -2301), events);

		player.stop();
		assertFalse(player.isPlaying());
		assertTrue(Arrays.asList(EngineRecord.lines()).contains("native_stop"));
	}
}
