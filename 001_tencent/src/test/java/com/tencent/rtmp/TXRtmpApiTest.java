/*
 * Robolectric tests of TXRtmpApi's static routing: log lines to the base listener and the engine,
 * engine events and status to the push listener or to play listeners keyed by URL, and push and
 * play configs to sequences of engine calls read from EngineRecord. The listeners append to a
 * per-test list with no looper idling, so the checks rely on delivery happening within each call.
 * tearDown undoes the static registrations so they do not leak into other tests.
 */
package com.tencent.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import enginestub.EngineRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TXRtmpApiTest {
	private static final String URL = "rtmp://127.0.0.1/live/a";
	private final List<String> heard = new ArrayList<String>();

	private final ITXLivePushListener pushListener = new ITXLivePushListener() {
		@Override
		public void onPushEvent(int event, Bundle param) {
			heard.add("push " + event);
		}

		@Override
		public void onNetStatus(Bundle status) {
			heard.add("push status " + status.getInt("NET_SPEED"));
		}
	};

	private final ITXLivePlayListener playListener = new ITXLivePlayListener() {
		@Override
		public void onPlayEvent(int event, Bundle param) {
			heard.add("play " + event);
		}

		@Override
		public void onNetStatus(Bundle status) {
			heard.add("play status " + status.getInt("NET_SPEED"));
		}
	};

	@Before
	public void setUp() {
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		// Clears the static base listener and both play registrations, the one by URL and the one
		// added without a URL.
		TXLiveBase.getInstance().listener = null;
		TXRtmpApi.delPlayListener(URL);
		TXRtmpApi.delPlayListener(playListener);
	}

	@Test
	public void logReachesTheListenerAndTheEngineUpToTheLogLevel() {
		final List<String> logs = new ArrayList<String>();
		TXLiveBase.getInstance().listener = new TXLiveBase.ITXLiveBaseListener() {
			@Override
			public void OnLog(int level, String module, String log) {
				logs.add(level + " " + module + " " + log);
			}
		};
		// At level 2 the error, logged as level 1, passes and the debug line is dropped; that one
		// line goes both to the listener and to the engine after setLogLevel.
		TXRtmpApi.setLogLevelProxy(2);
		TXLog.e("Tag", "broken");
		TXLog.d("Tag", "chatter");

		assertEquals(2, logs.size());
		// The log text carries the thread id and line -1 before the message.
		assertTrue(logs.get(0), logs.get(0).startsWith("1 Tag thread ID:") && logs.get(0).endsWith("|line:-1|broken"));
		List<String> record = Arrays.asList(EngineRecord.lines());
		assertEquals("setLogLevel 2", record.get(0));
		assertEquals(2, record.size());
		assertTrue(record.get(1), record.get(1).matches("writeLogMessage .*\\|level:1\\|module:Tag\\|thread ID:\\d+\\|line:-1\\|broken"));
	}

	@Test
	public void eventsAndStatusReachThePushAndPlayListeners() {
		// Routing traced below: true goes to the push listener; false goes to the play listener of
		// that URL; the mic and camera sources go to the push listener even when false; a URL with
		// no listener is dropped; the URL-less event goes to the listener added without a URL.
		TXRtmpApi.setPushListener(pushListener);
		TXRtmpApi.addPlayListener(URL, playListener);

		TXRtmpApi.onPushEvent(URL, true, 1001, described("connected"));
		TXRtmpApi.onPushEvent(URL, false, 2004, described("playing"));
		TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENMIC", false, 1004, described("mic"));
		TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", false, 1003, described("camera"));
		// 2005 and 2006 carry no description and are not logged.
		TXRtmpApi.onPushEvent(URL, false, 2005, new Bundle());
		TXRtmpApi.onPushEvent(URL, true, 2006, new Bundle());
		TXRtmpApi.onPushEvent("rtmp://127.0.0.1/live/other", false, 2004, described("nobody listens"));
		TXRtmpApi.addPlayListener(playListener);
		TXRtmpApi.onPushEvent(-2301, described("gone"));
		Bundle status = new Bundle();
		status.putInt("NET_SPEED", 800);
		TXRtmpApi.onNetStatus(URL, true, status);
		TXRtmpApi.onNetStatus(URL, false, status);

		assertEquals(Arrays.asList("push 1001", "play 2004", "push 1004", "push 1003", "play 2005", "push 2006",
				"play -2301", "push status 800", "play status 800"), heard);
	}

	@Test
	public void publishConfigReachesTheEngine() {
		TXLivePushConfig config = new TXLivePushConfig();
		config.setBeautyFilter(5, 3);
		config.setHardwareAcceleration(true);
		config.setAutoAdjustBitrate(true);
		config.setMinVideoBitrate(300);
		config.setMaxVideoBitrate(900);
		config.setVideoFPS(15);
		config.mAudioChannels = 2;
		config.mVideoResolution = 5;
		config.mCustomModeType = 0x01 | 0x02;

		TXRtmpApi.setPublishConfig(config);

		// The whole list is compared in order, so any added, dropped or reordered engine call
		// fails; setAudioParam comes twice, the second time with the two channels set on config.
		assertEquals(Arrays.asList(
				"setANS 0",
				"setBeautyFilter 5 3",
				"setHardwareAcceleration 1",
				"setAudioParam 44100 1 16",
				"setVideoEncodeBitrate 300 900 900 5",
				"setAutoAdjustBitrate 1",
				"setAutoAdjustStrategy 0",
				"setVideoEncodeGop 3",
				"setVideoEncodeFPS 15",
				"disableWatermark",
				"setConnectRetryCount 1 null 3",
				"setConnectRetryInterval 1 null 3",
				"setAudioParam 44100 2 16",
				"setVideoCaptureState 1",
				"setVideoEncoderParam 1280 720 0"), Arrays.asList(EngineRecord.lines()));
	}

	@Test
	public void playConfigReachesTheEngine() {
		TXLivePlayConfig config = new TXLivePlayConfig();
		config.mAutoAdjustCacheTime = false;
		config.mCacheTime = 2.5f;
		config.mConnectRetryCount = 5;
		TXRtmpApi.setPlayConfig(URL, config);
		// Auto adjust off is sent as 0, the cache time and retry count as set, plus a retry
		// interval of 3 that this config does not set.
		assertEquals(Arrays.asList("SetAutoAdjustCache " + URL + " 0", "setCacheTime " + URL + " 2.5", "setConnectRetryCount 0 " + URL + " 5",
				"setConnectRetryInterval 0 " + URL + " 3", "enableLinkMicState 0 " + URL + " 0"), Arrays.asList(EngineRecord.lines()));
	}

	private static Bundle described(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("EVT_DESCRIPTION", text);
		return bundle;
	}
}
