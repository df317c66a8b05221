package com.tencent.rtmp.player;

import static com.tencent.rtmp.ugc.RecordedFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import enginestub.EngineRecord;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** VOD play through the player core, as an app does it. */
@RunWith(RobolectricTestRunner.class)
public class TXFFPlayerTest {
	@Test
	public void vodPlaysIntoTheViewWithSeekPauseAndMute() throws Exception {
		EngineRecord.clear();
		String url = "http://127.0.0.1/vod/movie.m3u8";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TXCloudVideoView view = new TXCloudVideoView(activity);
		PlayEvents listener = new PlayEvents();
		TXFFPlayer player = new TXFFPlayer(activity, false);
		player.setPlayListener(listener);
		player.setVideoView(view);
		// Only the HLS/MP4 play types are this player's.
		assertEquals(-1, player.start(url));
		player.setPlayType(3);
		assertEquals(0, player.start(url));
		waitFor("native_setDataSource " + url);
		waitFor("native_start");
		waitFor("startPlay " + url + " 3");

		// The view's surface goes to the player core once it exists.
		for (int i = 0; i < 500 && view.getHWVideoView().getSurfaceTextureListener() != player; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		view.getHWVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
		waitFor("native_setVideoSurface surface");

		// The core reports it is prepared; progress then goes to the app.
		Method post = TXFFPlayer.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
		post.setAccessible(true);
		post.invoke(null, new WeakReference<TXFFPlayer>(player), 200, 0, 0, null);
		listener.waitFor(2004);
		listener.waitFor(2005);

		player.seek(30);
		// The seek is given in seconds and the core receives milliseconds: 30 s = 30000.
		waitFor("native_seekTo 30000");
		player.setMute(true);
		waitFor("native_setMute 1");
		// The record is cleared so that the native_start waited for after resume cannot be the one
		// logged by the first start.
		EngineRecord.clear();
		player.pause();
		waitFor("native_pause");
		player.resume();
		waitFor("native_start");
		player.stop();
		waitFor("stopPlay " + url);
		waitFor("native_stop");

		// Once the stop has ended the message thread, the same player plays again.
		for (int i = 0; i < 500 && Thread.getAllStackTraces().toString().contains("TXFFPlayerMsgThread"); i++) {
			Thread.sleep(10);
		}
		assertEquals(0, player.start(url));
		waitFor("startPlay " + url + " 3");
	}
}
