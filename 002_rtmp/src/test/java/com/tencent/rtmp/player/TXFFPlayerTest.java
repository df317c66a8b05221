package com.tencent.rtmp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.ugc.RecordedFiles;

import enginestub.EngineRecord;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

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
		EngineRecord.clear();
		player.start(url);
		RecordedFiles.waitFor("startPlay " + url + " 4");
		player.stop();
	}

	@Test
	public void decoderChoiceLogsTheCandidatesProfilesToTheApp() throws Exception {
		MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
		high.profile = 8;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.vendor.avc.decoder").setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
				.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { high })
				.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build()).build());
		ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
		ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
		final List<String> logs = new ArrayList<String>();
		TXLiveBase.getInstance().listener = new TXLiveBase.ITXLiveBaseListener() {
			@Override
			public void OnLog(int level, String module, String log) {
				if (module.equals("CodecCandidate")) {
					logs.add(log);
				}
			}
		};
		// The player core asks which decoder to use.
		Method select = TXFFPlayer.class.getDeclaredMethod("onSelectCodec", Object.class, String.class, int.class, int.class);
		select.setAccessible(true);
		select.invoke(null, new WeakReference<TXFFPlayer>(new TXFFPlayer(RuntimeEnvironment.getApplication(), false)), "video/avc", 8, 0);
		TXLiveBase.getInstance().listener = null;
		assertTrue(logs.toString(), logs.toString().contains("OMX.vendor.avc.decoder profile: 8, level: 0"));
	}
}
