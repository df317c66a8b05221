/*
 * Checks TXFFPlayer's VOD path. start reaches the engine and the native core, and a prepared
 * message from the core gives the app 2004 and the engine a duration. After stop, the player can
 * start again once its message handler is gone, and start reaches the engine once more.
 */
package com.tencent.rtmp.player;

import static org.junit.Assert.assertEquals;

import com.tencent.rtmp.ugc.RecordedFiles;

import enginestub.EngineRecord;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TXFFPlayerTest {
	@Test
	public void vodPlaysThroughThePlayerCoreAndStartsAgainAfterStop() throws Exception {
		EngineRecord.clear();
		String url = "http://127.0.0.1/vod/movie.mp4";
		PlayEvents listener = new PlayEvents();
		TXFFPlayer player = new TXFFPlayer(RuntimeEnvironment.getApplication(), false);
		player.setPlayType(4);
		player.setPlayListener(listener);
		assertEquals(0, player.start(url));
		RecordedFiles.waitFor("startPlay " + url + " 4");
		RecordedFiles.waitFor("native_start");

		// The player core reports it is prepared; the app hears 2004 and the engine the length.
		Method post = TXFFPlayer.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
		post.setAccessible(true);
		post.invoke(null, new WeakReference<TXFFPlayer>(player), 200, 0, 0, null);
		listener.waitFor(2004);
		RecordedFiles.waitFor("setVodDuration " + url + " 0");

		player.stop();
		RecordedFiles.waitFor("native_stop");
		// The stop ends the message thread after native_stop; a start before that would be lost.
		for (int i = 0; i < 1500 && org.robolectric.util.ReflectionHelpers.getField(player, "mMsgHandler") != null; i++) {
			Thread.sleep(10);
		}
		EngineRecord.clear();
		player.start(url);
		RecordedFiles.waitFor("startPlay " + url + " 4");
		player.stop();
	}
}
